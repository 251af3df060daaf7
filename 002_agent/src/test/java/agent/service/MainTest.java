package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.configuration.NetworkConfig;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the agent as the README does (install folder from 002_agent/dist, own JVM) on a free port, logs in and
 * stops it with the JVM's shutdown.
 */
class MainTest
{
	@Test
	void startLogInAndStop(@TempDir Path dir) throws Exception
	{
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
		NetworkConfig network = new NetworkConfig();
		network.setServerPort(port);
		network.save(Files.createDirectories(dir.resolve("config")).toString(), true, false);

		Path log = dir.resolve("logs/agent0.log");
		Process agent = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-exports", "java.base/sun.security.x509=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), "agent.service.Main")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		try
		{
			waitForLog(log, "SimpleClicks Agent is \"up and ready!\"", agent);

			HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			String base = "http://127.0.0.1:" + port;
			HttpResponse<String> health = client.send(HttpRequest.newBuilder(URI.create(base + "/json/system/health")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(303, health.statusCode());
			assertTrue(health.headers().firstValue("Location").get().endsWith("/login/"));

			assertTrue(login(client, base, "wrong").endsWith("/login/"));
			assertEquals(303, client.send(HttpRequest.newBuilder(URI.create(base + "/json/system/health")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());

			assertFalse(login(client, base, "admin").endsWith("/login/"));
			health = client.send(HttpRequest.newBuilder(URI.create(base + "/json/system/health")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, health.statusCode());
			assertTrue(health.body().contains("<dbFail>false</dbFail>"), health.body());
		}
		finally
		{
			agent.destroy();
			assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
		}
		assertTrue(Files.readString(log).contains("SimpleClicks Agent has stopped."));
	}

	private static String login(HttpClient client, String base, String password) throws Exception
	{
		HttpRequest post = HttpRequest.newBuilder(URI.create(base + "/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("j_username=admin&j_password=" + password)).build();
		return client.send(post, HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElse("");
	}

	private static void waitForLog(Path log, String line, Process agent) throws Exception
	{
		for (int i = 0; i < 240 && agent.isAlive(); i++)
		{
			if (Files.exists(log) && Files.readString(log).contains(line))
				return;
			Thread.sleep(250);
		}
		throw new AssertionError("agent did not log: " + line + "\n" + (Files.exists(log) ? Files.readString(log) : ""));
	}
}
