package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.configuration.NetworkConfig;
import components.core.device.IpRange;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import components.core.configuration.SnmpSetting;
import components.core.snmp.SnmpCore;
import components.snmp.SnmpRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.smi.Counter32;

/**
 * Device tracking as the agent runs it: the colour printer stand-in (snmpsimd on 127.0.0.61:1161) is added through
 * the REST API, tracked by the DeviceTracking scheduler when the agent starts again, and its counter, supply levels
 * and alerts come back through the device and statistics endpoints; its MIB walk through the definition endpoints. The
 * mono printer stand-in on the same address is read again by a full update and walked by its address.
 * Skipped when snmpsimd is not installed.
 */
class DeviceTrackingTest
{
	private static final String HOST = "127.0.0.61";
	private static final String LOCAL_AGENT = "127.0.0.95";
	@RegisterExtension
	static final AgentProcess.Printers printers = new AgentProcess.Printers(HOST);

	@Test
	void colourPrinterIsTrackedAndShown(@TempDir Path dir) throws Exception
	{
		AgentProcess agent = new AgentProcess(dir);
		agent.saveSnmpSetting("colour");
		String deviceId;
		try (AgentProcess a = agent.start())
		{
			agent.login("admin", "admin");
			agent.addDevice(HOST);
			deviceId = agent.json("/json/devices/printDevices?start=0&limit=50").path("data").path(0).path("deviceId").asText();
		}
		// at start the DeviceTracking scheduler tracks the managed devices (counters and levels, status)
		try (AgentProcess a = agent.start())
		{
			agent.login("admin", "admin");
			String alerts = "/json/statistics/alertHistory?clear=1&start=0&limit=50";
			String counters = "/json/statistics/counterLevelHistory?clear=1&start=0&limit=50";
			String levelHistory = "/json/statistics/levelHistory?clear=1&start=0&limit=50&deviceId=" + deviceId;
			for (int i = 0; i < 60 && (agent.json(alerts).path("total").asInt() < 2 || agent.json(counters).path("total").asInt() < 1
					|| agent.json(levelHistory).path("total").asInt() < 8); i++)
				Thread.sleep(250);
			List<String> texts = new ArrayList<>();
			agent.json(alerts).path("data").forEach(n -> texts.add(n.path("alertDescription").asText()));
			texts.sort(null);
			assertEquals(List.of("Tray 2 empty", "Yellow cartridge low"), texts);

			JsonNode device = agent.json("/json/devices/getDevice?deviceId=" + deviceId).path("data").path(0).path("printDevice");
			List<Integer> levels = new ArrayList<>();
			device.path("toners").forEach(t -> levels.add(t.path("tonerLevels").path(0).path("tonerPercentLevel").asInt()));
			assertEquals(List.of(80, 45, 20, 5), levels);
			assertTrue(device.path("counters").findValuesAsText("lifeCount").contains("45678"), device.path("counters").toString());

			JsonNode counter = agent.json(counters).path("data").path(0);
			assertEquals(45678, counter.path("lifeCount").asInt(), counter.toString());
			List<Integer> history = new ArrayList<>();
			agent.json("/json/statistics/levelHistory?start=0&limit=50&deviceId=" + deviceId).path("data")
					.forEach(n -> history.add(n.path("tonerPercentLevel").asInt()));
			assertTrue(history.containsAll(List.of(80, 45, 20, 5)), history.toString());
			List<Integer> inPeriod = new ArrayList<>();
			agent.json("/json/statistics/levelHistory?clear=1&start=0&limit=50&periodStart=2000-01-01&periodEnd=2100-01-01&deviceId=" + deviceId)
					.path("data").forEach(n -> inPeriod.add(n.path("tonerPercentLevel").asInt()));
			assertEquals(history, inPeriod);
			// without a device: the history of all printers, here the one
			List<Integer> all = new ArrayList<>();
			agent.json("/json/statistics/levelHistory?clear=1&start=0&limit=50").path("data").forEach(n -> all.add(n.path("tonerPercentLevel").asInt()));
			assertEquals(history, all);

			String walk = agent.json("/json/definition/doWalk?deviceId=" + deviceId).path("fileName").asText();
			String lines = agent.get("/json/definition/getWalk?walkFile=" + URLEncoder.encode(walk, StandardCharsets.UTF_8)).body();
			Files.deleteIfExists(Paths.get(walk));
			assertTrue(lines.contains("1.3.6.1.2.1.43.10.2.1.4.1.1|65|45678\n"), lines);
		}
	}

