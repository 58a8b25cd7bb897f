/*
 * Pins ParseOptions' parsing of the args array against parallel arrays of options and defaults. An
 * option whose default is null takes the next argument as its value. An option left out keeps its
 * default. An option whose default is "None" acts as a flag, so the argument after it stays a
 * leftover. A value option at the end with nothing after it is refused.
 */
package com.peldetia.bpms.engine.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParseOptionsTest
{
	private static final String[] OPTIONS = { "-c", "-d", "-p" };

	@Test
	public void valuesFlagAndLeftoverArguments()
	{
		// Trace: -c takes cost and -p is a flag, so hello is not its value. The leftovers, in
		// order, are a, hello and rem0.
		String[] args = { "a", "-p", "hello", "-c", "cost", "rem0" };
		String[] values = { null, "dog", "None" };

		ParseOptions po = new ParseOptions(args, OPTIONS, values, "usage");

		assertEquals("cost", po.getValue("-c"));
		assertEquals("dog", po.getValue("-d"));
		assertTrue(po.isOptionSet("-p"));
		// Only the flag option reports as set; -c, which takes a value, does not.
		assertFalse(po.isOptionSet("-c"));
		assertArrayEquals(new String[] { "a", "hello", "rem0" }, po.remArgs);
		// Parsing leaves the caller's defaults array unchanged.
		assertEquals("None", values[2]);
	}

	@Test
	public void optionWithoutValueIsRefused()
	{
		try
		{
			// -c is the last argument, so it has no value to take.
			new ParseOptions(new String[] { "rem0", "-c" }, OPTIONS, new String[3], "usage");
			fail("expected IllegalArgumentException");
		}
		catch (IllegalArgumentException e)
		{
			assertTrue(e.getMessage().contains("No value for the option: -c"));
		}
	}
}
