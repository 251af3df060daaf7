package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.configuration.NetworkConfig;
import components.core.configuration.SmtpConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SnmpSetting;
import components.core.snmp.PrinterSimulator;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The agent as the README starts it: the install folder dist copied to a folder, agent.service.Main in
 * its own JVM on a free HTTP port, and an HTTP client with its own session.
 */
public class AgentProcess implements AutoCloseable
{
	/**
	 * One mapper for every answer read here; it keeps no state between reads.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	public final Path dir;
	public final Path log;
	public final String base;
	/**
	 * The cookie manager keeps the session cookie set by login(), so later calls run as the
	 * logged-in user. Each AgentProcess has its own session.
	 */
	public final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	/** options of the agent's JVM (system properties), added before start() */
	public final List<String> jvmOptions = new ArrayList<>();
	private Process process;
	/** where the log of the current run starts: a second start() in the same folder appends to the log */
	private int logStart;

	/** Prepares the install folder with the HTTP port in config/networkConfig.xml; other settings may be saved to configPath() before start(). */
	public AgentProcess(Path dir) throws Exception
	{
		this.dir = dir;
		// The agent runs with dir as its working directory (see start()), so its log ends up under
		// dir.
		this.log = dir.resolve("logs/agent0.log");
		Path dist = Paths.get("dist");
		// Every regular file of dist is copied with its relative path, and folders are created as
		// needed. Files.copy has no REPLACE_EXISTING here, so dir must not already hold these
		// files.
		try (Stream<Path> files = Files.walk(dist))
		{
			for (Path source : (Iterable<Path>) files::iterator)
				if (Files.isRegularFile(source))
					Files.copy(source, Files.createDirectories(dir.resolve(dist.relativize(source)).getParent()).resolve(source.getFileName()));
		}
		// Port 0 lets the system choose an unused port. The socket is closed again before the
		// agent binds that port.
		int port = freePort();
		base = "http://127.0.0.1:" + port;
		NetworkConfig network = new NetworkConfig();
		network.setServerPort(port);
		network.save(configPath(), true, false);
	}

	/**
	 * Creates config/ on every call, so it can be used before the first save. The save methods
	 * take the folder as a String.
	 */
	public String configPath() throws Exception
	{
		return Files.createDirectories(dir.resolve("config")).toString();
	}

	public static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/** Saves SNMP settings that read the printer stand-ins with the community (port 1161, no retries); returns them. */
	public SnmpSetting saveSnmpSetting(String community) throws Exception
	{
		SnmpConfig snmp = new SnmpConfig();
		// Only the first of the default SNMP settings is changed.
		SnmpSetting setting = snmp.snmpSettings.get(0);
		setting.community = setting.writeCommunity = community;
		setting.snmpPort = 1161;
		// With no retries, a printer that has gone silent fails at its first timeout.
		setting.snmpRetries = 0;
		snmp.save(configPath(), true, false);
		return setting;
	}

	/** Saves the SMTP settings: the mail server on 127.0.0.1:port, sender agent@example.com, the mail queue run at start. */
	public void saveSmtp(int port) throws Exception
	{
		SmtpConfig smtp = new SmtpConfig();
		smtp.setSmtpServer("127.0.0.1");
		smtp.setSmtpPort(port);
		smtp.setSenderAddress("agent@example.com");
		// With runAtStart, the mail queue is sent at start instead of waiting for its first
		// interval.
		smtp.getMailQueueIntervalConfig().runAtStart = true;
		smtp.save(configPath(), true, false);
	}

