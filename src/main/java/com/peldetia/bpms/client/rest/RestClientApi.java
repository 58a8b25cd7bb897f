/*
 * Sends requests to a BPMS REST endpoint, both as a Java API and from the command line. Each
 * operation puts named parameters into a map, Gson turns the map into JSON, and the string form of
 * invokeService POSTs it to the base URL with the service name appended, then the JSON reply is
 * parsed back into a map. main picks an execute handler by the first argument; the handler checks
 * the remaining arguments, exits with a status code when they don't fit, and calls the matching
 * public method. The read timeout in timeOut is shared by every call on an instance and can be
 * replaced by a "timeout" entry in a request map. Files travel inline, either as text or as
 * Base64.
 */
package com.peldetia.bpms.client.rest;

import com.peldetia.bpms.encoder.Base64;
import com.peldetia.bpms.engine.util.ParseOptions;
import com.peldetia.bpms.engine.util.StreamReader;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestClientApi
{
	/**
	 * Base URL for the command-line client, taken from the bct.bpms.rest.url system property when
	 * set; service names are appended directly, so a value needs its trailing slash as the default
	 * has.
	 */
	private static final String BPMS_REST_URL = System.getProperty(
			"bct.bpms.rest.url",
			"http://localhost:58214/bpms/rest/CueRest/invokeService/");

	private static Logger logger = Logger.getLogger(RestClientApi.class
			.getName());

	/**
	 * One Gson instance turns request maps into JSON and replies back into maps; replies parse
	 * into nested maps and lists, with every JSON number as a Double.
	 */
	private Gson gson = new Gson();
	/**
	 * Set once by a constructor; each request URL is this plus the service name.
	 */
	private final String bpmsRestUrl;
	/**
	 * Read timeout in milliseconds for every request on this instance, 600000 (ten minutes) by
	 * default. Either constructor may set it, and the map forms of invokeService overwrite it
	 * whenever a request map has a "timeout" entry, so the new value stays for later calls.
	 */
	private long timeOut = 600000;

	/**
	 * Sends a CMF file's name and text to "deployCustomMessage" and returns the reply's "status"
	 * entry, or null when the reply has none, as with the empty map left by a failed call. The
	 * cast expects the status as a JSON string.
	 */
	private String deployCmf(String owner_tenantId,String userName,String fileName,String cmfData,String version)
	{
		Map map = new HashMap();
		map.put("filename", fileName);
		map.put("cmfdata", cmfData);
		map.put("tenantId", owner_tenantId);
		map.put("tenantUsername",userName);
		map.put("version", version);
		
		Map<Object, Object> out = invokeService("deployCustomMessage", map);
		
		return (String) out.get("status");
	}
	
	/**
	 * Publishes an event with the caller's header and business parameter maps; delivery mode and
	 * priority are fixed at PERSISTENT and "1", and lifeTime goes as timeToLive. The parsed reply
	 * is returned as is.
	 */
	public Map<Object, Object> publishEvent(Map headerParams,Map businessParams,String lifeTime,String eventName,String tenantId)
	{
		Map map = new HashMap();
		map.put("headerParamMap", headerParams);
		map.put("businessParamsMap", businessParams);
		map.put("timeToLive", lifeTime);
		map.put("eventProcessorId", eventName);
		map.put("deliveryMode", "PERSISTENT");
		map.put("priorityValue","1");
		map.put("tenantId",tenantId);
		Map<Object, Object> out = invokeService("publishEventService", map);
		
		return out;
	}

	/**
	 * Each stream closes in its own try, so a failure closing the input stream still lets the
	 * output stream close, and no close error replaces the result or exception already in flight.
	 */
	private void close(InputStream is, OutputStream os)
	{
		try
		{
			if (is != null)
				is.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			if (os != null)
				os.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads a whole file into a string decoded with the platform's default charset; callers send
	 * that string inline as the file content. Open or read errors go to the caller, and each
	 * caller turns them into its own status code.
	 */
	private String readFile(String fileName) throws Exception
	{
		FileInputStream fis = new FileInputStream(fileName);

		// The buffer is sized from available() and filled by one read.
		byte[] file_bytes = new byte[fis.available()];
		fis.read(file_bytes);
		fis.close();
		return new String(file_bytes);
	}
	
	/**
	 * Handler for getAllTenants: needs exactly one argument, the tenant id, and logs the parsed
	 * reply; any other count exits with status 5.
	 */
	private void executeGetAllTenants(String[] args)
	{
		// args[0] is the command name, so every handler drops it and parses only what follows.
		String[] new_args = Arrays.copyOfRange(args, 1, args.length);

		String[] options =
		{};
		String[] values =
		{};
		String usage = "getAllTenant tenant_id";

		ParseOptions po = new ParseOptions(new_args, options, values, usage);

		if (po.remArgs.length != 1)
		{
			logger.log(Level.INFO, "TenantId is mandatory. Usage: " + usage);
			System.exit(5);
		}

		Map<Object, Object> out = getAllTenants(po.remArgs[0]);
		logger.log(Level.INFO, "" + out);
	}
	
	/**
	 * Handler for CreateDataSource: needs exactly eight positional arguments in the usage order,
	 * or exits with status 5.
	 */
	private void executeCreateDataSource(String[] args)
	{
		String[] new_args = Arrays.copyOfRange(args, 1, args.length);

		String[] options =
		{};
		String[] values =
		{};
		String usage = "CreateDataSource <JNDI_NAME> <HOST_NAME> <PORT_NO> <JDBC_USER> <JDBC_PASS> <MIN_POOL_SIZE> <MAX_POOL_SIZE> <DB_NAME>";

		ParseOptions po = new ParseOptions(new_args, options, values, usage);

		if (po.remArgs.length != 8)
		{
			logger.log(Level.INFO, "Usage: " + usage);
			System.exit(5);
		}

		// Port and both pool sizes go through Integer.parseInt, so a non-numeric value throws
		// NumberFormatException and ends the command; "5432" becomes the int 5432, sent as a JSON
		// number.
		Map<Object, Object> out = createDataSource(po.remArgs[0],po.remArgs[1],Integer.parseInt(po.remArgs[2]),po.remArgs[3],po.remArgs[4],Integer.parseInt(po.remArgs[5]),Integer.parseInt(po.remArgs[6]),po.remArgs[7]);
		
		logger.log(Level.INFO, "" + out);
	}
	
	/**
	 * Handler for updateDataSource: the second argument is a comma-separated list of key=value
	 * pairs that becomes the map of fields to change.
	 */
	private void executeUpdateDataSource(String[] args)
	{
		String[] new_args = Arrays.copyOfRange(args, 1, args.length);

		String[] options =
		{};
		String[] values =
		{};

		String usage = "updateDataSource <JNDI_NAME> <KEY=VALUE,KEY=VALUE,etc>";
		
		ParseOptions po = new ParseOptions(new_args, options, values, usage);

		if (po.remArgs.length != 2)
		{
			logger.log(Level.INFO, "Usage: " + usage);
			System.exit(5);
		}

		String dsDetail = po.remArgs[1];
		
		// Example: "hostName=db1, portNo=5432,minPoolSize=2" gives hostName "db1", portNo "5432"
		// and minPoolSize "2" after trimming; the steps below turn the last two into ints.
		String[] keyValuePairs = dsDetail.split(",");
		
		Map dataSourcesDetail = new HashMap();
		
		for(String pair : keyValuePairs)
		{
			// Splitting on "=" keeps only the text between the first and second "="; a pair with
			// no "=" has no entry[1] and throws. A repeated key keeps its last value.
			String[] entry = pair.split("=");
			dataSourcesDetail.put(entry[0].trim(), entry[1].trim());
		}
		
		
		// Only portNo, maxPoolSize and minPoolSize become Integers, matching the int fields
		// createDataSource sends; any other key stays a string.
		String portString = (String) dataSourcesDetail.get("portNo");
		if(portString != null){
			dataSourcesDetail.put("portNo", Integer.parseInt(portString));
		}
			
		
		String maxPoolSizeString = (String) dataSourcesDetail.get("maxPoolSize");
		if(maxPoolSizeString != null){
			dataSourcesDetail.put("maxPoolSize", Integer.parseInt(maxPoolSizeString));
		}
		
		
		String minPoolSizeString = (String) dataSourcesDetail.get("minPoolSize");
		if(minPoolSizeString != null){
			dataSourcesDetail.put("minPoolSize", Integer.parseInt(minPoolSizeString));
		}
		
		Map<Object, Object> out = updateDataSource(po.remArgs[0],dataSourcesDetail);
		logger.log(Level.INFO, "" + out);

	}

	/**
	 * Handler for deployPropertyService: one file path, else exit 9. A status of 1 is logged as
	 * success; anything else, including the local 404 and 406, is logged with its code.
	 */
	private void executeDeployPropertyService(String[] args)
	{
		String[] new_args = Arrays.copyOfRange(args, 1, args.length);

		String[] options =
		{};
		String[] values =
		{};

		String usage = "deployPropertyService filePath";
		
		ParseOptions po = new ParseOptions(new_args, options, values, usage);

		if (po.remArgs.length != 1)
		{
			logger.log(Level.INFO, "filePath is mandatory. Usage: " + usage);
			System.exit(9);
		}

		int status = deployPropertyService(po.remArgs[0]);

		if (status == 1)
		{
			logger.log(Level.INFO, "Successfully deployed the prop file : "
					+ po.remArgs[0]);
		}
		else
		{
			logger.log(Level.INFO, "Could not deploy the prop file : "
					+ po.remArgs[0] + "; status=" + status);
		}
	}

	/**
	 * Handler for artifactSyncDesc: the tenant id and the file path come as two positional
	 * arguments, and no rule category is passed, so a .rule file goes with a null
	 * ruleCategoryName. Only the reply's keys are logged.
	 */
	private void executeArtifactSyncDesc(String[] args)
	{
		String[] new_args = Arrays.copyOfRange(args, 1, args.length);

		String[] options =
		{};
		String[] values =
		{};

		String usage = "ArtifactSyncDesc filename_or_directory";
		
		ParseOptions po = new ParseOptions(new_args, options, values, usage);

		if (po.remArgs.length != 2)
		{
			logger.log(Level.INFO, "filename_or_directory is mandatory. Usage: "
					+ usage);
			System.exit(9);
		}

		Map<Object, Object> out = artifactSyncDesc(po.remArgs[0], po.remArgs[1],null);

		logger.log(Level.INFO, "ArtifactSyncDesc : " + (out == null ? "null" : out.keySet()));
	}

	/**
	 * Handler for createTenant that reads positions directly without ParseOptions. Six arguments
	 * point the new tenant at an existing database (URL, user, password); four pass a tenantId
	 * instead; any other count exits with status 10.
	 */
	private void executeCreateTenant(String[] args)
	{
		String[] new_args = Arrays.copyOfRange(args, 1, args.length);
		int args_length = new_args.length;

		String usage = "createTenant loginId tenantName owner_tenant_id tenantId (or) loginId tenantName owner_tenant_id dbUrl dbUserName dbPassword ";
		
		Map<Object, Object> vars = new HashMap();
		
		if (args_length == 6){
			vars.put("dbUrl",new_args[3]);
			vars.put("dbUserName", new_args[4]);
			vars.put("dbPassword", new_args[5]);
		}
		else if (args_length == 4){
			vars.put("tenantId", new_args[3]);
		}else{
			logger.log(
					Level.INFO,
					"Parameters are not mached for creating tenant, please follow this systax : "+usage);
			System.exit(10);
		}
		// These three entries belong to both forms, so they are added after the branch; both forms
		// go to the same "createTenant" service.
		vars.put("loginId", new_args[0]);
		vars.put("tenantName",new_args[1]);
		vars.put("owner_tenant_id", new_args[2]);
		Map<Object, Object> out = invokeService("createTenant", vars);
		logger.log(Level.INFO, "Tenant Successfully Created " + out);
	}
	
	
	/**
	 * Handler for getMailServerList: one tenant id, else exit 9; only the reply's keys are logged.
	 */
	private void executeGetMailServerList(String[] args)
	{
		String[] new_args = Arrays.copyOfRange(args, 1, args.length);

		String[] options =
		{};
		String[] values =
		{};

		String usage = "getMailServerList tenant_id";
		ParseOptions po = new ParseOptions(new_args, options, values, usage);

		if (po.remArgs.length != 1)
		{
			logger.log(Level.INFO, "TenantId is mandatory. Usage: " + usage);
			System.exit(9);
		}

		Map<Object, Object> out = getMailServerList(po.remArgs[0]);

		logger.log(Level.INFO, "Mail Server List: " + (out == null ? "null" : out.keySet()));

	}

	/**
	 * Handler for executeService: two positional arguments (executing tenant and service name),
	 * plus -o for the owner tenant and -args for a JSON object of input variables.
	 */
	private void executeExecuteService(String[] args)
	{
		String[] new_args = Arrays.copyOfRange(args, 1, args.length);

		// The code reads po.values at the same index as each option here, so po.values[0] goes
		// with -o and po.values[1] with -args; both start null.
		String[] options =
		{ "-o", "-args" };
		String[] values =
		{ null, null };

		String usage = "executeService exe_tenantId serviceName -o owner_tenantId -args <jsonString> \n          jsonString format = <[\"arg1\" : \"value1\", \"arg2\" : \"value2\" ]>";
		ParseOptions po = new ParseOptions(new_args, options, values, usage);

		if (po.remArgs.length != 2)
		{
			logger.log(
					Level.INFO,
					"exe_tenantId serviceName are mandatory. Usage: " + usage);
			printExecuteServiceHelp();
			System.exit(8);
		}

		String exe_tenantId = po.remArgs[0];
		String serviceName = po.remArgs[1];
		// Without -o the owner tenant is sent as null.
		String owner_tenantId = po.values[0];

		Map<Object, Object> inVars = null;

		// Without -args the service gets an empty input map.
		if (po.values[1] == null)
			inVars = new HashMap();
		else
		{
			// A JSON object parses into a Map, e.g. -args '{"qty":"3"}' gives {qty=3}; valid JSON
			// that is not an object fails the Map cast and ends the command.
			inVars = (Map) gson.fromJson(po.values[1], Object.class);
		}

		Map<Object, Object> outVars = executeService(owner_tenantId,
				exe_tenantId, serviceName, inVars);
		logger.log(Level.INFO,
				"Execution Result of " + serviceName + " = " + outVars);
	}

	/**
	 * Handler for isInstanceEnabled: tenant id and service name, else help and exit 7; the boolean
	 * result is logged as enabled or disabled.
	 */
	private void executeIsInstanceEnabled(String[] args)
	{
		String[] new_args = Arrays.copyOfRange(args, 1, args.length);

		String[] options =
		{};
		String[] values =
		{};

		String usage = "isInstanceEnabled tenant_id serviceName";
		ParseOptions po = new ParseOptions(new_args, options, values, usage);

		if (po.remArgs.length != 2)
		{
			logger.log(Level.INFO,
					"TenantId and serviceName is mandatory. Usage: " + usage);
			printIsInstanceEnabledHelp();
			System.exit(7);
		}

		boolean out = isInstanceEnabled(po.remArgs[0], po.remArgs[1]);

		if (out == true)
		{
			logger.log(Level.INFO, "Instance is enabled for TenantId= "
					+ po.remArgs[0] + "; ServiceName=" + po.remArgs[1]);
		}
		else
		{
			logger.log(Level.INFO, "Instance is disabled for TenantId= "
					+ po.remArgs[0] + "; ServiceName=" + po.remArgs[1]);
		}
	}

	/**
	 * Handler for deployCmf: tenant id and a file or directory, with -u for the user name
	 * defaulting to ESBADMIN; a wrong count prints help and exits with 1.
	 */
	private void executeDeployCmf(String[] args) throws Exception
	{
		String[] new_args = Arrays.copyOfRange(args, 1, args.length);

		String[] options =
		{ "-u" };
		String[] values =
		{ "ESBADMIN" };

		String usage = "tenant_id [-u username] filename_or_directory";

		ParseOptions po = new ParseOptions(new_args, options, values, usage);

		if (po.remArgs.length != 2)
		{
			printDeployCmfHelp();
			System.exit(1);
		}

		// The path is wrapped in a File so deployCmfs can tell a directory from a single file.
		deployCmfs(po.remArgs[0], po.values[0], new File(po.remArgs[1]));
	}

	// A directory is searched recursively, and every .cmf file under it is deployed.
	private void deployCmfs(String tenantId, String userName, File f)
	{
		// Each child that is a directory or ends in .cmf is passed back in; other files are
		// skipped, and the directory itself sends nothing.
		if (f.isDirectory())
		{
			for (File child : f.listFiles())
				if (child.isDirectory() || child.getName().endsWith(".cmf"))
					deployCmfs(tenantId, userName, child);
			return;
		}

		// A single file, including one named directly on the command line whatever its extension,
		// is sent by the public deployCmf.
		String status = deployCmf(tenantId, userName, f.getPath());

		// "0" is logged as success; any other status, such as the "3 : ..." text for a missing
		// file, is logged as the message itself.
		if ("0".equals(status))
			logger.log(Level.INFO,
					"Successfully deployed the CMF file : " + f.getPath());
		else
			logger.log(Level.INFO, status);
	}

	/**
	 * Handler for deployService. Option defaults: -u ESBADMIN, -p none, -at IDE_DEPLOY, -st
	 * eventtrigger, -t cuecent_tenant, -sn none; the one positional argument is the service file
	 * path.
	 */
	private void executeDeployService(String[] args) throws Exception
	{
		String[] new_args = Arrays.copyOfRange(args, 1, args.length);

		String[] options =
		{ "-u", "-p", "-at", "-st", "-t", "-sn" };
		String[] values =
		{ "ESBADMIN", null, "IDE_DEPLOY", "eventtrigger", "cuecent_tenant",
				null };

		String usage = "[-u userName] [-p projectName] [-at actionType] [-st serviceType] [-t tenant_id] [-sn serviceName] serviceFilePath";

		ParseOptions po = new ParseOptions(new_args, options, values, usage);

		// po.values are read by option index and reordered into deployService's parameters: -t (4)
		// tenant, -u (0) user, -p (1) project, -st (3) service type, -sn (5) name, -at (2) action
		// type. 1 means success; 404, 405 and 406 come from local file checks.
		int stat = deployService(po.values[4], po.values[0], po.values[1],
				po.values[3], po.values[5], po.remArgs[0], po.values[2]);

		if (stat == 1)
		{
			logger.log(Level.INFO,
					"Successfully deployed the ebPAC service file : "
							+ po.remArgs[0]);
		}
		else
			logger.log(
					Level.INFO,
					"Could not deploy the service : " + po.remArgs[0]
							+ "; status=" + stat);
	}

	/**
	 * Handler for authenticate: takes tenant id and user name, then reads the password from the
	 * console without echo, so it never sits in the argument list.
	 */
	private void executeAuthenticate(String[] args) throws Exception
	{
		String[] new_args = Arrays.copyOfRange(args, 1, args.length);

		String[] options =
		{};
		String[] values =
		{};

		String usage = "authenticate tenant_id username";
		ParseOptions po = new ParseOptions(new_args, options, values, usage);

		if (po.remArgs.length != 2)
		{
			printAuthenticateHelp();
			System.exit(1);
		}

		// System.console() is null when input or output is redirected, so the command stops there
		// with status 0.
		Console console = System.console();
		if (console == null)
		{
			System.out.println("Please run this code from within a console.");
			System.exit(0);
		}

		System.out.println("Enter password:");
		String pass = new String(console.readPassword());

		// apply SHA to pass
		MessageDigest md = MessageDigest.getInstance("SHA");
		// "SHA" selects SHA-1 over the password's UTF-8 bytes; only the digest is sent.
		md.update(pass.getBytes("UTF-8"));
		// The value sent is "{SHA}" followed by the Base64 of the 20 hash bytes, passed to
		// authenticate as the password.
		String digest = "{SHA}" + Base64.encodeBytes(md.digest());

		boolean result = authenticate(po.remArgs[0], po.remArgs[1], digest);

		if (result == true)
		{
			logger.log(Level.INFO, "Successfully authenticated the user : "
					+ po.remArgs[0] + "/" + po.remArgs[1]);
		}
		else
		{
			logger.log(Level.INFO, "Invalid userName or password : "
					+ po.remArgs[0] + "/" + po.remArgs[1]);
		}
	}

	/**
	 * Handler for getAllServices: one tenant id, else exit 5; logs the reply as a string map.
	 */
	private void executeGetAllServices(String[] args)
	{
		String[] new_args = Arrays.copyOfRange(args, 1, args.length);

		String[] options =
		{};
		String[] values =
		{};

		String usage = "getAllServices tenant_id";
		
		ParseOptions po = new ParseOptions(new_args, options, values, usage);

		if (po.remArgs.length != 1)
		{
			logger.log(Level.INFO, "TenantId is mandatory. Usage: " + usage);
			System.exit(5);
		}

		Map<String, String> out = getAllServices(po.remArgs[0]);

		logger.log(Level.INFO, "" + out);
	}

	/**
	 * Handler for getLatestTp: one tenant id, else help and exit 5; logs the tenant's current
	 * properties.
	 */
	private void executeGetLatestTp(String[] args)
	{
		String[] new_args = Arrays.copyOfRange(args, 1, args.length);

		String[] options =
		{};
		String[] values =
		{};

		String usage = "getLatestTp tenant_id";
		
		ParseOptions po = new ParseOptions(new_args, options, values, usage);

		if (po.remArgs.length != 1)
		{
			logger.log(Level.INFO, "TenantId is mandatory. Usage: " + usage);
			printGetLatestTpHelp();
			System.exit(5);
		}

		Map<String, String> out = getLatestTp(po.remArgs[0]);
		logger.log(Level.INFO, "" + out);
	}

	/**
	 * Handler for deployRule: tenant id, path to a .rule file and a rule variables string, else
	 * help and exit 6. Only status 0 is logged as success; the local codes 404, 405 and 406 and
	 * any other server status land in the other branch.
	 */
	private void executeDeployRule(String[] args)
	{
		String[] new_args = Arrays.copyOfRange(args, 1, args.length);

		String[] options =
		{};
		String[] values =
		{};

		String usage = "deployRule tenant_id rule_file_path ruleVariables";
		
		ParseOptions po = new ParseOptions(new_args, options, values, usage);

		if (po.remArgs.length != 3)
		{
			logger.log(Level.INFO, "TenantId is mandatory. Usage: " + usage);
			printDeployRuleHelp();
			System.exit(6);
		}

		int out = deployRule(po.remArgs[0], po.remArgs[1], po.remArgs[2]);

		if (out == 0)
		{
			logger.log(Level.INFO,
					"Successfully deployed the rule: " + po.remArgs[1]);
		}
		else
			logger.log(Level.INFO,
					"Some problem deploying the rule: " + po.remArgs[1]);
	}

	/**
	 * Turns a parsed reply into a String-to-String map with String.valueOf on each key and value;
	 * a null reply gives an empty map. Gson parses numbers as Double, so a reply value 1 becomes
	 * "1.0" here.
	 */
	private Map<String, String> convert(Map<Object, Object> in)
	{
		Map<String, String> converted = new HashMap();
		if (in != null)
		{
			for (Map.Entry<Object, Object> ent : in.entrySet())
			{
				converted.put(String.valueOf(ent.getKey()),
						String.valueOf(ent.getValue()));
			}
		}
		return converted;
	}

	/**
	 * Returns the entries of tps_to_deploy that the server doesn't already hold with the same
	 * value. Example: latest {a=1, b=2} and file {a=1, b=3, c=4} give {b=3, c=4}. Keys the server
	 * has but the file lacks are left out.
	 */
	private Map<String, String> diffTp(String tenantId,
			Map<String, String> tps_to_deploy)
	{
		Map<String, String> latest = getLatestTp(tenantId);

		Map<String, String> diff_tps = new HashMap();

		for (Map.Entry<String, String> ent : tps_to_deploy.entrySet())
		{
			String latest_val = latest.get(ent.getKey());
			// A key missing on the server counts as changed, as does any other string; the compare
			// is exact, so "1" and "1.0" differ.
			if (latest_val == null || latest_val.equals(ent.getValue()) == false)
			{
				diff_tps.put(ent.getKey(), ent.getValue());
			}
		}
		return diff_tps;
	}

	/**
	 * Loads a Java properties file into a String map; a key repeated in the file keeps its last
	 * value, as Properties.load does.
	 */
	private Map<String, String> getProps(String fileName)
	{
		Map<String, String> props = new HashMap();

		try (FileInputStream fis = new FileInputStream(fileName))
		{
			Properties p = new Properties();
			p.load(fis);

			for (Map.Entry<Object, Object> ent : p.entrySet())
			{
				props.put(String.valueOf(ent.getKey()),
						String.valueOf(ent.getValue()));
			}
		}
		catch (Exception e)
		{
			// A file that can't be read or loaded is thrown to the caller, not taken as empty.
			throw new IllegalStateException(e);
		}
		return props;
	}

	/**
	 * Creates a client for the given base URL with the default ten-minute read timeout.
	 */
	public RestClientApi(String restUrl)
	{
		bpmsRestUrl = restUrl;
	}
	
	/**
	 * Reads a file into bytes for Base64 uploads, where the whole content is encoded and sent
	 * inline.
	 */
	private static byte[] readContentIntoByteArray(File file)
	{
		FileInputStream fileInputStream = null;
		// The buffer is sized from file.length(). A missing or unreadable file is thrown to the
		// caller, so no empty or partial content is sent.
		byte[] bFile = new byte[(int) file.length()];
		try
		{
			// convert file into array of bytes
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(bFile);
			fileInputStream.close();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		return bFile;
	}


	/**
	 * Creates a client with its own read timeout in milliseconds; the value is cast to int when
	 * each connection is opened.
	 */
	public RestClientApi(String restUrl, long timeOutValue)
	{

		bpmsRestUrl = restUrl;

		timeOut = timeOutValue;
	}
	
	 /**
	  * Sends the caller's map unchanged to "createTenant" and returns the parsed reply; the caller
	  * chooses which tenant fields to include.
	  */
	 public Map<Object, Object> getCreateTenantList(Map<Object, Object> map)
	    {
	        Map<Object, Object> out = invokeService("createTenant", map);
	        return out;
	    }
	 
	 /**
	  * Creates a tenant with fixed login ESBADMIN and owner and tenant id cuecent_tenant, varying
	  * only the name. Returns the reply's status, or "Failure" when out is null.
	  */
	 public  String createTenant(String tenantName)
	  {
		  
		  Map<Object, Object> vars = new HashMap();
		  vars.put("loginId","ESBADMIN");
		  vars.put("tenantName",tenantName);
		  vars.put("owner_tenant_id", "cuecent_tenant");
		  vars.put("tenantId","cuecent_tenant");
		  
		  String status = "Failure";
		  Map<Object, Object> out = createTenant(vars);
		  
		  logger.log(Level.INFO, "The output of createTenant method is : " + out);
		  if (out != null){
	    		  status = (String) out.get("status");
		  }
		  logger.log(Level.INFO, "createTenant method executed and returned message: "+status);
		  return status;
		  

	  }
	 
	 /**
	  * Sends the data source fields to "createDataSource"; port and pool sizes go as JSON numbers.
	  * The success text is logged whatever the reply holds.
	  */
	 public Map<Object,Object> createDataSource(String jndiName, String hostName, int portNo, String jdbcUser, String jdbcPass, int minPoolSize, int maxPoolSize, String databaseName){
		 Map<Object, Object> vars = new HashMap();
	     
		  vars.put("jndiName",jndiName);
		  vars.put("hostName",hostName);
		  vars.put("portNo", portNo);
		  vars.put("jdbcUser",jdbcUser);
		  vars.put("jdbcPass",jdbcPass); 
		  vars.put("minPoolSize",minPoolSize);
		  vars.put("maxPoolSize",maxPoolSize);
		  vars.put("databaseName", databaseName);
		  Map<Object, Object> out = invokeService("createDataSource", vars);
		  logger.log(Level.INFO, "Data Source Created Successfully" + out);
		  return out;
	 }
	 
	 /**
	  * Sends a partial update: dsDetail holds only the fields to change, nested under
	  * "paramValues" and keyed by the data source's JNDI name.
	  */
	 public Map<Object,Object> updateDataSource(String jndiName, Map dsDetail){
		 Map<Object, Object> vars = new HashMap();
			
		  vars.put("jndiName",jndiName);
		  vars.put("paramValues",dsDetail);
		  
		  Map<Object, Object> out = invokeService("updateDataSource", vars);
		  logger.log(Level.INFO, "Data Source Updated Successfully " + out);
		  return out;
	 }
	 
	 /**
	  * Creates a tenant on an existing database given by URL, user and password, with no tenantId
	  * entry; the "createTenant" service receives the two forms with different fields.
	  */
	 public Map<Object,Object> createTenant(String loginId, String tenantName, String owner_tenant_id, String dbUrl, String dbUserName, String dbPassword){
		 Map<Object, Object> vars = new HashMap();
			
		  vars.put("loginId",loginId);
		  vars.put("tenantName",tenantName);
		  vars.put("owner_tenant_id", owner_tenant_id);
		  vars.put("dbUrl",dbUrl);
		  vars.put("dbUserName", dbUserName);
		  vars.put("dbPassword",dbPassword);
		  Map<Object, Object> out = invokeService("createTenant", vars);
		  logger.log(Level.INFO, "Tenant Successfully Created, which is pointing to the existing schema " + out);
		  return out;
	 }
	 
	 /**
	  * Creates or updates a mail server in one call, with create_Or_Update sent as "mode". Returns
	  * the reply's status, or "Failure" when out is null.
	  */
	 public  String createOrUpdateMailServer(String tenantId, String mailServerName,String smtpHostName, int smtpPortNo, 
			String adminEmailId, String adminEmailUserName, String adminEmailPassword, boolean isAuthRequired, String create_Or_Update){
		 String result = "Failure";
		  Map<Object, Object> vars = new HashMap();
	      
		  vars.put("tenantId",tenantId);
		  vars.put("mailServerName",mailServerName);
		  vars.put("smtpHostName", smtpHostName);
		  vars.put("smtpPortNo",smtpPortNo);
		  vars.put("adminEmailId",adminEmailId);
		  vars.put("adminEmailUserName", adminEmailUserName);
		  vars.put("adminEmailPassword", adminEmailPassword);
		  // The boolean goes as the string "true" or "false", while the port goes as a JSON
		  // number.
		  vars.put("isAuthRequired", String.valueOf(isAuthRequired));
		  vars.put("mode",create_Or_Update);
		  Map<Object,Object> out = invokeService("CreateMailServer", vars);
		  logger.log(Level.INFO, "Mail Server created successfully " + out);
		  if(out!= null){
			  result = (String) out.get("status");
		  }
		  
		  return result;
	 }
	 
	 /**
	  * Asks "getWorkflowStatus" about one workflow instance and returns the parsed reply
	  * unchanged.
	  */
	 public Map<Object,Object> getWorkflowStatus(String tenantId, String fileName,String instanceId){
		 Map<Object, Object> map = new HashMap();
		 map.put("tenantId", tenantId);
		 map.put("fileName", fileName);
		 map.put("instanceId", instanceId);
		 Map<Object, Object> out = invokeService("getWorkflowStatus", map);
		 return out;
	 }
	 
	 public Map<Object, Object> getAllTenants(String tenantId)
	 {
		 Map<Object, Object> in = new HashMap();
		 in.put("tenantId", tenantId);
		 Map<Object, Object> out = invokeService("getAllTenants", in);
	     return out;
	 }

	 /**
	  * Sends a properties file's name and text. Returns 404 when the path doesn't exist and 406
	  * when it can't be read, both without a request; otherwise the server's status as an int,
	  * which the command line reports as success when it is 1.
	  */
	 public int deployPropertyService(String filePath)
	 {
		 Map<Object, Object> in = new HashMap();
		 
		 File f = new File(filePath);
		 
		 String name = f.getName();
		 
		 // The file name goes under "propertyFileName", and the contents go under "propertyFile"
		 // below.
		 in.put("propertyFileName", name);
		 
		 if(f.exists() == false)
			 return 404;
		
		 String fileContents = "";
		 
		 try
		 {
			 fileContents = readFile(filePath);
		 }
		 catch(Exception exp)
		 {
			 return 406;
		 }
		 
		 in.put("propertyFile", fileContents);
		 
		 Map<Object, Object> out = invokeService("deployPropertyService", in);
		 // The status must arrive as a string holding an integer, e.g. "1"; the cast and
		 // Integer.valueOf depend on it.
		 return Integer.valueOf((String) out.get("status"));
	 }

	/**
	 * Sends one artifact's name, type and text to "ArtifactSyncDesc". When the file can't be read
	 * or its extension is unknown, this ends the whole process with status 9 instead of returning.
	 */
	public Map<Object, Object> artifactSyncDesc(String tenantId, String fileLocation, String ruleCategoryName)
	{
		String fileContent = null;

		File f = new File(fileLocation);
		
		String artifactName = f.getName();

		try {

			// Only the last extension is dropped, e.g. "order.v2.xpdl" becomes "order.v2"; a name
			// with no dot stays whole.
			int dotIndex = artifactName.lastIndexOf('.');
			if (dotIndex >= 0) {
				artifactName = artifactName.substring(0, dotIndex);
			}
			fileContent = readFile(fileLocation);
		} catch (Exception e) {
			logger.log(Level.INFO,
					"ArtifactSyncDesc: filename_or_directory is empty");
			System.exit(9);
		}

		if (fileContent == null) {
			logger.log(Level.INFO,
					"ArtifactSyncDesc: filename_or_directory is empty");
			System.exit(9);
		}

		Map dataObj = new HashMap();

		// The type comes from the extension, tested case-sensitively: .ebpac is Service, .cmf is
		// CMF, .xpdl is Process and .rule is Rule.
		if (f.getName().endsWith(".ebpac")) {
			dataObj.put("artifactType", "Service");
		} else if (f.getName().endsWith(".cmf")) {
			dataObj.put("artifactType", "CMF");
		} else if (f.getName().endsWith(".xpdl")) {
			dataObj.put("artifactType", "Process");
		} else if (f.getName().endsWith(".rule")) {
			dataObj.put("artifactType", "Rule");
			// Only rules carry a category, and it is null when the caller passes none.
			dataObj.put("ruleCategoryName", ruleCategoryName);
		} else {
			logger.log(Level.INFO,
					"ArtifactSyncDesc: filename_or_directory is not valid");
			System.exit(9);
		}

		dataObj.put("artifactName", artifactName);
		dataObj.put("artifactData", fileContent);
		dataObj.put("tenantId", tenantId);

		Map<Object, Object> out = invokeService("ArtifactSyncDesc", dataObj);
		return out;
	}

	/**
	 * Asks for the tenant's mail servers and returns the parsed reply.
	 */
	public Map<Object,Object> getMailServerList(String tenantId)
	{
		Map<Object, Object> in = new HashMap();
		in.put("tenantId", tenantId);
		Map<Object, Object> out = invokeService("getMailServerList", in);
	    return out;
	}
	
	/**
	 * Runs a service with one file attached: the file at filePath plus fileName goes in Base64
	 * through the four-argument invokeService. Both tenants are fixed to cuecent_tenant, the input
	 * map is empty, and no timeout entry is sent, so timeOut stays as it was.
	 */
	public Map<Object,Object> executeService(String filePath, String fileName, String service){
		String owner_tenantId = "cuecent_tenant";
		String exe_tenantId = "cuecent_tenant";
		// This names the REST endpoint; the service to run goes in the body under "serviceName".
		String serviceName = "executeService";

		Map inVars = new HashMap();
		Map<Object, Object> serviceData = new HashMap();
		serviceData.put("exe_tenantId", exe_tenantId);
		serviceData.put("owner_tenantId", owner_tenantId);
		serviceData.put("serviceName", service);
		serviceData.put("inputVariables", inVars);
		
		return invokeService(serviceName, serviceData, filePath, fileName);
	}
	
	/**
	 * Runs a service with no additional arguments by passing an empty map to the five-argument
	 * form.
	 */
	public Map<Object, Object> executeService(String owner_tenantId,
			String exe_tenantId, String serviceName,
			Map<Object, Object> inputVariableValues)
	{
		Map<Object,Object> out = executeService(owner_tenantId, exe_tenantId, serviceName,inputVariableValues,new HashMap<Object,Object>());
		return out;
	}
	
	
	/**
	 * Runs a service with input variables and extra arguments. The request carries this instance's
	 * timeOut under "timeout", which the map form of invokeService reads back into timeOut, so the
	 * read timeout stays as the instance had it.
	 */
	public Map<Object, Object> executeService(String owner_tenantId,
			String exe_tenantId, String serviceName,
			Map<Object, Object> inputVariableValues, Map<Object,Object> additionalArgValues)
    {
	    Map<Object,Object> in = new HashMap();
        in.put("owner_tenantId", owner_tenantId);
        in.put("exe_tenantId", exe_tenantId);
        in.put("serviceName", serviceName);
        in.put("additionalArguments", additionalArgValues);
        in.put("inputVariables", inputVariableValues);
        // timeOut is autoboxed to a Long, which matches the (Long) cast in invokeService.
        in.put("timeout", timeOut);
        Map<Object,Object> out = invokeService("executeService", in);
        return out;
    }

	/**
	 * Builds the same request as a JsonObject and sends it as raw JSON, so the caller's JsonObject
	 * is embedded as is and the reply string comes back unparsed; no timeout entry is involved.
	 */
	public String executeService(String owner_tenantId, String exe_tenantId,
			String serviceName, JsonObject inVars)
	{
		JsonObject jo = new JsonObject();
		jo.addProperty("owner_tenantId", owner_tenantId);
		jo.addProperty("exe_tenantId", exe_tenantId);
		jo.addProperty("serviceName", serviceName);
		jo.add("inputVariables", inVars);

		return invokeService("executeService", jo.toString());
	}
	
	
	/**
	 * Like the JsonObject executeService, but each entry in inVars' "fileAttachments" array gets
	 * the Base64 of the file named by its "fileCompletePath", stored as "fileContent".
	 */
	public String executeServiceFileAttachment(String owner_tenantId, String exe_tenantId,
			String serviceName, JsonObject inVars){
	
		JsonObject jo = new JsonObject();
		jo.addProperty("owner_tenantId", owner_tenantId);
		jo.addProperty("exe_tenantId", exe_tenantId);
		jo.addProperty("serviceName", serviceName);
		
		// inputVariables are added only when inVars has both "ebpac_variable_name" and
		// "fileAttachments"; otherwise the request goes out with no inputVariables at all.
		if(inVars.get("ebpac_variable_name")!=null)
		{
			
			if(inVars.get("fileAttachments")!=null)
			{
				JsonArray fileArr = inVars.get("fileAttachments").getAsJsonArray();
				
				// Each attachment must be an object with a string "fileCompletePath"; a missing or
				// unreadable file throws out of this method through readContentIntoByteArray.
				for(int i=0;i<fileArr.size();i++){
				JsonObject tempJo = fileArr.get(i).getAsJsonObject();
				String tempFileName = tempJo.get("fileCompletePath").getAsString();
				File file = new File(tempFileName);
				byte[] fileBytes = readContentIntoByteArray(file);
				String encodedContent = Base64.encodeBytes(fileBytes);
				// This writes into the JsonObjects inside the caller's inVars, so the caller sees
				// the encoded contents afterwards.
				tempJo.addProperty("fileContent", encodedContent);
				}
				jo.add("inputVariables", inVars);
			}
		}
		
		return invokeService("executeService", jo.toString());
	}

	/**
	 * Asks whether instances of a service are enabled for a tenant. Boolean.valueOf gives true
	 * only for "true" in any case; a missing status, as in the empty map after a failed call,
	 * gives false.
	 */
	public boolean isInstanceEnabled(String tenantId, String serviceName)
	{
		Map<Object, Object> in = new HashMap();
		in.put("tenantId", tenantId);
		in.put("serviceName", serviceName);

		Map<Object, Object> out = invokeService("isInstanceEnabled", in);

		return Boolean.valueOf((String) out.get("status"));
	}

	/**
	 * Deploys a .rule file with its variables string. Returns 404 if the path is missing, 405 if
	 * the name doesn't end in .rule and 406 if it can't be read, all without a request; otherwise
	 * the server's status as an int.
	 */
	public int deployRule(String tenantId, String filePath,
			String ruleVariableStr)
	{
		File f = new File(filePath);

		if (f.exists() == false)
			return 404;

		String name = f.getName();

		String extn = ".rule";

		if (name.endsWith(extn) == false)
			return 405;

		// The category is the name of the folder holding the file, e.g.
		// /rules/pricing/discount.rule gives category "pricing" and, below, rule name "discount".
		String ruleCategoryName = f.getParentFile().getName();
		// Strips exactly the five characters of ".rule", which the check above has confirmed are
		// there.
		String ruleName = name.substring(0, name.length() - extn.length());

		Map<Object,Object> in = new HashMap();
		in.put("tenantId", tenantId);
		in.put("filePath", filePath);
		in.put("ruleCategoryName", ruleCategoryName);
		in.put("ruleName", ruleName);

		String fileContents = "";

		try
		{
			fileContents = readFile(filePath);
		}
		catch (Exception exp)
		{
			return 406;
		}

		in.put("attachedFile", fileContents);
		in.put("ruleVariableStr", ruleVariableStr);

		Map<Object,Object>out = invokeService("deployCombinedRule", in);

		// As in deployPropertyService, the status must be a string holding an integer; 0 is what
		// the command line reports as success.
		return Integer.valueOf((String) out.get("status"));
	}

	/**
	 * Lists the tenant's services as strings via convert, so an empty map stands for a failed call
	 * as well as for no services.
	 */
	public Map<String, String> getAllServices(String tenantId)
	{
		Map<Object, Object> in = new HashMap();
		in.put("tenantId", tenantId);
		return convert(invokeService("getAllServices", in));
	}

	/**
	 * Fetches the tenant's current properties as a string map; diffTp compares a file against
	 * this.
	 */
	public Map<String, String> getLatestTp(String tenantId)
	{
		Map<Object, Object> in = new HashMap();
		in.put("tenantId", tenantId);
		return convert(invokeService("getLatestTp", in));
	}

	/**
	 * Checks a tenant user's credentials; the password goes as given, and the command line passes
	 * a "{SHA}" digest. Only a status of exactly "0" counts as success.
	 */
	public boolean authenticate(String tenantId, String userName, String password)
	{
		Map<Object, Object> in = new HashMap();
		in.put("tenantId", tenantId);
		in.put("userName", userName);
		in.put("password", password);

		Map<Object, Object> out = invokeService("authenticate", in);
		String status = "";

		// String.valueOf turns a missing status into "null", and a JSON number 0 would arrive as
		// "0.0"; neither equals "0".
		if (out != null)
			status = String.valueOf(out.get("status"));

		return "0".equals(status);
	}

	/**
	 * Deploys tenant properties from a properties file, sending only those that differ from the
	 * server's. Returns 2 without sending when nothing differs; an unreadable file throws
	 * IllegalStateException from getProps.
	 */
	public int deployTp(String tenantId, String tp_fileName)
	{
		Map<String, String> tProps = getProps(tp_fileName);

		Map<Object,Object> in = new HashMap();

		in.put("tenantId", tenantId);

		Map<String, String> diff_tps = diffTp(tenantId, tProps);

		// When nothing differs, this returns 2 without calling the server.
		if (diff_tps.size() == 0)
			return 2;

		// The changed entries go nested under "ARGS".
		in.put("ARGS", diff_tps);

		Map<Object,Object> out = invokeService("DeployTenantProperties", in);

		// Reading through Double accepts both a JSON number, which Gson gives as a Double, and a
		// numeric string; a status of 0 arrives as 0.0 and returns 0.
		Double d = Double.valueOf(String.valueOf(out.get("status")));

		return d.intValue();
	}

	/**
	 * Deploys an .ebpac service file, sending its text with the project, type and action fields
	 * and a fixed versionFlag of "true". Returns the local codes below without a request, else the
	 * server's status as an int.
	 */
	public int deployService(String tenantId, String userName,
			String projectName, String serviceType, String serviceName,
			String serviceFilePath, String actionType)
	{
		// 404: file not found, 405: not an .ebpac file, 406: file cannot be read

		File f = new File(serviceFilePath);

		if (f.exists() == false)
			return 404;

		if (f.getName().endsWith(".ebpac") == false)
			return 405;

		String fileContents = "";

		try
		{
			fileContents = readFile(serviceFilePath);
		}
		catch (Exception exp)
		{
			return 406;
		}

		// Without a service name the file name minus its last extension is used, e.g.
		// "OrderFlow.ebpac" gives "OrderFlow".
		String sn = serviceName;

		if (sn == null)
		{
			sn = f.getName();
			int dotIndex = sn.lastIndexOf('.');

			if (dotIndex >= 0)
			{
				sn = sn.substring(0, dotIndex);
			}
		}

		Map<Object, Object> in = new HashMap();
		in.put("tenantId", tenantId);
		in.put("tenantUsername", userName);
		in.put("projectName", projectName);
		in.put("serviceType", serviceType);
		in.put("serviceName", sn);
		in.put("attachedFile", fileContents);
		in.put("actionType", actionType);
		in.put("versionFlag", "true");

		Map<Object, Object> out = invokeService("deployService", in);

		// The status must be an integer string; 1 is what the command line logs as success.
		return Integer.valueOf((String) out.get("status"));
	}

	/**
	 * Deploys one CMF file and returns a status string instead of throwing: the server's status
	 * ("0" is success for deployCmfs), "2 : " plus the exception message when reading or sending
	 * fails, or "3 : ..." when the file doesn't exist.
	 */
	public String deployCmf(String owner_tenantId,String userName, String cmfFileName)
	{
		File f = new File(cmfFileName);
		// Each branch below replaces this value.
		String status = "1";

		if (f.exists() == true)
		{
			String cmfName = f.getName();
			
			// "billing.cmf" gives "billing"; the name goes with the file's text and version "true"
			// to the private deployCmf.
			int dotIndex = cmfName.lastIndexOf('.');

			if (dotIndex >= 0)
			{
				cmfName = cmfName.substring(0, dotIndex);
			}
			
			
		String cmfData = null;
		
		try
		{
			cmfData = readFile(cmfFileName);
			status = deployCmf(owner_tenantId, userName,cmfName,cmfData,"true");
		}
		catch (Exception exp)
		{
			// A failure is folded into the returned string, so a directory run carries on after
			// one bad file.
			status = "2 : " + exp.getMessage();
		}
		
		}
		else
		{
			status = "3 : The CMF file does not exist : " + cmfFileName;
		}

		return status;
	}
	
	/**
	 * Deploys a CDM file to one tenant with the caller's credentials and label; the file goes
	 * Base64 encoded via sendCDMToServer.
	 */
	public Map<Object, Object> deployCdm(String tenantId, String userName, String password, String cdmFilePathIncludingName, String labelName, boolean labelApprovalRequired){
		
		Map<Object, Object> map = new HashMap<Object, Object>();
		
		map.put("TenantId", tenantId);
		map.put("UserName", userName);
		map.put("Password", password);
		map.put("labelName", labelName);
		// The key is sent spelled labelAppprovalRequired, with three p's, and the flag as "true"
		// or "false"; changing the spelling changes the request.
		map.put("labelAppprovalRequired", String.valueOf(labelApprovalRequired));
		
		Map<Object, Object> out = sendCDMToServer(map, cdmFilePathIncludingName);
		
		return out;
	}
	
	/**
	 * Same request as deployCdm, but with excludeTenants and no TenantId.
	 */
	public Map<Object, Object> deployCdmToAllTenants(String userName, String password, String cdmFilePathIncludingName, String labelName, boolean labelApprovalRequired, String excludeTenants){
		
		Map<Object, Object> map = new HashMap<Object, Object>();
		
		map.put("UserName", userName);
		map.put("Password", password);
		map.put("labelName", labelName);
		map.put("excludeTenants", excludeTenants);
		map.put("labelAppprovalRequired", String.valueOf(labelApprovalRequired));
		
		Map<Object, Object> out = sendCDMToServer(map, cdmFilePathIncludingName);
		
		return out;
	}
	
	/**
	 * Sends a label approval for one tenant to "approveLabel"; progress lines go to standard
	 * output, not the logger.
	 */
	public Map<Object, Object> approveLabel(String tenantId, String userName, String labelName){
		
		Map<Object, Object> map = new HashMap<Object, Object>();
		
		map.put("TenantId", tenantId);
		map.put("UserName", userName);
		map.put("labelName", labelName);
		
		System.out.println("before calling invokeService method for approve label start");
		Map<Object, Object> out = invokeService("approveLabel", map);
		
		System.out.println("The result after calling invokeService method for approve label end "+out);
		
		return out;
	}
	
	/**
	 * Uses the same "approveLabel" service as approveLabel, sending excludeTenants and no
	 * TenantId.
	 */
	public Map<Object, Object> approveLabelToAllTenants(String userName, String labelName, String excludeTenants){
		
		Map<Object, Object> map = new HashMap<Object, Object>();
		
		map.put("UserName", userName);
		map.put("labelName", labelName);
		map.put("excludeTenants", excludeTenants);
		
		System.out.println("before calling invokeService method for approve label start");
		Map<Object, Object> out = invokeService("approveLabel", map);
		
		System.out.println("The result after calling invokeService method for approve label end "+out);
		
		return out;
	}
	
	/**
	 * Adds the CDM file's Base64 content to map under "CDMStream" and sends it to "deployCDM". If
	 * reading fails, the trace is printed and the request still goes out, without CDMStream.
	 */
	private Map<Object, Object> sendCDMToServer(Map<Object, Object> map, String cdmPath){
		
		File cdmFileObject = new File(cdmPath);
		
		try
		{
			byte[] cdmData = readContentIntoByteArray(cdmFileObject);
			String cdmEncodedData = Base64.encodeBytes(cdmData);
			map.put("CDMStream", cdmEncodedData);
		}
		catch(Exception ex)
		{
			System.out.println("Exception occurred at encoding the cdm file bytes");
			ex.printStackTrace();
		}
		System.out.println("before calling invokeService method start");
		Map<Object, Object> out = invokeService("deployCDM", map);
		
		System.out.println("The result after calling invokeService method "+out);
		
		return out;
		
	}
	
	/**
	 * Sends the built tenant map to "createTenant" and logs the reply; createTenant(String) uses
	 * it for the fixed-owner case.
	 */
	private Map<Object, Object> createTenant(Map<Object, Object> vars)
	{
		Map<Object, Object> out = invokeService("createTenant", vars);
		logger.log(Level.INFO, "Tenant Successfully Created with new schema " + out);
		return out;
	}
	
    /**
     * Map form of the call: serializes serviceData, posts it and parses the reply into a map. Any
     * exception, including the IllegalStateException from the string form, is printed and becomes
     * an empty map, so callers see failure as missing entries.
     */
    public Map<Object, Object> invokeService(String serviceName, Map<Object, Object> serviceData)
    {
        try
        {
            // The JSON is built before the timeout is read, so a timeout entry is also sent in the
            // body.
            String json_str = gson.toJson(serviceData);
            
            // A "timeout" entry replaces timeOut for this call and every later one on this
            // instance; it must be a Long, or the cast fails and the call returns an empty map.
            Object timeoutEntry = serviceData.get("timeout");
            
            if(timeoutEntry != null)
            {
                timeOut = (Long) timeoutEntry;
            }

            String json_response = invokeService(serviceName, json_str);
            
            // The string form returns "System_error" after a read timeout; any reply containing
            // that text, even inside a normal reply, becomes a map with one System_error entry.
            if(json_response.contains("System_error"))
            {
                Map<Object, Object> out = new HashMap<Object, Object>();
                out.put("System_error", "Read timed out Exception");
                return out;
            }
            
            // The cast assumes the reply is a JSON object; nested values come back as maps, lists,
            // strings, Doubles and booleans.
            Map<Object, Object> out = (Map) gson.fromJson(json_response, Object.class);
            return out;
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
            return new HashMap<Object, Object>();
        }
    }
    
    /**
     * Schedules a service by cron expression. scheduleType picks the operation on the shared
     * "QuartzScheduler" service: 1 here, 2 reschedule, 3 delete, 4 run one job and 5 run a group.
     */
    public Map<Object, Object> scheduleAJob(String tenantId,String jobId, String groupId, String serviceName, String cronExpression)
    {
        Map<Object, Object> map = new HashMap();
        map.put("scheduleType", 1);
        map.put("tenantId", tenantId);
        // Keys go as spelled: this method sends jobname, groupname, servicename and
        // cornexpression, while the later methods send jobName and groupName.
        map.put("jobname", jobId);
        map.put("groupname", groupId);
        map.put("servicename", serviceName);
        map.put("misFireInstruction", "CronTrigger_DoNothing");
        map.put("cornexpression", cronExpression);
        
        Map<Object, Object> out = invokeService("QuartzScheduler", map);
        return out;
    }

    /**
     * Sends scheduleType 2 with a new cron expression for an existing job and group; the service
     * name is not sent.
     */
    public Map<Object, Object> reScheduleAJob(String jobId, String groupId, String serviceName, String cronExpression)
    {
        Map<Object, Object> map = new HashMap();
        map.put("scheduleType", 2);
        map.put("jobName", jobId);
        map.put("groupName", groupId);
        map.put("cornexpression", cronExpression);
        
        Map<Object, Object> out = invokeService("QuartzScheduler", map);
        return out;
    }

    /**
     * Sends scheduleType 3 with only the job and group names.
     */
    public Map<Object, Object> deleteAJob(String jobId, String groupId, String serviceName, String cronExpression)
    {
        Map<Object, Object> map = new HashMap();
        map.put("scheduleType", 3);
        map.put("jobName", jobId);
        map.put("groupName", groupId);
        Map<Object, Object> out = invokeService("QuartzScheduler", map);
        return out;
    }

    /**
     * Sends scheduleType 4 with one job id.
     */
    public Map<Object, Object> runJob(String jobId)
    {
        Map<Object, Object> map = new HashMap();
        map.put("scheduleType", 4);
        map.put("jobId", jobId);
        Map<Object, Object> out = invokeService("QuartzScheduler", map);
        return out;
    }

    /**
     * Sends scheduleType 5 with a group name.
     */
    public Map<Object, Object> runGroup(String grpName)
    {
        Map<Object, Object> map = new HashMap();
        map.put("scheduleType", 5);
        map.put("groupName", grpName);
        Map<Object, Object> out = invokeService("QuartzScheduler", map);
        return out;
    }
	
	/**
	 * Map form with one file attached; the file's Base64 and name are written into the caller's
	 * serviceData before serialization, so the caller's map keeps them.
	 */
	public Map<Object, Object> invokeService(String serviceName, Map<Object, Object> serviceData,String filePath, String fileName)
    {
        try
        {
        	 // Same timeout rule as the plain map form: a Long "timeout" entry replaces timeOut
        	 // for this and later calls.
        	 Object timeoutEntry = serviceData.get("timeout");
             
             if(timeoutEntry != null)
             {
                 timeOut = (Long) timeoutEntry;
            }
            // The file is path, then separator, then name. Its Base64 contents go into the
            // caller's map under "fileContent", along with "fileName". A missing file sends
            // nothing, and the result is an empty map.
            File file = new File(filePath + File.separator+fileName);
            System.out.println("fileName ----  "+fileName);
            byte [] bytes = readContentIntoByteArray(file);
            String encodedContent = Base64.encodeBytes(bytes);
            serviceData.put("fileContent",encodedContent);
            serviceData.put("fileName",fileName);
            String json_str = gson.toJson(serviceData);
           
            String json_response = invokeService(serviceName, json_str);
            
            if(json_response.contains("System_error"))
            {
                Map<Object, Object> out = new HashMap<Object, Object>();
                out.put("System_error", "Read timed out Exception");
                return out;
            }
            
            Map<Object, Object> out = (Map) gson.fromJson(json_response, Object.class);
            return out;
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
            return new HashMap<Object, Object>();
        }
    }
	
	/**
	 * Posts JSON to bpmsRestUrl plus serviceName and returns the reply body as a UTF-8 string. A
	 * read timeout returns "System_error"; every other failure is thrown.
	 */
	public String invokeService(String serviceName, String jsonServiceData)
	{
		OutputStream os = null;
		InputStream is = null;
		String out = "";
		try
		{
			// No separator is added: base ".../invokeService/" and "getLatestTp" give
			// ".../invokeService/getLatestTp".
			URL url = new URL(bpmsRestUrl + serviceName);
			HttpURLConnection url_con = (HttpURLConnection) url.openConnection();

			url_con.setReadTimeout( (int)timeOut ); // long running services may take a while to respond
			// setDoOutput has to come before getOutputStream so the POST can carry a body.
			url_con.setDoOutput(true);
			url_con.setRequestMethod("POST");
			url_con.setRequestProperty("Content-Type", "application/json");
			os = url_con.getOutputStream();
			// JSON travels as UTF-8 both ways, whatever the platform's default charset.
			os.write(jsonServiceData.getBytes(StandardCharsets.UTF_8));
			is = url_con.getInputStream();
			// getInputStream waits for the reply, bounded by the read timeout; StreamReader.read
			// gathers the body bytes.
			out = new String(StreamReader.read(is), StandardCharsets.UTF_8);
		}
		catch(SocketTimeoutException ex){
			ex.printStackTrace();
	        return "System_error";
	    }
	    catch (Exception e)
		{
			// An HTTP error status or a refused connection is thrown, not returned as an empty reply.
			throw new IllegalStateException(e);
		}
		finally
		{
			// Streams close on every path, including the early return after a timeout.
			close(is, os);
		}
		return out;
	}

	// ################# CLI INTERFACE ###########################

	private static void printHelp()
	{
		// General help: names the commands and the system property that sets the base URL.
		StringBuilder sb = new StringBuilder();
		sb.append(
				"Usage: java com.peldetia.bpms.client.rest.RestClientApi [jvm_params] <command>")
				.append("\n");
		sb.append("       where jvm_params is -Dbct.bpms.rest.url=http://<ip>:<port>/bpms/rest/CueRest/invokeService/")
				.append("\n");
		sb.append("           the default value is -Dbct.bpms.rest.url=http://localhost:58214/bpms/rest/CueRest/invokeService/")
				.append("\n");
		sb.append("       where command is one of the following:").append("\n");
		sb.append("       deployCmf").append("\n");
		sb.append("       deployService").append("\n");
		sb.append("       authenticate").append("\n");
		sb.append("       getAllServices").append("\n");
		sb.append("       getLatestTp").append("\n");
		sb.append("       deployRule").append("\n");
		sb.append("       isInstanceEnabled").append("\n");
		sb.append("       getMailServerList").append("\n");
		sb.append("       executeService").append("\n");
		sb.append("       createTenant").append("\n");
		sb.append("To know more about each command type the following:")
				.append("\n");
		sb.append("     java com.peldetia.bpms.client.rest.RestClientApi <command> help")
				.append("\n");
		// Help goes through the logger at INFO, like every message of the command line.
		logger.log(Level.INFO, sb.toString());
	}

	/**
	 * Each per-command help printer logs one usage text; printHelp(String[]) picks among them.
	 */
	private static void printDeployCmfHelp()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(
				"Usage: java com.peldetia.bpms.client.rest.RestClientApi deployCmf tenant_id [-u username] filename_or_directory")
				.append("                     tenant_id : The owner tenantid to whom the CMF file belongs")
				.append("                            -u : An option to provide the username. default - ESBADMIN")
				.append("         filename_or_directory : The CMF file or a directory. If directory is given, it searches ")
				.append("                                  all the files recursively by extension .cmf and deployes them all.");
		logger.log(Level.INFO, sb.toString());
	}

	private static void printDeployServiceHelp()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(
				"Usage: java com.peldetia.bpms.client.rest.RestClientApi deployService ")
				.append("            [-u username] [-p projectName] [-at actionType] [-st serviceType] ")
				.append("            [-t tenant_id] [-sn serviceName] serviceFilePath")
				.append(" ")
				.append("       where :")
				.append("               serviceFilePath : The ebPAC service file with full absolute path.")
				.append("                            -t : The owner tenantid to whom this ebPAC service file belongs. default - cuecent_tenant")
				.append("                            -u : An option to provide the username. default - ESBADMIN")
				.append("                            -p : The projectName under which this service file is present.")
				.append("                           -at : Possible values are IDE_DEPLOY. default - IDE_DEPLOY")
				.append("                           -st : Possible values are MULTISTART | auto | wsdriven | timed | eventtrigger | ")
				.append("                                 MessageDriven | FileDriven . default - eventtrigger")
				.append("                           -sn : The name of the ebPAC service. default - the filename without extension is taken");

		logger.log(Level.INFO, sb.toString());
	}

	private static void printAuthenticateHelp()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(
				"Usage: java com.peldetia.bpms.client.rest.RestClientApi authenticate tenant_id username password");
		logger.log(Level.INFO, sb.toString());
	}

	private static void printGetAllServicesHelp()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(
				"Usage: java com.peldetia.bpms.client.rest.RestClientApi getAllServices tenant_id");
		logger.log(Level.INFO, sb.toString());
	}

	private static void printGetLatestTpHelp()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(
				"Usage: java com.peldetia.bpms.client.rest.RestClientApi getLatestTp tenant_id");
		logger.log(Level.INFO, sb.toString());
	}

	private static void printDeployRuleHelp()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(
				"Usage: java com.peldetia.bpms.client.rest.RestClientApi deployRule tenant_id rule_file_path ruleVariables");
		logger.log(Level.INFO, sb.toString());
	}

	private static void printIsInstanceEnabledHelp()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(
				"Usage: java com.peldetia.bpms.client.rest.RestClientApi isInstanceEnabled tenant_id serviceName");
		logger.log(Level.INFO, sb.toString());
	}

	private static void printExecuteServiceHelp()
	{
		StringBuilder sb = new StringBuilder();
		String usage = "executeService exe_tenantId serviceName -o owner_tenantId -args <jsonString> \n          jsonString format = <[\"arg1\" : \"value1\", \"arg2\" : \"value2\" ]>";
		sb.append("Usage: java com.peldetia.bpms.client.rest.RestClientApi " + usage);
		logger.log(Level.INFO, sb.toString());
	}
	
	private static void printGetMailServerListHelp()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Usage: java com.peldetia.bpms.client.rest.RestClientApi getMailServerList tenant_id");
		logger.log(Level.INFO, sb.toString());
	}
	
	private static void printCreateTenantHelp()
	{
		StringBuilder sb = new StringBuilder();
		String usage = "1. Parameters to be passed for creating new schema with new Tenant: <loginId> <tenantName> <owner_tenant_id>  <tenantId>\n 2. Pointing to the existing schema for new Tenant <loginId> <tenantName> <owner_tenant_id> <dbUrl> <dbUserName> <dbPassword>";
		sb.append("Usage: java com.peldetia.bpms.client.rest.RestClientApi createTenant "+usage);
		logger.log(Level.INFO, sb.toString());
	}
	
	private static void printArtifactSyncDesc()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Usage: java com.peldetia.bpms.client.rest.RestClientApi artifactSyncDesc tenant_id");
		logger.log(Level.INFO, sb.toString());
	}
	
	private static void printDeployPropertyService()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Usage: java com.peldetia.bpms.client.rest.RestClientApi deployPropertyService");
		logger.log(Level.INFO, sb.toString());
	}
	
	private static void printGetAllTenants()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Usage: java com.peldetia.bpms.client.rest.RestClientApi getAllTenants");
		logger.log(Level.INFO, sb.toString());
	}

	/**
	 * Picks the help for args[0] when the second argument is "help"; an unknown command gets the
	 * general help.
	 */
	private static void printHelp(String[] args)
	{
		if ("deployCmf".equals(args[0]))
			printDeployCmfHelp();

		else if ("deployService".equals(args[0]))
			printDeployServiceHelp();

		else if ("authenticate".equals(args[0]))
			printAuthenticateHelp();

		else if ("getAllServices".equals(args[0]))
			printGetAllServicesHelp();
		
		else if ("getLatestTp".equals(args[0]))
			printGetLatestTpHelp();
		
		else if ("deployRule".equals(args[0]))
			printDeployRuleHelp();
		
		else if ("isInstanceEnabled".equals(args[0]))
			printIsInstanceEnabledHelp();
		
		else if ("executeService".equals(args[0]))
			printExecuteServiceHelp();
		
		else if("getMailServerList".equals(args[0]))
			printGetMailServerListHelp();
		
		else if("createTenant".equals(args[0]))
			printCreateTenantHelp();
		
		else if("artifactSyncDesc".equals(args[0]))
			printArtifactSyncDesc();
		
		else if("deployPropertyService".equals(args[0]))
			printDeployPropertyService();
		
		else if("getAllTenants".equals(args[0]))
			printGetAllTenants();
		
		else
			printHelp();

	}

	/**
	 * Entry point: no arguments, or "<command> help", print help and exit with 1; otherwise one
	 * client is built on BPMS_REST_URL and the handler for args[0] runs.
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length == 0)
		{
			printHelp();
			System.exit(1);
		}

		// "help" must be the second argument, so "deployCmf help" shows that command's help; a
		// lone "help" is an unknown command and reaches the general help at the end.
		if (args.length >= 2 && "help".equals(args[1]))
		{
			printHelp(args);
			System.exit(1);
		}

		// Command-line runs always use the default ten-minute read timeout.
		RestClientApi rc = new RestClientApi(BPMS_REST_URL);

		if ("deployCmf".equals(args[0]))
			rc.executeDeployCmf(args);

		else if ("deployService".equals(args[0]))
			rc.executeDeployService(args);

		else if ("authenticate".equals(args[0]))
			rc.executeAuthenticate(args);

		else if ("getAllServices".equals(args[0]))
			rc.executeGetAllServices(args);
		
		else if ("getLatestTp".equals(args[0]))
			rc.executeGetLatestTp(args);
		
		else if ("deployRule".equals(args[0]))
			rc.executeDeployRule(args);
		
		else if ("isInstanceEnabled".equals(args[0]))
			rc.executeIsInstanceEnabled(args);
		
		else if ("executeService".equals(args[0]))
			rc.executeExecuteService(args);
		
		else if("getMailServerList".equals(args[0]))
			rc.executeGetMailServerList(args);
		
		else if("createTenant".equals(args[0]))
			rc.executeCreateTenant(args);
		
		else if ("artifactSyncDesc".equals(args[0]))
			rc.executeArtifactSyncDesc(args);
		
		else if ("deployPropertyService".equals(args[0]))
			rc.executeDeployPropertyService(args);
		
		else if("getAllTenants".equals(args[0]))
			rc.executeGetAllTenants(args);
		
		else if("createDataSource".equals(args[0]))
			rc.executeCreateDataSource(args);
		
		else if("updateDataSource".equals(args[0]))
			rc.executeUpdateDataSource(args);
		
		else
		{
			// Unknown commands print the general help and exit with status 1.
			printHelp();
			System.exit(1);
		}
	}
}
