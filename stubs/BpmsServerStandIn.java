/*
 * A plain stand-in for the BPMS server, a host program that can't be had here. It is no rebuild of
 * the server: it keeps in memory what the client sends and answers from what it holds, so that the
 * client's commands run. Start it from the project root, after mvn package:
 *
 *     java -cp target/bpms-rest-client.jar stubs/BpmsServerStandIn.java [port]
 *
 * It listens on localhost (port 58214 by default) for POST /bpms/rest/CueRest/invokeService/<service>.
 * authenticate checks stubs/users.properties (tenant_id/username=password).
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class BpmsServerStandIn
{
	private static final String PATH = "/bpms/rest/CueRest/invokeService/";

	// What the server holds: one JSON object for each kind of thing and owner, name -> value.
	private final Map<String, JsonObject> store = new HashMap<String, JsonObject>();
	private final Properties users = new Properties();
	private int instances = 0;

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 58214;
		BpmsServerStandIn standIn = new BpmsServerStandIn();
		try (FileInputStream fis = new FileInputStream("stubs/users.properties"))
		{
			standIn.users.load(fis);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, standIn::handle);
		server.start();
		System.out.println("BPMS stand-in listening on http://localhost:" + port + PATH);
	}

	private JsonObject held(String kind, String owner)
	{
		return store.computeIfAbsent(kind + "|" + owner, k -> new JsonObject());
	}

	private static JsonObject status(String status)
	{
		JsonObject out = new JsonObject();
		out.addProperty("status", status);
		return out;
	}

	private static String str(JsonObject in, String name)
	{
		JsonElement e = in.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private void handle(HttpExchange ex) throws java.io.IOException
	{
		String service = ex.getRequestURI().getPath().substring(PATH.length());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JsonObject out;
		try
		{
			out = answer(service, JsonParser.parseString(body).getAsJsonObject());
		}
		catch (Exception e)
		{
			out = status("Failure");
			out.addProperty("message", String.valueOf(e));
		}
		if (out == null)
		{
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(bytes);
		}
	}

	private JsonObject answer(String service, JsonObject in) throws Exception
	{
		String tenantId = str(in, "tenantId");
		switch (service)
		{
		case "createTenant":
		{
			JsonObject tenants = held("tenant", "");
			String id = in.has("tenantId") ? tenantId : str(in, "tenantName");
			if (tenants.has(id))
				return status("Failure");
			JsonObject tenant = new JsonObject();
			tenant.add("tenantName", in.get("tenantName"));
			tenant.add("owner_tenant_id", in.get("owner_tenant_id"));
			tenants.add(id, tenant);
			return status("Success");
		}
		case "getAllTenants":
		{
			JsonObject out = new JsonObject();
			for (Map.Entry<String, JsonElement> t : held("tenant", "").entrySet())
				if (tenantId.equals(str(t.getValue().getAsJsonObject(), "owner_tenant_id")))
					out.add(t.getKey(), t.getValue().getAsJsonObject().get("tenantName"));
			return out;
		}
		case "deployService":
			held("service", tenantId).add(str(in, "serviceName"), in.get("serviceType"));
			return status("1");
		case "getAllServices":
			return held("service", tenantId);
		case "isInstanceEnabled":
			return status(String.valueOf(held("service", tenantId).has(str(in, "serviceName"))));
		case "executeService":
		{
			String exeTenant = str(in, "exe_tenantId");
			String serviceName = str(in, "serviceName");
			if (!held("service", exeTenant).has(serviceName))
			{
				JsonObject out = status("1");
				out.addProperty("message", "Service " + serviceName + " is not deployed for " + exeTenant);
				return out;
			}
			String instanceId = String.valueOf(++instances);
			JsonObject instance = new JsonObject();
			instance.addProperty("serviceName", serviceName);
			instance.addProperty("state", "Received");
			held("instance", exeTenant).add(instanceId, instance);
			JsonObject out = status("0");
			out.addProperty("instanceId", instanceId);
			out.add("inputVariables", in.get("inputVariables"));
			return out;
		}
		case "getWorkflowStatus":
		{
			JsonElement instance = held("instance", tenantId).get(str(in, "instanceId"));
			if (instance == null)
				return status("Unknown instance");
			JsonObject out = instance.deepCopy().getAsJsonObject();
			out.addProperty("status", "0");
			return out;
		}
		case "deployCustomMessage":
			held("cmf", tenantId).add(str(in, "filename"), in.get("cmfdata"));
			return status("0");
		case "deployCombinedRule":
			held("rule", tenantId + "/" + str(in, "ruleCategoryName")).add(str(in, "ruleName"), in.get("attachedFile"));
			return status("0");
		case "ArtifactSyncDesc":
			held(str(in, "artifactType"), tenantId).add(str(in, "artifactName"), in.get("artifactData"));
			return status("0");
		case "deployPropertyService":
			held("propertyFile", "").add(str(in, "propertyFileName"), in.get("propertyFile"));
			return status("1");
		case "getLatestTp":
			return held("tp", tenantId);
		case "DeployTenantProperties":
		{
			JsonObject properties = held("tp", tenantId);
			for (Map.Entry<String, JsonElement> e : in.getAsJsonObject("ARGS").entrySet())
				properties.add(e.getKey(), e.getValue());
			return status("1");
		}
		case "authenticate":
		{
			String password = users.getProperty(tenantId + "/" + str(in, "userName"));
			if (password == null)
				return status("1");
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8));
			String expected = "{SHA}" + Base64.getEncoder().encodeToString(digest);
			return status(expected.equals(str(in, "password")) ? "0" : "1");
		}
		case "CreateMailServer":
		{
			JsonObject servers = held("mail", tenantId);
			String name = str(in, "mailServerName");
			if (servers.has(name) != "update".equals(str(in, "mode")))
				return status("Failure");
			servers.addProperty(name, str(in, "smtpHostName") + ":" + str(in, "smtpPortNo"));
			return status("Success");
		}
		case "getMailServerList":
			return held("mail", tenantId);
		case "createDataSource":
		case "updateDataSource":
		{
			JsonObject dataSources = held("dataSource", "");
			String jndiName = str(in, "jndiName");
			boolean create = service.equals("createDataSource");
			if (dataSources.has(jndiName) == create)
				return status("Failure");
			JsonObject values = create ? in : in.getAsJsonObject("paramValues");
			if (create)
				dataSources.add(jndiName, new JsonObject());
			for (Map.Entry<String, JsonElement> e : values.entrySet())
				dataSources.getAsJsonObject(jndiName).add(e.getKey(), e.getValue());
			return status("Success");
		}
		case "publishEventService":
			held("event", "").add(str(in, "eventProcessorId"), in);
			return status("0");
		case "deployCDM":
			held("label", "").addProperty(str(in, "labelName"), !"true".equals(str(in, "labelAppprovalRequired")));
			return status("0");
		case "approveLabel":
		{
			JsonObject labels = held("label", "");
			if (!labels.has(str(in, "labelName")))
				return status("1");
			labels.addProperty(str(in, "labelName"), true);
			return status("0");
		}
		case "QuartzScheduler":
			return schedule(in.get("scheduleType").getAsInt(), in, held("job", ""));
		default:
			return null;
		}
	}

	// 1 adds a job, 2 changes its cron, 3 deletes it, 4 runs one, 5 runs a group.
	private static JsonObject schedule(int type, JsonObject in, JsonObject jobs)
	{
		if (type == 1)
		{
			JsonObject job = new JsonObject();
			job.add("groupName", in.get("groupname"));
			job.add("serviceName", in.get("servicename"));
			job.add("cron", in.get("cornexpression"));
			jobs.add(str(in, "jobname"), job);
			return status("0");
		}
		if (type == 5)
		{
			for (Map.Entry<String, JsonElement> e : jobs.entrySet())
				if (str(e.getValue().getAsJsonObject(), "groupName").equals(str(in, "groupName")))
					return status("0");
			return status("1");
		}
		String jobName = str(in, type == 4 ? "jobId" : "jobName");
		if (!jobs.has(jobName))
			return status("1");
		if (type == 2)
			jobs.getAsJsonObject(jobName).add("cron", in.get("cornexpression"));
		if (type == 3)
			jobs.remove(jobName);
		return status("0");
	}
}
