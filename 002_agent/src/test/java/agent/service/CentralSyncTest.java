package agent.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import components.core.configuration.SyncConfig;
import components.core.configuration.UpdateConfig;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent against the central server stand-in (stubs/central): upload sync, update check, refused key check; the thin
 * agent installer from its installer vendor's download server.
 */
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
			waitFor(out, "Central server stand-in");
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
			waitFor(out, "POST /sync/pushSync");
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

	private static void waitFor(Path out, String line) throws Exception
	{
		for (int i = 0; i < 120 && !(Files.exists(out) && Files.readString(out).contains(line)); i++)
			Thread.sleep(250);
	}

	@Test
	void thinAgentSetupFromVendor(@TempDir Path dir) throws Exception
	{
		Path data = dir.resolve("central"), out = dir.resolve("central.txt"), vendor = Files.createDirectories(data.resolve("installer-vendor"));
		byte[] setup = "thin agent setup".getBytes(StandardCharsets.UTF_8);
		Files.write(vendor.resolve("SimpleClicks_ThinAgent_64Bit.exe"), setup);
		Files.writeString(vendor.resolve("SimpleClicks_ThinAgent_64Bit.nfo"), "product.buildno=1042\nproduct.releasedate=01.03.2024\n"
				+ "product.package=SimpleClicks_ThinAgent_64Bit\nproduct.filesize=" + setup.length + "\n");
		Files.writeString(dir.resolve("hosts"), "127.0.0.26 download.installer-vendor.example\n");
		Process central = AgentProcess.startCentral(AgentProcess.freePort(), data, out, "127.0.0.26");
		try (AgentProcess agent = new AgentProcess(dir.resolve("agent")))
		{
			waitFor(out, "Installer vendor stand-in");
			agent.jvmOptions.addAll(List.of("-Djdk.net.hosts.file=" + dir.resolve("hosts"), "-Djavax.net.ssl.trustStore=" + data.resolve("installer-vendor-trust.jks")));
			agent.start().login("admin", "admin");
			ObjectNode client = (ObjectNode) new ObjectMapper().readTree(agent.get("/json/master/contacts/client").body()).at("/data/0");
			agent.save("/json/master/contacts/client", client.put("contactNo", "D26").toString());

			// the installer: 7zsd.sfx, config.txt and the 7z archive of the setup and the thin config set
			String file = agent.json("/json/system/thinAgentSetup").get("fileName").asText();
			byte[] installer = agent.client.send(HttpRequest.newBuilder(URI.create(agent.base + "/json/system/getFile?fileName="
					+ URLEncoder.encode(file, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
			int head = (int) (Files.size(agent.dir.resolve("installer/7zsd.sfx")) + Files.size(agent.dir.resolve("installer/config.txt")));
			Map<String, byte[]> entries = new HashMap<>();
			try (SevenZFile archive = SevenZFile.builder().setByteArray(Arrays.copyOfRange(installer, head, installer.length)).get())
			{
				for (SevenZArchiveEntry e; (e = archive.getNextEntry()) != null;)
					entries.put(e.getName(), archive.getInputStream(e).readAllBytes());
			}
			assertArrayEquals(setup, entries.get("SimpleClicks_ThinAgent_64Bit.exe"));
			String amq = "";
			try (ZipInputStream set = new ZipInputStream(new ByteArrayInputStream(entries.get("configset.scp"))))
			{
				for (ZipEntry e; (e = set.getNextEntry()) != null;)
					amq += e.getName().equals("amqSyncConfig.xml") ? new String(set.readAllBytes(), StandardCharsets.UTF_8) : "";
			}
			assertTrue(amq.contains("<dealerNo>D26</dealerNo>"), amq);
		}
		finally
		{
			central.destroy();
		}
	}
}
