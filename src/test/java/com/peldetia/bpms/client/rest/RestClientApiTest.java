/*
 * Runs RestClientApi end to end against two servers that startServers opens once for the whole
 * class. The first is stubs/BpmsServerStandIn.java, launched as a separate java process on a free
 * port. The second is an in-process HttpServer that records the JSON body of each request. Tests
 * drive the client either in code through the shared api object, or as a command in a child JVM
 * through run, which checks the exit status. Both servers keep their state in memory across all
 * tests in any order, so the tests use separate tenant ids and names; reusing one would turn a
 * Success into a Failure, as a second createTenant shows. Tests that must see the exact JSON the
 * client sends point a client at captureUrl and then read captured.
 */
package com.peldetia.bpms.client.rest;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldetia.bpms.encoder.Base64;
import com.peldetia.bpms.rest.services.RestCall;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The commands and public methods against the BPMS stand-in of stubs/, which is started as the
 * README starts it. The commands run as a user runs them, in a JVM of their own.
 */
public class RestClientApiTest
{
	/**
	 * One folder for the whole class, deleted after the last test. The child JVMs run with it as
	 * their working directory, so a relative argument such as cmfs resolves inside it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The Java runtime that runs the tests, reused for both the server process and the command
	 * runs.
	 */
	private static final String JAVA = System.getProperty("java.home") + "/bin/java";
	private static Process standIn;
	/**
	 * Ends with a slash, which restCallPostsToTheListener strips before handing the base to
	 * RestCall.
	 */
	private static String url;
	private static RestClientApi api;

	// A listener of the tests' own: it keeps the last request to each service and answers captureReply.
	private static HttpServer capture;
	private static String captureUrl;
	/**
	 * Keyed by request path without its leading slash, which is the service name. A later request
	 * to the same service replaces the earlier body. It is a concurrent map because the
	 * HttpServer's own thread writes it while the test thread reads it.
	 */
	private static final Map<String, JsonObject> captured = new ConcurrentHashMap<String, JsonObject>();
	/**
	 * Every request to the capture listener gets this reply. Its status "1" is the value deployTp
	 * is expected to return when aimed at captureUrl.
	 */
	private static final String captureReply = "{\"status\":\"1\",\"a\":\"1\"}";

