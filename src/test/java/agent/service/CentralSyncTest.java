package agent.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import components.agent.sync.AgentSyncData;
import components.core.configuration.SnmpSetting;
import components.core.configuration.SyncConfig;
import components.core.configuration.UpdateConfig;
import components.core.interfaces.CommandEnum;
import components.core.snmp.SnmpCore;
import components.core.sync.RemoteCommand;
import components.core.sync.RemoteCommandList;
import components.snmp.SnmpRequest;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.smi.Counter32;

/**
 * The agent against the central server stand-in (stubs/central): upload sync, update check, refused key check; a
 * download in pull mode whose UpdateDevice command re-reads the mono printer stand-in (snmpsimd on 127.0.0.137:1161)
 * after its counter was raised, and the incremental upload that follows with the new reading; the thin agent
 * installer from the stand-in of its installer vendor's download server (127.0.0.26:443).
 */
class CentralSyncTest
{
	private static final String HOST = "127.0.0.137";
	@RegisterExtension
	static final AgentProcess.Printers printers = new AgentProcess.Printers(HOST);
	@TempDir
	Path dir;
	private int port;
	private Path data, out;
	private Process central;

	@BeforeEach
	void startCentral() throws Exception
	{
		port = AgentProcess.freePort();
		data = dir.resolve("central");
		out = dir.resolve("central.txt");
		// The extra argument is the address the installer download server listens on; waitFor
		// returns after 30 seconds even if the line never appears, without failing.
		central = AgentProcess.startCentral(port, data, out, "127.0.0.26");
		AgentProcess.waitFor(out, "Installer vendor stand-in");
	}

	@AfterEach
	void stopCentral()
	{
		// Destroyed without waiting for the process to end.
		central.destroy();
	}

