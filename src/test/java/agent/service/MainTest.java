/*
 * Starts the agent on a temporary folder and checks that /json/system/health redirects with 303 to
 * the login page until a correct login, then answers 200 with no database failure, and that the
 * log records the stop.
 */
package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest
{
	@Test
	void startLogInAndStop(@TempDir Path dir) throws Exception
	{
		try (AgentProcess agent = new AgentProcess(dir).start())
		{
			HttpResponse<String> health = agent.get("/json/system/health");
			assertEquals(303, health.statusCode());
			assertTrue(health.headers().firstValue("Location").get().endsWith("/login/"));

			assertTrue(agent.login("admin", "wrong").endsWith("/login/"));
			assertEquals(303, agent.get("/json/system/health").statusCode());

			assertFalse(agent.login("admin", "admin").endsWith("/login/"));
			health = agent.get("/json/system/health");
			assertEquals(200, health.statusCode());
			assertTrue(health.body().contains("<dbFail>false</dbFail>"), health.body());
		}
		// The try block has closed the agent by this point, so the stop message must already be in
		// the log.
		assertTrue(Files.readString(dir.resolve("logs/agent0.log")).contains("SimpleClicks Agent has stopped."));
	}
}
