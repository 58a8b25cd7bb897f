/*
 * Splits a command-line array into option values and remaining arguments. The caller supplies
 * parallel options and values arrays. An argument that exactly matches an option stores the next
 * argument into values at the same index, unless the preset value is "none" in any case, which
 * marks a flag and becomes "Set". Every other argument is kept, in order, as a remaining argument.
 * The static parse writes into the values array it is given and returns the remainder. The
 * constructor copies its inputs, runs parse without exiting, and keeps the results in final fields
 * that getValue and isOptionSet read.
 */
package com.peldetia.bpms.engine.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *  Java command line utility. Command line structure:
 *  Options: define options as : -x <value>
 *  Value:   Value associated with the option
 *  Remaining arguments: rest of the options.
 */
public class ParseOptions
{
	public final String[] args;	
	public final String[] options;
	public final String[] values;
	public final String[] remArgs;
	public final String usage;
	
	/**
	 * Prints the message and usage and exits if isExit is set, otherwise throws IllegalArgumentException.
	 */
	private static void exit(String usage,String msg,boolean isExit)
	{
		// When isExit is true, System.exit ends the process before the throw; otherwise the
		// exception carries both message and usage.
		if(isExit)
		{
			System.out.println(msg);
			System.out.println(usage);
			System.exit(1);
		}
		throw new IllegalArgumentException("\n\n"+msg + "\n"+usage+"\n");
			
	}

	private static void validate(String[] javaArgs,String[] options,String[] values,String usage,boolean isExit) 
	{
		if(javaArgs == null)
			exit(usage,"java args is null",isExit);
		
		if(javaArgs.length == 0 )
			exit(usage,"java args is an empty array",isExit);
		// parse indexes values by option position, so the two arrays must match in length; null
		// options is allowed and makes every argument a remaining one.
		if(options != null && (values == null || options.length != values.length))
			exit(usage,"options array is not equal to values array",isExit);
	}
	
	/**
	 * Returns the index of the first case-sensitive match, or -1.
	 */
	private static int isOption(String javaArg,String[] options)
	{
		if(options == null)return -1;
		for(int i=0;i< options.length; i++)
			if(javaArg.equals(options[i]))
				return i;
		return -1;
	}
	/**
	 * This overload exits the process on bad input rather than throwing.
	 */
	public static String[] parse(String[] javaArgs,String[] options,String[] values,String usage)
	{
		return parse(javaArgs,options,values,usage,true);
	}
	public static String[] parse(String[] javaArgs,String[] options,String[] values,String usage,boolean isExit)
	{
		validate(javaArgs,options,values,usage,isExit);
		ArrayList<String> remArgs = new ArrayList<String>();
		int optionIndex = -1;
		for(int i =0; i < javaArgs.length;i++)
		{
			// With options {"-p"} and values {"None"}, args {"a","-p","hello"} give remaining "a",
			// then values[0] = "Set", then "hello" as remaining, since a flag consumes no value.
			if((optionIndex = isOption(javaArgs[i],options))== -1 )
			{
				remArgs.add(javaArgs[i]);
			}
			// an option whose preset value is "none" is a flag and takes no value
			else if(values[optionIndex] != null && values[optionIndex].equalsIgnoreCase("none"))
				values[optionIndex] = "Set";
			else
			{
				// Skips past the consumed value so it is not read again as an argument.
				i++;
				// A value-taking option that is the last argument has nothing to take.
				if(i >= javaArgs.length)
					exit(usage,"No value for the option: "+javaArgs[i-1],isExit);
				values[optionIndex] = javaArgs[i];
			}
				
		}
		
		return remArgs.toArray(new String[remArgs.size()]);
	}
	
	public ParseOptions(String[] j_args,String[] j_options,String[] j_values,String j_usage)
	{
		validate(j_args,j_options,j_values,j_usage,false);
		// copy java arguments		
		args = new String[j_args.length];
		System.arraycopy(j_args, 0, args, 0, j_args.length);
		
		// copy options
		if(j_options != null)
	{
			options = new String[j_options.length];
			System.arraycopy(j_options, 0, options, 0, j_options.length);	
		}
		else
		{
			options = null;
		}
		if(j_values != null)
		{
			values = new String[j_values.length];
			System.arraycopy(j_values, 0, values, 0, j_values.length);
		}
		else 
			values = null;
		usage = j_usage;
		// parse mutates the copied values array, so the caller's array keeps its presets.
		remArgs = parse(args,options,values,usage,false);
			
	
	}
	
	/**
	 * 
	 * @param optionName
	 * @return - Returns the option value for the given option. Returns null if the option is not found.
	 */
	public String getValue(String optionName)
	{
		// An option that is absent from options yields null.
		if(options == null)return null;
		for(int i=0;i< options.length;i++)
			if( options[i] != null  &&
			   options[i].equals(optionName))
				return values[i];
		return null;
	}
	public boolean isOptionSet(String optionName)
	{
		String val = getValue(optionName);
		// A value option given the literal value "set", in any case, also reads as set.
		return val != null && "Set".equalsIgnoreCase(val);
	}
	public static void main(String[] args) throws Exception 
	{
		// Tracing: "a" is remaining, "-p" (preset "None") becomes "Set", "hello" is remaining,
		// "-c" takes "cost", "rem0" is remaining, "-d" takes "dog", "rem1" is remaining, so
		// remArgs is [a, hello, rem0, rem1] and values is [cost, dog, Set].
		String[] javaArgs = {"a","-p","hello","-c","cost","rem0","-d","dog","rem1"};
		String[] options = {"-c","-d","-p"};
		String[] values = {null,null,"None"};
		String usage = "Java MyPrg -p sasd -c cost -d dog rem0 rem1";
		
		ParseOptions po = new ParseOptions(javaArgs,options,values,usage);
		// This call rewrites the local values array; po already holds its own copy, so the printed
		// lines come from the constructor's parse.
		ParseOptions.parse(javaArgs, options, values, usage);
		System.out.println("javaArgs=="+Arrays.toString(po.args));
		System.out.println("options=="+Arrays.toString(po.options));
		System.out.println("values=="+Arrays.toString(po.values));
		System.out.println("rargs=="+Arrays.toString(po.remArgs));

	}

}