	/** Starts the central server stand-in (stubs/central) on the port, storing into data, its output in out; more: its further arguments. */
	public static Process startCentral(int port, Path data, Path out, String... more) throws Exception
	{
		// Runs the single-file source program with the JVM that runs the tests. The extra
		// arguments follow the port and the data folder.
		return new ProcessBuilder(Stream.concat(Stream.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/central/CentralServer.java", String.valueOf(port), data.toString()), Stream.of(more)).toArray(String[]::new))
				.redirectErrorStream(true).redirectOutput(out.toFile()).start();
	}

	/** Starts the local agent stand-in (stubs/localagent) on port 8095 of the address, answering from data, its output in out; waits until it is up. */
	public static Process startLocalAgent(String address, Path data, Path out) throws Exception
	{
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/localagent/LocalAgent.java",
				address, data.toString()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		waitFor(out, "Local agent stand-in");
		return process;
	}

	/** Waits up to 30 seconds until the output file holds the line. */
	public static void waitFor(Path out, String line) throws Exception
	{
		// 120 polls of 250 ms make 30 s. On timeout it returns without an error.
		for (int i = 0; i < 120 && !(Files.exists(out) && Files.readString(out).contains(line)); i++)
			Thread.sleep(250);
	}

	/** Starts the agent and waits until it is up; may be called again after close(). */
	public AgentProcess start(String... args) throws Exception
	{
		// Order matters: JVM options (--add-exports, then jvmOptions) must come before the main
		// class, or Java would pass them to Main as program arguments.
		String[] command = Stream.of(Stream.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "--add-exports",
				"java.base/sun.security.x509=ALL-UNNAMED"), jvmOptions.stream(), Stream.of("-cp", System.getProperty("java.class.path"), "agent.service.Main"),
				Stream.of(args)).flatMap(s -> s).toArray(String[]::new);
		// Marks where this run's log starts. After a restart in the same folder the log already
		// holds the previous "up and ready", and that must not match.
		logStart = Files.exists(log) ? Files.readString(log).length() : 0;
		// out.txt is overwritten by each start. Only the log file in dir keeps earlier runs.
		process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		waitForLog("SimpleClicks Agent is \"up and ready!\"", 60);
		return this;
	}

	public void waitForLog(String line, int seconds) throws Exception
	{
		// The loop makes seconds × 4 polls of 250 ms, e.g. 60 → 240 polls. It stops early if the
		// agent's process ends, and then throws.
		for (int i = 0; i < seconds * 4 && process.isAlive(); i++)
		{
			if (Files.exists(log) && Files.readString(log).substring(logStart).contains(line))
				return;
			Thread.sleep(250);
		}
		// The message holds the whole log, earlier runs included.
		throw new AssertionError("agent did not log: " + line + "\n" + (Files.exists(log) ? Files.readString(log) : ""));
	}

	/** Posts the login form; returns where the agent sends the browser next. */
	public String login(String user, String password) throws Exception
	{
		// HttpClient does not follow redirects by default, so the Location header of the login
		// answer is read directly. It returns "" when there is none.
		return post("/j_security_check", Map.of("j_username", user, "j_password", password)).headers().firstValue("Location").orElse("");
	}

	public HttpResponse<String> get(String path) throws Exception
	{
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	public HttpResponse<String> post(String path, Map<String, String> form) throws Exception
	{
		// Only the values are URL-encoded, so the keys must already be form-safe.
		String body = form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** GETs a JSON answer that must report success. */
	public JsonNode json(String path) throws Exception
	{
		return success(path, get(path).body());
	}

	/** PUTs a JSON body; the answer must report success. */
	public JsonNode put(String path, String body) throws Exception
	{
		return success(path, client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	/** Saves one record as the GUI does: PUT {"data":[record]}. */
	public JsonNode save(String path, String record) throws Exception
	{
		return put(path, "{\"data\":[" + record + "]}");
	}

	private static JsonNode success(String path, String body) throws Exception
	{
		// This is a plain text search: the answer must contain "success":true with no whitespace
		// around the colon.
		assertTrue(body.contains("\"success\":true"), path + ": " + body);
		return JSON.readTree(body);
	}

	/** Adds the printer at the address as the GUI does; the agent must read it. */
	public void addDevice(String ip) throws Exception
	{
		// Only the first result row is checked.
		JsonNode added = JSON.readTree(post("/json/devices/addDevice", Map.of("deviceIp", ip)).body());
		assertEquals(0, added.path("data").path(0).path("resultCode").asInt(), added.toString());
	}

	/** Stops the agent as a kill does: the JVM's shutdown hook stops the backend. */
	@Override
	public void close() throws Exception
	{
		// Does nothing if the agent was never started or has already ended. destroy() sends a
		// normal termination so shutdown hooks run; the forced kill after 60 s skips them.
		if (process != null && process.isAlive())
		{
			process.destroy();
			if (!process.waitFor(60, TimeUnit.SECONDS))
				process.destroyForcibly();
		}
	}

	/** snmpsimd serving the printer stand-ins on the hosts while the tests of a class run ({@code @RegisterExtension}). */
	public static class Printers implements BeforeAllCallback, AfterAllCallback
	{
		private final String[] hosts;
		public Process process;

		public Printers(String... hosts)
		{
			this.hosts = hosts;
		}

		@Override
		public void beforeAll(ExtensionContext context) throws Exception
		{
			process = PrinterSimulator.start(hosts);
		}

		@Override
		public void afterAll(ExtensionContext context)
		{
			// Tests may stop the process early. Destroying a process that has already ended has no
			// effect.
			if (process != null)
				process.destroy();
		}
	}
}
