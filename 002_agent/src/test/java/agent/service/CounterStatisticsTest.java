package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.configuration.SnmpConfig;
import components.core.configuration.SnmpSetting;
import components.core.snmp.PrinterSimulator;
import components.core.snmp.SnmpCore;
import components.snmp.SnmpRequest;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.smi.Counter32;

/**
 * Page counters over time: the mono printer stand-in (snmpsimd on 127.0.0.91:1161, 12345 pages) is read when it is
 * added and again by the DeviceTracking scheduler at the next start, its life counter raised to 12445 by an SNMP SET
 * in between. The statistics give the 100 (mono) pages of the month, the counter clearing export counts them from
 * the first reading, and the system contract's pooled mono contingent of 110 pages (warning at 10 % left) turns low.
 * Skipped when snmpsimd is not installed.
 */
class CounterStatisticsTest
{
	private static final String HOST = "127.0.0.91";
	private static final ObjectMapper JSON = new ObjectMapper();

	private static JsonNode get(AgentProcess agent, String path) throws Exception
	{
		JsonNode result = JSON.readTree(agent.get(path).body());
		assertTrue(result.path("success").asBoolean(), path + ": " + result);
		return result;
	}

	@Test
	void pagesPrintedBetweenTwoReadings(@TempDir Path dir) throws Exception
	{
		Process simulator = PrinterSimulator.start(HOST);
		try
		{
			AgentProcess agent = new AgentProcess(dir);
			SnmpSetting setting = new SnmpSetting();
			setting.community = setting.writeCommunity = "mono";
			setting.snmpPort = 1161;
			setting.snmpRetries = 0;
			SnmpConfig snmp = new SnmpConfig();
			snmp.snmpSettings.set(0, setting);
			snmp.save(agent.configPath(), true, false);
			try (AgentProcess a = agent.start())
			{
				agent.login("admin", "admin");
				JsonNode added = JSON.readTree(agent.post("/json/devices/addDevice", Map.of("deviceIp", HOST)).body());
				assertEquals(0, added.path("data").path(0).path("resultCode").asInt(), added.toString());
				ObjectNode contract = (ObjectNode) get(agent, "/json/system/contract").path("data").path(0);
				contract.put("isGlobal", true).put("contingentMono", 110).put("contingentThresholdMono", 10);
				String body = agent.client.send(HttpRequest.newBuilder(URI.create(agent.base + "/json/system/contract")).header("Content-Type", "application/json")
						.PUT(HttpRequest.BodyPublishers.ofString("{\"data\":[" + contract + "]}")).build(), HttpResponse.BodyHandlers.ofString()).body();
				assertTrue(JSON.readTree(body).path("success").asBoolean(), body);
			}
			SnmpRequest request = SnmpCore.getInstance().getNewRequest(HOST, setting);
			request.set("1.3.6.1.2.1.43.10.2.1.4.1.1", new Counter32(12445));
			request.closeSession();
			try (AgentProcess a = agent.start())
			{
				agent.login("admin", "admin");
				String contractPath = "/json/system/contract";
				for (int i = 0; i < 60 && !get(agent, contractPath).path("data").path(0).path("contingentLow").asBoolean(); i++)
					Thread.sleep(250);
				assertTrue(get(agent, contractPath).path("data").path(0).path("contingentLow").asBoolean());

				JsonNode month = get(agent, "/json/statistics/counterMonthly").path("data").path(0);
				assertEquals(100, month.path("total").asInt(), month.toString());
				assertEquals(100, month.path("totalMono").asInt(), month.toString());
				String file = get(agent, "/json/notifications/exportCounterClearing?format=csv").path("fileName").asText();
				String csv = agent.get("/json/system/getFile?fileName=" + URLEncoder.encode(file, StandardCharsets.UTF_8)).body();
				assertTrue(csv.contains(";12345;12345;;;;;100;100;"), csv);
			}
		}
		finally
		{
			simulator.destroy();
		}
	}
}
