package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import components.core.configuration.SyncConfig;
import components.core.configuration.UpdateConfig;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent against the central server stand-in (stubs/central): upload sync, update check, refused key check. */
class CentralSyncTest
{
	@Test
	void syncUploadsAndKeyCheckIsRefused(@TempDir Path dir) throws Exception
	{
		int port = AgentProcess.freePort();
		Path data = dir.resolve("central"), out = dir.resolve("central.txt");
		Process central = AgentProcess.startCentral(port, data, out);
		try (AgentProcess agent = new AgentProcess(dir.resolve("agent")))
		{
			AgentProcess.waitFor(out, "Central server stand-in");
			UpdateConfig update = new UpdateConfig();
			update.setAgentUpdateUrl("http://127.0.0.1:" + port + "/update/agent");
			update.setJREUpdateUrl("http://127.0.0.1:" + port + "/update/jre");
			update.setKeyUpdateUrl("http://127.0.0.1:" + port + "/update/keys");
			update.save(agent.configPath(), true, false);
			String sync = "{\"syncEnabled\":true,\"syncMode\":2,\"syncServerURL\":\"127.0.0.1\",\"syncServerPort\":" + port + ",\"disableEncrypt\":true}";
			new ObjectMapper().readValue(sync, SyncConfig.class).save(agent.configPath(), true, false);
			agent.start();
			agent.login("admin", "admin");

			// the sync the device tracking triggers at start (SyncTransportThread), then one through the GUI's call
			AgentProcess.waitFor(out, "POST /sync/pushSync");
			agent.json("/json/system/syncAgentData?force=true&syncConfig=" + URLEncoder.encode(sync, StandardCharsets.UTF_8));
			try (Stream<Path> files = Files.walk(data))
			{
				List<Path> archives = files.filter(f -> f.getFileName().toString().matches("agentdata.*\\.scd")).collect(Collectors.toList());
				assertEquals(2, archives.size());
				// the agent's data: the archive's XML names the agent that sent it (the folder the stand-in stored it in)
				String agentId = archives.get(0).getParent().getParent().getFileName().toString();
				try (ZipFile zip = new ZipFile(archives.get(0).toFile()))
				{
					ZipEntry xml = zip.getEntry(archives.get(0).getFileName().toString().replace(".scd", ".xml"));
					assertTrue(new String(zip.getInputStream(xml).readAllBytes(), StandardCharsets.UTF_8).contains("<agentId>" + agentId + "</agentId>"));
				}
			}

			String result = agent.get("/json/system/checkForAgentUpdate").body();
			assertTrue(result.contains("\"updateAvailable\":false") && result.contains("\"success\":true"), result);

			// the key check at start was refused: the licences, the demo licence too, are locked
			String info = agent.get("/json/system/agentInfo").body();
			assertTrue(info.contains("\"licenseValid\":false"), info);
		}
		finally
		{
			central.destroy();
		}
		assertTrue(Files.readString(out).matches("(?s).*POST /update/keys/getKeyState for \\S+: 9000.*"), Files.readString(out));
	}
}