	@BeforeClass
	public static void startServers() throws Exception
	{
		// Port 0 makes the OS pick a free port. The socket is closed again at once so the server
		// process can bind that number.
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		url = "http://localhost:" + port + "/bpms/rest/CueRest/invokeService/";
		// Class path entry (jar or folder) holding Gson. The server is started from its source
		// file, and compiling it needs Gson for its imports.
		String gson = new File(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		standIn = new ProcessBuilder(JAVA, "-cp", gson, "stubs/BpmsServerStandIn.java", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
		// Tries to connect up to 300 times with 100 ms between tries, about 30 seconds, and stops
		// at the first success. If the port never opens, the loop simply ends and the tests go on.
		for (int i = 0; i < 300; i++)
		{
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port))
			{
				break;
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
		api = new RestClientApi(url, 10000);

		// Bound to loopback on an OS-chosen port, which captureUrl reads back after start.
		capture = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		capture.createContext("/", ex -> {
			// substring(1) turns /deployCustomMessage into the key deployCustomMessage. The body
			// must be a JSON object, since getAsJsonObject is called on it.
			captured.put(ex.getRequestURI().getPath().substring(1),
					JsonParser.parseString(new String(ex.getRequestBody().readAllBytes())).getAsJsonObject());
			// The reply's String length is passed as its byte count; the two match because
			// captureReply is ASCII.
			ex.sendResponseHeaders(200, captureReply.length());
			ex.getResponseBody().write(captureReply.getBytes());
			ex.close();
		});
		capture.start();
		captureUrl = "http://localhost:" + capture.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServers()
	{
		standIn.destroy();
		capture.stop(0);
	}

	/** Runs the program at baseUrl in the temporary folder; returns what it printed. */
	private static String run(String baseUrl, int exitStatus, String... args) throws Exception
	{
		// The help output names -Dbct.bpms.rest.url as the setting for the base URL. The test
		// JVM's class path gives the child RestClientApi and its libraries.
		List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-Dbct.bpms.rest.url=" + baseUrl,
				"-cp", System.getProperty("java.class.path"), RestClientApi.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Working directory is the temporary folder, and stderr is merged into stdout, so run
		// returns everything printed.
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		// Reads to end of stream before waitFor. Otherwise a child whose output filled the pipe
		// could block, and waitFor would never return.
		String out = new String(p.getInputStream().readAllBytes());
		// The printed output is the assertion message, so a wrong exit status shows what the
		// program said.
		assertEquals(out, exitStatus, p.waitFor());
		return out;
	}

	private static String cli(String... args) throws Exception
	{
		return run(url, 0, args);
	}

	/**
	 * Creates any missing parent folders, writes the text in the default charset, and returns the
	 * path inside the temporary folder.
	 */
	private static String file(String path, String content) throws IOException
	{
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes());
		return f.getPath();
	}

	@Test
	public void help() throws Exception
	{
		// With no arguments the program exits with status 1 and lists the commands. The default
		// URL it names uses port 58214, not the port chosen here.
		String out = run(url, 1);
		assertTrue(out, out.contains("where command is one of the following"));
		assertTrue(out, out.contains("default value is -Dbct.bpms.rest.url=http://localhost:58214/bpms/rest/CueRest/invokeService/"));
		assertTrue(run(url, 1, "deployCmf", "help").contains("-u : An option to provide the username. default - ESBADMIN"));
	}

	@Test
	public void createTenantCommandsThenGetAllTenants() throws Exception
	{
		// Four-argument form: name, owner, then id. The repeat of Acme with the same id is refused
		// with Failure.
		assertTrue(cli("createTenant", "ESBADMIN", "Acme", "owner1", "acme").contains("{status=Success}"));
		assertTrue(cli("createTenant", "ESBADMIN", "Beta", "owner1", "jdbc:db", "user", "pass").contains("{status=Success}"));
		assertTrue(cli("createTenant", "ESBADMIN", "Acme", "owner1", "acme").contains("{status=Failure}"));
		String out = cli("getAllTenants", "owner1");
		// Listed as id=name. acme=Acme shows the fourth argument became the id. Beta, created in
		// the JDBC form that has no id argument, is listed under its name.
		assertTrue(out, out.contains("acme=Acme") && out.contains("Beta=Beta"));

		// Both a missing argument and one argument beyond the four-argument form exit with status
		// 10. The listing afterwards confirms that Gamma was not created.
		assertTrue(run(url, 10, "createTenant", "ESBADMIN", "Delta").contains("Parameters are not mached"));
		out = run(url, 10, "createTenant", "ESBADMIN", "Gamma", "owner1", "gamma", "extra");
		assertFalse(out, out.contains("Tenant Successfully Created"));
		assertFalse(cli("getAllTenants", "owner1").contains("Gamma"));
	}

	@Test
	public void createTenantFromCode()
	{
		// The one-argument form returns the status string itself, so a second Main gives Failure.
		assertEquals("Success", api.createTenant("Main"));
		assertEquals("Failure", api.createTenant("Main"));
		assertEquals("Success", api.createTenant("ESBADMIN", "Old", "owner2", "jdbc:db", "u", "p").get("status"));
		Map<Object, Object> vars = new HashMap<Object, Object>();
		vars.put("tenantId", "listed");
		vars.put("tenantName", "Listed");
		vars.put("owner_tenant_id", "owner2");
		assertEquals("Success", api.getCreateTenantList(vars).get("status"));
		// Exactly Old and Listed. This holds only while no other test creates tenants for owner2.
		assertEquals(2, api.getAllTenants("owner2").size());
	}

	@Test
	public void deployServiceThenListItAndSeeItEnabled() throws Exception
	{
		String ebpac = file("svc/Order.ebpac", "<service/>");
		// -t gives the tenant and -st the service type. getAllServices prints name=type, with the
		// name Order taken from Order.ebpac.
		assertTrue(cli("deployService", "-t", "t1", "-st", "timed", ebpac).contains("Successfully deployed the ebPAC service file"));
		assertTrue(cli("getAllServices", "t1").contains("{Order=timed}"));
		assertTrue(cli("isInstanceEnabled", "t1", "Order").contains("Instance is enabled"));
		// Enabled only for a service name deployed for that tenant; Other was never deployed.
		assertTrue(cli("isInstanceEnabled", "t1", "Other").contains("Instance is disabled"));
	}

	@Test
	public void localFileCodesOfDeployServiceAndDeployRule() throws Exception
	{
		String missing = new File(tmp.getRoot(), "missing.ebpac").getPath();
		// The expected codes: 404 for a path that does not exist, 405 for a file with the wrong
		// extension, for both deployService and deployRule.
		assertEquals(404, api.deployService("t1", "u", null, "timed", null, missing, "IDE_DEPLOY"));
		assertEquals(405, api.deployService("t1", "u", null, "timed", null, file("x.txt", "x"), "IDE_DEPLOY"));
		assertEquals(404, api.deployRule("t1", new File(tmp.getRoot(), "r/missing.rule").getPath(), ""));
		assertEquals(405, api.deployRule("t1", file("r/x.txt", "x"), ""));
	}

	@Test
	public void deployCmfDeploysEveryCmfUnderADirectoryAsESBADMIN() throws Exception
	{
		file("cmfs/a.cmf", "<a/>");
		file("cmfs/sub/b.cmf", "<b/>");
		file("cmfs/notes.txt", "x");
		// Given a folder, every .cmf below it is deployed, including those in subfolders, and
		// other files are skipped. The paths print relative to the child's working directory.
		String out = cli("deployCmf", "t2", "cmfs");
		assertTrue(out, out.contains("Successfully deployed the CMF file : cmfs/a.cmf"));
		assertTrue(out, out.contains("Successfully deployed the CMF file : cmfs/sub/b.cmf"));
		assertFalse(out, out.contains("notes"));

		// A tenant without a path prints the deployCmf usage and exits with 1.
		assertTrue(run(url, 1, "deployCmf", "t2").contains("Usage: java com.peldetia.bpms.client.rest.RestClientApi deployCmf"));
		// Run again against the capture listener only to inspect the request. With no -u option,
		// the user sent is ESBADMIN.
		run(captureUrl, 0, "deployCmf", "t2", "cmfs/a.cmf");
		assertEquals("ESBADMIN", captured.get("deployCustomMessage").get("tenantUsername").getAsString());
	}

	@Test
	public void authenticateChecksThePasswordDigest() throws Exception
	{
		// Passes only if stubs/users.properties maps cuecent_tenant/ESBADMIN to esbadmin, since
		// the server checks the digest against that password.
		assertTrue(api.authenticate("cuecent_tenant", "ESBADMIN", digest("esbadmin")));
		assertFalse(api.authenticate("cuecent_tenant", "ESBADMIN", digest("wrong")));
	}

	private static String digest(String pass) throws Exception
	{
		// Builds {SHA} followed by the Base64 of the SHA-1 of the UTF-8 bytes. This matches the
		// form the server builds from its stored password ("SHA" is the JCA alias of SHA-1).
		return "{SHA}" + Base64.encodeBytes(MessageDigest.getInstance("SHA").digest(pass.getBytes("UTF-8")));
	}

	@Test
	public void deployTpSendsOnlyWhatDiffersAndGetLatestTpShowsIt() throws Exception
	{
		String props = file("t3.properties", "a=1\nb=2\n");
		// The first deploy is expected to give 1; the same file deployed again, with nothing
		// changed, is expected to give 2.
		assertEquals(1, api.deployTp("t3", props));
		assertEquals(2, api.deployTp("t3", props));
		String out = cli("getLatestTp", "t3");
		assertTrue(out, out.contains("a=1") && out.contains("b=2"));

		// The capture listener answers every request, including any lookup of current properties,
		// with a=1. The client therefore sends only b=2 in ARGS.
		assertEquals(1, new RestClientApi(captureUrl).deployTp("t3", props));
		assertEquals("{\"b\":\"2\"}", captured.get("DeployTenantProperties").get("ARGS").toString());
	}

	@Test
	public void deployRuleCommand() throws Exception
	{
		String rule = file("rules/billing/discount.rule", "when x then y");
		assertTrue(cli("deployRule", "t4", rule, "x=1").contains("Successfully deployed the rule"));
	}

	@Test
	public void executeServiceCommand() throws Exception
	{
		api.deployService("t5", "u", null, "timed", "Order", file("t5.ebpac", "s"), "IDE_DEPLOY");
		// -args takes a JSON object as the input variables. The server echoes them back, which is
		// why the printout shows inputVariables={x=1}.
		String out = cli("executeService", "t5", "Order", "-args", "{\"x\":\"1\"}");
		assertTrue(out, out.contains("Execution Result of Order = {status=0") && out.contains("inputVariables={x=1}"));
	}

	@Test
	public void getWorkflowStatusOfAnExecutedInstance() throws Exception
	{
		api.deployService("t6", "u", null, "timed", "Flow", file("t6.ebpac", "s"), "IDE_DEPLOY");
		// The instance id returned by executeService is the one getWorkflowStatus looks up; a
		// fresh instance reports the state Received.
		String id = (String) api.executeService(null, "t6", "Flow", new HashMap<Object, Object>()).get("instanceId");
		Map<Object, Object> status = api.getWorkflowStatus("t6", "Flow.xpdl", id);
		assertEquals("Flow", status.get("serviceName"));
		assertEquals("Received", status.get("state"));
	}

	@Test
	public void executeServiceFromCode() throws Exception
	{
		api.deployService("cuecent_tenant", "u", null, "timed", "Doc", file("d.ebpac", "s"), "IDE_DEPLOY");
		// This form takes a folder and an .ebpac file name in that folder instead of a tenant, and
		// returns the reply as a map.
		assertEquals("0", api.executeService(tmp.getRoot().getPath(), "d.ebpac", "Doc").get("status"));
		assertTrue(api.executeService("cuecent_tenant", "cuecent_tenant", "Doc", new JsonObject()).contains("\"status\":\"0\""));
		// The tests run with a default charset other than UTF-8 (pom.xml), and the text still arrives whole.
		JsonObject accented = new JsonObject();
		accented.addProperty("city", "Z\u00fcrich");
		assertTrue(api.executeService("cuecent_tenant", "cuecent_tenant", "Doc", accented).contains("\"city\":\"Z\u00fcrich\""));

		JsonObject attachment = new JsonObject();
		// Because the server echoes inputVariables, the reply shows what the client sent for this
		// attachment. The file holding hello is expected to arrive as fileContent aGVsbG8=.
		attachment.addProperty("fileCompletePath", file("in.txt", "hello"));
		JsonArray attachments = new JsonArray();
		attachments.add(attachment);
		JsonObject inVars = new JsonObject();
		inVars.addProperty("ebpac_variable_name", "doc");
		inVars.add("fileAttachments", attachments);
		String out = api.executeServiceFileAttachment("cuecent_tenant", "cuecent_tenant", "Doc", inVars);
		assertTrue(out, out.contains("\"fileContent\":\"aGVsbG8=\""));
	}

	@Test
	public void mailServersFromCodeAndCommand() throws Exception
	{
		// create is refused for a name that already exists, and update for a name that does not.
		// The successful update changes host and port, which the list shows as host:port.
		assertEquals("Success", api.createOrUpdateMailServer("t7", "smtp1", "mail", 25, "a@b", "a", "p", true, "create"));
		assertEquals("Failure", api.createOrUpdateMailServer("t7", "smtp1", "mail", 25, "a@b", "a", "p", true, "create"));
		assertEquals("Failure", api.createOrUpdateMailServer("t7", "smtp2", "mail", 25, "a@b", "a", "p", true, "update"));
		assertEquals("Success", api.createOrUpdateMailServer("t7", "smtp1", "mail2", 587, "a@b", "a", "p", true, "update"));
		assertEquals("mail2:587", api.getMailServerList("t7").get("smtp1"));
		assertTrue(cli("getMailServerList", "t7").contains("Mail Server List: [smtp1]"));
	}

	@Test
	public void artifactSyncDescCommandAndTypeByExtension() throws Exception
	{
		assertTrue(cli("artifactSyncDesc", "t8", file("flow.xpdl", "<x/>")).contains("ArtifactSyncDesc : [status]"));

		RestClientApi captureApi = new RestClientApi(captureUrl);
		// The type follows the extension. The name drops only the last extension, so
		// Order.v2.ebpac gives Order.v2; for a .rule file the third argument is sent as
		// ruleCategoryName.
		captureApi.artifactSyncDesc("t8", file("Order.v2.ebpac", "s"), null);
		assertEquals("Service", captured.get("ArtifactSyncDesc").get("artifactType").getAsString());
		assertEquals("Order.v2", captured.get("ArtifactSyncDesc").get("artifactName").getAsString());
		captureApi.artifactSyncDesc("t8", file("r.rule", "s"), "billing");
		assertEquals("Rule", captured.get("ArtifactSyncDesc").get("artifactType").getAsString());
		assertEquals("billing", captured.get("ArtifactSyncDesc").get("ruleCategoryName").getAsString());
	}

	@Test
	public void deployPropertyServiceSendsTheFileUnderItsName() throws Exception
	{
		String props = file("app.properties", "x=1\n");
		assertTrue(cli("deployPropertyService", props).contains("Successfully deployed the prop file"));

		new RestClientApi(captureUrl).deployPropertyService(props);
		// Only the file name is sent, not its folder, and the content travels as plain text rather
		// than Base64.
		assertEquals("app.properties", captured.get("deployPropertyService").get("propertyFileName").getAsString());
		assertEquals("x=1\n", captured.get("deployPropertyService").get("propertyFile").getAsString());
	}

	@Test
	public void createAndUpdateDataSourceCommands() throws Exception
	{
		assertTrue(cli("createDataSource", "jdbc/a", "db", "5432", "u", "p", "1", "5", "main").contains("{status=Success}"));
		// A second create with the same JNDI name fails. updateDataSource takes comma-separated
		// key=value pairs and fails for an unknown JNDI name.
		assertTrue(cli("createDataSource", "jdbc/a", "db", "5432", "u", "p", "1", "5", "main").contains("{status=Failure}"));
		assertTrue(cli("updateDataSource", "jdbc/a", "portNo=5433,minPoolSize=2").contains("{status=Success}"));
		assertTrue(cli("updateDataSource", "jdbc/b", "portNo=5433").contains("{status=Failure}"));
	}

	@Test
	public void publishEvent()
	{
		assertEquals("0", api.publishEvent(new HashMap(), new HashMap(), "60000", "orderPlaced", "t9").get("status"));
	}

	@Test
	public void deployCdmThenApproveLabel() throws Exception
	{
		String cdm = file("model.cdm", "<model/>");
		assertEquals("0", api.deployCdm("t10", "u", "p", cdm, "L1", true).get("status"));
		assertEquals("0", api.approveLabel("t10", "u", "L1").get("status"));
		assertEquals("0", api.deployCdmToAllTenants("u", "p", cdm, "L2", true, "").get("status"));
		assertEquals("0", api.approveLabelToAllTenants("u", "L2", "").get("status"));
		// Approving a label that was never deployed gives status 1.
		assertEquals("1", api.approveLabel("t10", "u", "none").get("status"));
	}

	@Test
	public void scheduleRescheduleRunAndDeleteAJob()
	{
		assertEquals("0", api.scheduleAJob("t11", "job1", "grp1", "Order", "0 0 * * * ?").get("status"));
		assertEquals("0", api.reScheduleAJob("job1", "grp1", "Order", "0 30 * * * ?").get("status"));
		assertEquals("0", api.runJob("job1").get("status"));
		assertEquals("0", api.runGroup("grp1").get("status"));
		assertEquals("0", api.deleteAJob("job1", "grp1", null, null).get("status"));
		// After deleteAJob the job is gone, so running it again gives status 1.
		assertEquals("1", api.runJob("job1").get("status"));
	}

	@Test
	public void aReplySlowerThanTheTimeoutGivesSystemError() throws Exception
	{
		// Never accepts a connection: the backlog of 5 lets the OS complete the connection, but
		// nothing is read or answered. The client therefore waits until its timeout of 300 runs
		// out.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			RestClientApi slow = new RestClientApi("http://localhost:" + silent.getLocalPort() + "/", 300);
			// The timeout comes back as a System_error entry in the result map, not as an
			// exception.
			assertEquals("Read timed out Exception", slow.getAllTenants("t").get("System_error"));
		}
	}

	@Test
	public void aFailedCallIsNoReply()
	{
		// The server answers 404 for an unknown service. The Map form gives an empty map, while
		// the String form throws IllegalStateException.
		assertTrue(api.invokeService("noSuchService", new HashMap<Object, Object>()).isEmpty());
		assertThrows(IllegalStateException.class, () -> api.invokeService("noSuchService", "{}"));
	}

	@Test
	public void restCallPostsToTheListener()
	{
		api.createTenant("ESBADMIN", "R\u00e9", "owner3", "jdbc:db", "u", "p");
		HashMap<Object, Object> data = new HashMap<Object, Object>();
		data.put("tenantId", "owner3");
		// The base handed to RestCall is url without its final slash.
		String base = url.substring(0, url.length() - 1);
		assertEquals("R\u00e9", new RestCall().invokeService(base, "getAllTenants", data, 5000).get("R\u00e9"));
		// A service the server does not know gives null from RestCall.
		assertNull(new RestCall().invokeService(base, "noSuchListener", data, 5000));
	}
}
