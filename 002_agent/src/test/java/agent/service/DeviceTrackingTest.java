package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.snmp.PrinterSimulator;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.core.configuration.SnmpConfig;
import components.core.configuration.SnmpSetting;

/**
 * Device tracking as the agent runs it: the colour printer stand-in (snmpsimd on 127.0.0.61:1161) is added through
 * the REST API, tracked by the DeviceTracking scheduler when the agent starts again, and its counter, supply levels
 * and alerts come back through the device and statistics endpoints; its MIB walk through the definition endpoints.
 * Skipped when snmpsimd is not installed.
 */
class DeviceTrackingTest
{
	private static final String HOST = "127.0.0.61";
	private static final ObjectMapper JSON = new ObjectMapper();
	private static Process simulator;

	@BeforeAll
	static void startSimulator() throws Exception
	{
		simulator = PrinterSimulator.start(HOST);
	}

	@AfterAll
	static void stopSimulator()
	{
		if (simulator != null)
			simulator.destroy();
	}

	private static SnmpSetting colour()
	{
		SnmpSetting setting = new SnmpSetting();
		setting.community = setting.writeCommunity = "colour";
		setting.snmpPort = 1161;
		setting.snmpRetries = 0;
		return setting;
	}

	private static JsonNode get(AgentProcess agent, String path) throws Exception
	{
		JsonNode result = JSON.readTree(agent.get(path).body());
		assertTrue(result.path("success").asBoolean(), path + ": " + result);
		return result;
	}

	@Test
	void colourPrinterIsTrackedAndShown(@TempDir Path dir) throws Exception
	{
		AgentProcess agent = new AgentProcess(dir);
		SnmpConfig snmp = new SnmpConfig();
		snmp.snmpSettings.set(0, colour());
		snmp.save(agent.configPath(), true, false);
		String deviceId;
		try (AgentProcess a = agent.start())
		{
			agent.login("admin", "admin");
			JsonNode added = JSON.readTree(agent.post("/json/devices/addDevice", Map.of("deviceIp", HOST)).body());
			assertEquals(0, added.path("data").path(0).path("resultCode").asInt(), added.toString());
			deviceId = get(agent, "/json/devices/printDevices?start=0&limit=50").path("data").path(0).path("deviceId").asText();
		}
		// at start the DeviceTracking scheduler tracks the managed devices (counters and levels, status)
		try (AgentProcess a = agent.start())
		{
			agent.login("admin", "admin");
			String alerts = "/json/statistics/alertHistory?clear=1&start=0&limit=50";
			String counters = "/json/statistics/counterLevelHistory?clear=1&start=0&limit=50";
			for (int i = 0; i < 60 && (get(agent, alerts).path("total").asInt() < 2 || get(agent, counters).path("total").asInt() < 1); i++)
				Thread.sleep(250);
			List<String> texts = new ArrayList<>();
			get(agent, alerts).path("data").forEach(n -> texts.add(n.path("alertDescription").asText()));
			texts.sort(null);
			assertEquals(List.of("Tray 2 empty", "Yellow cartridge low"), texts);

			JsonNode device = get(agent, "/json/devices/getDevice?deviceId=" + deviceId).path("data").path(0).path("printDevice");
			List<Integer> levels = new ArrayList<>();
			device.path("toners").forEach(t -> levels.add(t.path("tonerLevels").path(0).path("tonerPercentLevel").asInt()));
			assertEquals(List.of(80, 45, 20, 5), levels);
			assertTrue(device.path("counters").findValuesAsText("lifeCount").contains("45678"), device.path("counters").toString());

			JsonNode counter = get(agent, counters).path("data").path(0);
			assertEquals(45678, counter.path("lifeCount").asInt(), counter.toString());
			List<Integer> history = new ArrayList<>();
			get(agent, "/json/statistics/levelHistory?start=0&limit=50&deviceId=" + deviceId).path("data")
					.forEach(n -> history.add(n.path("tonerPercentLevel").asInt()));
			assertTrue(history.containsAll(List.of(80, 45, 20, 5)), history.toString());

			String walk = get(agent, "/json/definition/doWalk?deviceId=" + deviceId).path("fileName").asText();
			String lines = agent.get("/json/definition/getWalk?walkFile=" + URLEncoder.encode(walk, StandardCharsets.UTF_8)).body();
			Files.deleteIfExists(Paths.get(walk));
			assertTrue(lines.contains("1.3.6.1.2.1.43.10.2.1.4.1.1|65|45678\n"), lines);
		}
	}
}
