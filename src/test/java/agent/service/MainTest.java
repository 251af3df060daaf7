/*
 * Runs the agent as a separate process in a temporary folder and drives it over HTTP. The first
 * test checks that the health endpoint redirects to the login page until a correct login succeeds,
 * then that stopping the agent writes its final log line. The second test turns on the secure port
 * in networkConfig.xml before start. It then logs in over HTTPS, trusting only the agent's own CA,
 * both before and after a certificate is regenerated.
 */
package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.helpers.CertGenerator;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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
			// With no session cookie the health endpoint answers with a 303 redirect to the login
			// page, not with an error status.
			assertEquals(303, health.statusCode());
			assertTrue(health.headers().firstValue("Location").get().endsWith("/login/"));

			// A failed login redirects back to /login/ and leaves the session unauthenticated, so
			// the next health request is still redirected.
			assertTrue(agent.login("admin", "wrong").endsWith("/login/"));
			assertEquals(303, agent.get("/json/system/health").statusCode());

			assertFalse(agent.login("admin", "admin").endsWith("/login/"));
			health = agent.get("/json/system/health");
			assertEquals(200, health.statusCode());
			assertTrue(health.body().contains("<dbFail>false</dbFail>"), health.body());
		}
		// Checked after the try block, because the stop message is only written once close has
		// shut the agent down.
		assertTrue(Files.readString(dir.resolve("logs/agent0.log")).contains("SimpleClicks Agent has stopped."));
	}

	/**
	 * The secure port enabled in the network settings: the agent serves the login over HTTPS with the certificate
	 * that its own CA signs, and again after a new certificate is generated (the backend restarts with it).
	 */
	@Test
	void securePortServesLoginWithItsCertificate(@TempDir Path dir) throws Exception
	{
		AgentProcess agent = new AgentProcess(dir);
		int port = AgentProcess.freePort();
		Path network = dir.resolve("config/networkConfig.xml");
		// Edited as text before start, so the agent picks up the enabled secure port on its first
		// launch; the free port avoids clashes.
		Files.writeString(network, Files.readString(network).replace("<secureServerPortEnabled>false", "<secureServerPortEnabled>true")
				.replaceAll("<secureServerPort>\\d+", "<secureServerPort>" + port));
		try (AgentProcess a = agent.start())
		{
			KeyStore trust = KeyStore.getInstance("PKCS12");
			// load(null, null) creates an empty store, and only the agent's root CA is added, so
			// the handshake passes only if the served certificate chains to that CA.
			trust.load(null, null);
			trust.setCertificateEntry("agentCA", CertGenerator.loadRootCa(CertGenerator.CA_ALIAS, CertGenerator.CA_PASSWORD.toCharArray(), dir.resolve("certs/agentCA.p12").toString()));
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(trust);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, trustManagers.getTrustManagers(), null);
			String base = "https://127.0.0.1:" + port;
			HttpClient client = HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager()).build();
			HttpRequest login = HttpRequest.newBuilder(URI.create(base + "/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("j_username=admin&j_password=admin")).build();
			assertEquals(base + "/", client.send(login, HttpResponse.BodyHandlers.ofString()).headers().firstValue("Location").get());
			String generated = client.send(HttpRequest.newBuilder(URI.create(base + "/json/system/generateCert")).build(), HttpResponse.BodyHandlers.ofString()).body();
			assertTrue(generated.contains("\"success\":true"), generated);

			// Each secure start logs this marker once, so splitting on it gives three parts after
			// the second start, the restart with the new certificate. The loop waits at most 120 ×
			// 250 ms = 30 s.
			for (int i = 0; i < 120 && Files.readString(agent.log).split("started on secured port").length < 3; i++)
				Thread.sleep(250);
			// A new client has its own cookie store and connections, so this login makes a fresh
			// TLS handshake against the regenerated certificate.
			client = HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager()).build();
			assertEquals(base + "/", client.send(login, HttpResponse.BodyHandlers.ofString()).headers().firstValue("Location").get());
		}
	}
}
