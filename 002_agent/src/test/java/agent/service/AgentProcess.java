package agent.service;

import components.core.configuration.NetworkConfig;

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
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The agent as the README starts it: the install folder 002_agent/dist copied to a folder, agent.service.Main in
 * its own JVM on a free HTTP port, and an HTTP client with its own session.
 */
public class AgentProcess implements AutoCloseable
{
	public final Path dir;
	public final Path log;
	public final String base;
	public final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private Process process;
	/** where the log of the current run starts: a second start() in the same folder appends to the log */
	private int logStart;

	/** Prepares the install folder with the HTTP port in config/networkConfig.xml; other settings may be saved to configPath() before start(). */
	public AgentProcess(Path dir) throws Exception
	{
		this.dir = dir;
		this.log = dir.resolve("logs/agent0.log");
		Path dist = Paths.get("002_agent/dist");
		try (Stream<Path> files = Files.walk(dist))
		{
			for (Path source : (Iterable<Path>) files::iterator)
				if (Files.isRegularFile(source))
					Files.copy(source, Files.createDirectories(dir.resolve(dist.relativize(source)).getParent()).resolve(source.getFileName()));
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		base = "http://127.0.0.1:" + port;
		NetworkConfig network = new NetworkConfig();
		network.setServerPort(port);
		network.save(configPath(), true, false);
	}

	public String configPath() throws Exception
	{
		return Files.createDirectories(dir.resolve("config")).toString();
	}

	/** Starts the agent and waits until it is up; may be called again after close(). */
	public AgentProcess start(String... args) throws Exception
	{
		String[] command = Stream.concat(Stream.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "--add-exports",
				"java.base/sun.security.x509=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), "agent.service.Main"), Stream.of(args))
				.toArray(String[]::new);
		logStart = Files.exists(log) ? Files.readString(log).length() : 0;
		process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		waitForLog("SimpleClicks Agent is \"up and ready!\"", 60);
		return this;
	}

	public void waitForLog(String line, int seconds) throws Exception
	{
		for (int i = 0; i < seconds * 4 && process.isAlive(); i++)
		{
			if (Files.exists(log) && Files.readString(log).substring(logStart).contains(line))
				return;
			Thread.sleep(250);
		}
		throw new AssertionError("agent did not log: " + line + "\n" + (Files.exists(log) ? Files.readString(log) : ""));
	}

	/** Posts the login form; returns where the agent sends the browser next. */
	public String login(String user, String password) throws Exception
	{
		return post("/j_security_check", Map.of("j_username", user, "j_password", password)).headers().firstValue("Location").orElse("");
	}

	public HttpResponse<String> get(String path) throws Exception
	{
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	public HttpResponse<String> post(String path, Map<String, String> form) throws Exception
	{
		String body = form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Stops the agent as a kill does: the JVM's shutdown hook stops the backend. */
	@Override
	public void close() throws Exception
	{
		if (process != null && process.isAlive())
		{
			process.destroy();
			if (!process.waitFor(60, TimeUnit.SECONDS))
				process.destroyForcibly();
		}
	}
}