	/**
	 * The mono printer (its community on the same address): a full update reads its raised counter; a walk by address
	 * reads it with the agent's SNMP setting and is kept in the mib walk folder the sync sends.
	 */
	@Test
	void monoPrinterIsReadAgainAndWalkedByAddress(@TempDir Path dir) throws Exception
	{
		AgentProcess agent = new AgentProcess(dir);
		SnmpSetting setting = agent.saveSnmpSetting("mono");
		try (AgentProcess a = agent.start())
		{
			agent.login("admin", "admin");
			agent.addDevice(HOST);
			String deviceId = agent.json("/json/devices/printDevices?start=0&limit=50").path("data").path(0).path("deviceId").asText();
			SnmpRequest request = SnmpCore.getInstance().getNewRequest(HOST, setting);
			request.set("1.3.6.1.2.1.43.10.2.1.4.1.1", new Counter32(12600));
			request.closeSession();
			agent.json("/json/definition/updateDeviceFull?deviceId=" + deviceId);
			JsonNode counters = agent.json("/json/devices/getDevice?deviceId=" + deviceId).path("data").path(0).path("printDevice").path("counters");
			assertTrue(counters.findValuesAsText("lifeCount").contains("12600"), counters.toString());

			Path walk = Paths.get(agent.json("/json/definition/doWalk?hostIp=" + HOST).path("fileName").asText());
			assertEquals(dir.resolve("mibwalks").toRealPath(), walk.getParent().toRealPath());
			assertTrue(Files.readString(walk).contains("1.3.6.1.2.1.43.10.2.1.4.1.1|65|12600\n"));
		}
	}

	/**
	 * The local agent stand-in (stubs/localagent) reports the printers of a PC: the scan at start with autoScanLocalAgent
	 * takes them in as local agent devices, and updateDevice reads the Kyocera's new counter through the local agent.
	 */
	@Test
	void localAgentPrinterIsReadThroughItsAgent(@TempDir Path dir) throws Exception
	{
		Path data = Files.copy(Paths.get("stubs/localagent/pc.txt"), dir.resolve("pc.txt"));
		Process localAgent = AgentProcess.startLocalAgent(LOCAL_AGENT, data, dir.resolve("localagent.txt"));
		AgentProcess agent = new AgentProcess(dir.resolve("agent"));
		NetworkConfig network = new NetworkConfig();
		network.load(agent.configPath());
		network.setAutoScan(true);
		network.setAutoScanLocalAgent(true);
		network.getIpRanges().add(new IpRange(LOCAL_AGENT));
		network.getSystemScanIntervalConfig().runAtStart = true;
		network.save(agent.configPath(), true, false);
		try (AgentProcess a = agent.start())
		{
			agent.login("admin", "admin");
			String list = "/json/devices/printDevices?managed=true";
			for (int i = 0; i < 80 && agent.json(list).path("data").size() < 2; i++)
				Thread.sleep(250);
			String deviceId = "";
			for (JsonNode d : agent.json(list).path("data"))
				if (d.path("printDevice").path("serialNo").asText().equals("LV51Z00123"))
					deviceId = d.path("deviceId").asText();
			JsonNode scanned = agent.json("/json/devices/getDevice?deviceId=" + deviceId).path("data").path(0).path("printDevice").path("counters");
			assertTrue(scanned.findValuesAsText("lifeCount").contains("23456"), scanned.toString());
			Files.writeString(data, Files.readString(data).replace("\t23456\t23456\t0", "\t23500\t23500\t0"));
			agent.json("/json/definition/updateDevice?deviceId=" + deviceId);
			JsonNode counters = agent.json("/json/devices/getDevice?deviceId=" + deviceId).path("data").path(0).path("printDevice").path("counters");
			assertTrue(counters.findValuesAsText("lifeCount").contains("23500"), counters.toString());
		}
		finally
		{
			localAgent.destroy();
		}
	}
}
