/*
 * Runs the agent on an empty folder, reads and saves settings through the JSON endpoints,
 * downloads an export, then restarts on the same folder to check that the saved values persisted
 * and that the log shows no SEVERE entry. The json helper fails on any status other than 200 and
 * parses the reply body.
 */
package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The REST backend as the GUI uses it on a new install: settings read and saved, lists, an export, a restart. */
class RestApiTest
{
	private static final ObjectMapper JSON = new ObjectMapper();

	@Test
	void settingsListsAndExport(@TempDir Path dir) throws Exception
	{
		try (AgentProcess agent = new AgentProcess(dir).start())
		{
			agent.login("admin", "admin");
			assertTrue(json(agent, "/json/system/syncConfig").get("data").get(0).has("syncServerURL"));
			// The login settings come back with a null userPassword, so the password is not
			// returned to the GUI.
			assertTrue(json(agent, "/json/backend/login").get("data").get(0).get("userPassword").isNull());
			JsonNode types = json(agent, "/json/master/enums/contactTypes").get("data");
			assertEquals(1, types.get(0).get("value").asInt());

			// settings as the GUI saves them: the read settings changed and put back
			ObjectNode smtp = (ObjectNode) json(agent, "/json/system/smtpConfig").get("data").get(0);
			smtp.put("smtpServer", "127.0.0.2").put("smtpPasswd", "secret");
			agent.save("/json/system/smtpConfig", smtp.toString());
			// A new threshold must come back with a thresholdId assigned.
			JsonNode added = agent.save("/json/system/tonerThresholds", "{\"thresholdType\":1,\"opcThreshold\":25}");
			assertFalse(added.get("data").get(0).get("thresholdId").isNull());

			// an export and its download
			String file = json(agent, "/json/devices/exportDeviceList?format=csv").get("fileName").asText();
			String csv = agent.get("/json/system/getFile?fileName=" + URLEncoder.encode(file, StandardCharsets.UTF_8)).body();
			assertTrue(csv.startsWith("Name;IP address"), csv);
			assertFalse(json(agent, "/json/system/rootCert").get("success").asBoolean());

			// The log is deleted after close and before the restart, so the SEVERE check at the
			// end only sees the second run.
			agent.close();
			Files.delete(agent.log);
			agent.start().login("admin", "admin");
			smtp = (ObjectNode) json(agent, "/json/system/smtpConfig").get("data").get(0);
			assertEquals("127.0.0.2", smtp.get("smtpServer").asText());
			// The saved SMTP password is returned masked, not as the value that was saved.
			assertEquals("############", smtp.get("smtpPasswd").asText());
			assertTrue(json(agent, "/json/system/tonerThresholds").toString().contains("\"opcThreshold\":25"));
			assertFalse(Files.readString(agent.log).contains("SEVERE"), Files.readString(agent.log));
		}
	}

	/**
	 * Checks the status before parsing, so a redirect or error reply fails with its path and body
	 * rather than as a JSON parse error.
	 */
	private static JsonNode json(AgentProcess agent, String path) throws Exception
	{
		HttpResponse<String> response = agent.get(path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return JSON.readTree(response.body());
	}
}