	@Test
	void syncUploadsAndKeyCheckIsRefused() throws Exception
	{
		try (AgentProcess agent = new AgentProcess(dir.resolve("agent")))
		{
			UpdateConfig update = new UpdateConfig();
			update.setAgentUpdateUrl("http://127.0.0.1:" + port + "/update/agent");
			update.setJREUpdateUrl("http://127.0.0.1:" + port + "/update/jre");
			update.setKeyUpdateUrl("http://127.0.0.1:" + port + "/update/keys");
			update.save(agent.configPath(), true, false);
			// This one JSON string is both saved as the config file and later passed, URL-encoded,
			// to syncAgentData.
			String sync = "{\"syncEnabled\":true,\"syncMode\":2,\"syncServerURL\":\"127.0.0.1\",\"syncServerPort\":" + port + ",\"disableEncrypt\":true}";
			new ObjectMapper().readValue(sync, SyncConfig.class).save(agent.configPath(), true, false);
			agent.start();
			agent.login("admin", "admin");

			// the sync the device tracking triggers at start (SyncTransportThread), then one through the GUI's call
			AgentProcess.waitFor(out, "POST /sync/pushSync");
			// The waitFor above does not fail on a timeout, so it is the archive count below that
			// proves both the start-up sync and this forced one arrived.
			agent.json("/json/system/syncAgentData?force=true&syncConfig=" + URLEncoder.encode(sync, StandardCharsets.UTF_8));
			try (Stream<Path> files = Files.walk(data))
			{
				List<Path> archives = files.filter(f -> f.getFileName().toString().matches("agentdata.*\\.scd")).collect(Collectors.toList());
				// Archives sit two folders below the agent's folder in the central data, so the
				// grandparent's name of the first one is taken as the agent id.
				assertEquals(2, archives.size());
				// the agent's data: the archive's XML names the agent that sent it (the folder the stand-in stored it in)
				String agentId = archives.get(0).getParent().getParent().getFileName().toString();
				try (ZipFile zip = new ZipFile(archives.get(0).toFile()))
				{
					// The XML entry has the archive's name with .scd replaced by .xml.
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
		// Checked after close(); (?s) lets .* span lines, so the getKeyState request with its
		// answer code may be anywhere in the central output.
		assertTrue(Files.readString(out).matches("(?s).*POST /update/keys/getKeyState for \\S+: 9000.*"), Files.readString(out));
	}

	@Test
	void pullDownloadRereadsAndIncrementalUploadHoldsNewReading() throws Exception
	{
		try (AgentProcess agent = new AgentProcess(dir.resolve("agent")))
		{
			// The returned setting is reused below for the test's own SNMP write to the same
			// printer.
			SnmpSetting setting = agent.saveSnmpSetting("mono");
			String sync = "{\"syncEnabled\":true,\"syncMode\":2,\"syncServerURL\":\"127.0.0.1\",\"syncServerPort\":" + port
					+ ",\"disableEncrypt\":true,\"syncBidiEnabled\":true,\"usePullSync\":true}";
			new ObjectMapper().readValue(sync, SyncConfig.class).save(agent.configPath(), true, false);
			agent.start();
			agent.login("admin", "admin");
			agent.addDevice(HOST);
			AgentProcess.waitFor(out, "POST /sync/pushSync");
			Path agentData;
			try (Stream<Path> agents = Files.list(data))
			{
				// The agent's folder is the first one under the central data that already has a
				// pushSync folder from the start-up upload.
				agentData = agents.filter(a -> Files.isDirectory(a.resolve("pushSync"))).findFirst().get();
			}

			// the server's answer to the last upload: re-read the printer
			AgentSyncData down = new AgentSyncData();
			down.agentId = agentData.getFileName().toString();
			down.syncTimestamp = down.lastUpSync = new Timestamp(System.currentTimeMillis());
			down.syncRequiredVersion = "0";
			RemoteCommand update = new RemoteCommand();
			update.remoteCmd = CommandEnum.UpdateDevice;
			update.deviceId = agent.json("/json/devices/printDevices").path("data").path(0).path("deviceId").asText();
			down.remoteCommands = new RemoteCommandList();
			down.remoteCommands.add(update);
			down.saveList(dir.resolve("agentdata_down.xml").toString(), false);
			// The command list is saved as XML and zipped as a single entry into this agent's
			// download folder in the central data, from where the pull download of the next sync
			// takes it.
			Path archive = Files.createDirectories(agentData.resolve("download")).resolve("agentdata_down.scd");
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive)))
			{
				zip.putNextEntry(new ZipEntry("agentdata_down.xml"));
				zip.write(Files.readAllBytes(dir.resolve("agentdata_down.xml")));
			}
			// Written from the test's JVM with the same community and port, so the agent's re-read
			// triggered by the UpdateDevice command must report 12445.
			SnmpRequest request = SnmpCore.getInstance().getNewRequest(HOST, setting);
			request.set("1.3.6.1.2.1.43.10.2.1.4.1.1", new Counter32(12445));
			request.closeSession();

			// upload, download (the command's success asks for one more upload), upload
			agent.json("/json/system/syncAgentData?force=false&syncConfig=" + URLEncoder.encode(sync, StandardCharsets.UTF_8));
			Path last;
			try (Stream<Path> files = Files.list(agentData.resolve("pushSync")))
			{
				// The greatest file name is taken as the latest upload, which holds only while the
				// names sort in upload order.
				last = files.max(Path::compareTo).get();
			}
			StringBuilder upload = new StringBuilder();
			try (ZipFile zip = new ZipFile(last.toFile()))
			{
				for (ZipEntry entry : Collections.list(zip.entries()))
					upload.append(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
			}
			// indexOf > 0 also rules out a match at position 0; both the non-forced flag and the
			// new counter must appear in the text of the entries.
			assertTrue(upload.indexOf("<forced>false</forced>") > 0 && upload.indexOf("<lifeCount>12445</lifeCount>") > 0, upload.toString());
		}
	}

	@Test
	void thinAgentSetupFromVendor() throws Exception
	{
		Path vendor = Files.createDirectories(data.resolve("installer-vendor"));
		byte[] setup = "thin agent setup".getBytes(StandardCharsets.UTF_8);
		Files.write(vendor.resolve("SimpleClicks_ThinAgent_64Bit.exe"), setup);
		// product.filesize is the byte length of the setup written above, 16 for "thin agent
		// setup".
		Files.writeString(vendor.resolve("SimpleClicks_ThinAgent_64Bit.nfo"), "product.buildno=1042\nproduct.releasedate=01.03.2024\n"
				+ "product.package=SimpleClicks_ThinAgent_64Bit\nproduct.filesize=" + setup.length + "\n");
		Files.writeString(dir.resolve("hosts"), "127.0.0.26 download.installer-vendor.example\n");
		try (AgentProcess agent = new AgentProcess(dir.resolve("agent")))
		{
			agent.jvmOptions.addAll(List.of("-Djdk.net.hosts.file=" + dir.resolve("hosts"), "-Djavax.net.ssl.trustStore=" + data.resolve("installer-vendor-trust.jks")));
			agent.start().login("admin", "admin");
			ObjectNode client = (ObjectNode) new ObjectMapper().readTree(agent.get("/json/master/contacts/client").body()).at("/data/0");
			// contactNo D26 is what must show up as dealerNo in the thin config set below.
			agent.save("/json/master/contacts/client", client.put("contactNo", "D26").toString());

			// the installer: 7zsd.sfx, config.txt and the 7z archive of the setup and the thin config set
			String file = agent.json("/json/system/thinAgentSetup").get("fileName").asText();
			byte[] installer = agent.client.send(HttpRequest.newBuilder(URI.create(agent.base + "/json/system/getFile?fileName="
					+ URLEncoder.encode(file, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
			// The installer is 7zsd.sfx, then config.txt, then the 7z archive, so the combined
			// size of the first two files is where the archive starts.
			int head = (int) (Files.size(agent.dir.resolve("installer/7zsd.sfx")) + Files.size(agent.dir.resolve("installer/config.txt")));
			Map<String, byte[]> entries = new HashMap<>();
			try (SevenZFile archive = SevenZFile.builder().setByteArray(Arrays.copyOfRange(installer, head, installer.length)).get())
			{
				for (SevenZArchiveEntry e; (e = archive.getNextEntry()) != null;)
					entries.put(e.getName(), archive.getInputStream(e).readAllBytes());
			}
			assertArrayEquals(setup, entries.get("SimpleClicks_ThinAgent_64Bit.exe"));
			// Collects the text of amqSyncConfig.xml only; every other entry adds an empty string.
			String amq = "";
			try (ZipInputStream set = new ZipInputStream(new ByteArrayInputStream(entries.get("configset.scp"))))
			{
				for (ZipEntry e; (e = set.getNextEntry()) != null;)
					amq += e.getName().equals("amqSyncConfig.xml") ? new String(set.readAllBytes(), StandardCharsets.UTF_8) : "";
			}
			assertTrue(amq.contains("<dealerNo>D26</dealerNo>"), amq);
		}
	}
}
