package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import components.core.configuration.SnmpSetting;
import components.core.snmp.SnmpCore;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The network scan as the GUI runs it: SNMP settings and a device group (with its own SNMP setting) through the REST
 * API, a scan of 127.0.0.51-52 where snmpsimd serves the colour and the mono printer stand-ins (communities "colour" and
 * "mono"), the printers listed as licensed managed devices with their identity. A second start on the same folder lists
 * them again from the database, and the scheduled scan of the range finds them as known devices.
 */
class NetworkScanTest
{
	private static final ObjectMapper JSON = new ObjectMapper();
	@RegisterExtension
	static final AgentProcess.Printers printers = new AgentProcess.Printers("127.0.0.51", "127.0.0.52");

	/** the managed printers as the device list shows them: serial number, MAC, manufacturer and licence by IP address */
	private static Map<String, String> managedPrinters(AgentProcess agent) throws Exception
	{
		// A TreeMap keeps failure messages ordered by IP address. Equality with the expected Map
		// does not depend on order.
		Map<String, String> result = new TreeMap<>();
		for (JsonNode d : agent.json("/json/devices/printDevices?managed=true").path("data"))
			result.put(d.path("ipAddress").asText(), String.join(" ", d.path("printDevice").path("serialNo").asText(), d.path("macAddress").asText(),
					d.path("manufacturer").asText(), d.path("hasLicense").asText()));
		return result;
	}

	@Test
	void scanFindsBothPrintersAndKeepsThem(@TempDir Path dir) throws Exception
	{
		Map<String, String> expected = Map.of("127.0.0.51", "CNB1K2L3M4 00:11:22:33:44:C1 HP true", "127.0.0.52",
				"E78123A9N456789 00:11:22:33:44:B1 Brother true");
		String scan = "{\"ipRanges\":[{\"fromIp\":\"127.0.0.51\",\"toIp\":\"127.0.0.52\"}]}";
		AgentProcess agent = new AgentProcess(dir);
		// The same AgentProcess serves both blocks. Each block closes it, and the second starts it
		// again on the same folder.
		try (agent)
		{
			agent.start().login("admin", "admin");
			// SNMP settings: the default reads the colour printer; the group holding 127.0.0.52 reads with the mono one
			String setting = "{\"snmpConfigId\":\"%s\",\"configName\":\"%s\",\"community\":\"%s\",\"writeCommunity\":\"%3$s\",\"snmpPort\":1161,\"snmpTimeout\":1000,\"snmpRetries\":0}";
			agent.save("/json/system/snmpConfig", "{\"snmpSettings\":[" + String.format(setting, "1", "colour", "colour") + ","
					+ String.format(setting, "2", "mono", "mono") + "]}");
			agent.save("/json/devices/deviceGroups", "{\"groupName\":\"Mono\",\"autoAssign\":true,\"ipRanges\":[{\"fromIp\":\"127.0.0.52\",\"toIp\":\"127.0.0.52\"}],"
					+ "\"snmpConfigId\":\"2\",\"contract\":{\"contingentMono\":5000}}");

			// The trailing comma keeps the match from accepting counts such as 20.
			assertTrue(agent.put("/json/network/runNetworkScan", scan).toString().contains("\"printDevices\":2,"));
			assertEquals(2, agent.json("/json/devices/foundPrintDevices").path("data").size());
			assertEquals(expected, managedPrinters(agent));
			// the first edit of a scanned printer is written to it; the colour one moves to the mono one's location
			ObjectNode colour = (ObjectNode) agent.json("/json/devices/printDevices?managed=true").findParents("ipAddress").stream()
					.filter(d -> d.path("ipAddress").asText().equals("127.0.0.51")).findFirst().get();
			agent.save("/json/devices/printDevices", colour.put("contact", "Service Desk").put("location", "Floor 1 Office 12").toString());
			SnmpSetting read = new SnmpSetting();
			read.community = "colour";
			read.snmpPort = 1161;
			// Reads sysContact back from the printer itself, showing the edit was written to the
			// device.
			assertEquals("Service Desk", SnmpCore.getInstance().getNewRequest("127.0.0.51", read).get("1.3.6.1.2.1.1.4.0").toString());
			// The list holds the entries for all, for none, and for the one saved location.
			assertEquals(3, agent.json("/json/devices/getLocationsFilter").path("data").size(), "all, none and the one location");
			// the scheduled scan of the range at the next start
			ObjectNode network = (ObjectNode) agent.json("/json/system/networkConfig");
			ObjectNode config = (ObjectNode) network.path("data").path(0);
			// The scan's own ranges are set for the scheduled scan, and runAtStart makes it run at
			// the next start.
			config.put("autoScan", true).set("ipRanges", JSON.readTree(scan).path("ipRanges"));
			((ObjectNode) config.path("systemScanIntervalConfig")).put("runAtStart", true);
			agent.put("/json/system/networkConfig", network.toString());
		}
		// the same folder again: the printers come from the database, the found ones from the scan's list, and the
		// scheduled scan finds them as known devices
		try (agent)
		{
			agent.start().login("admin", "admin");
			assertEquals(expected, managedPrinters(agent));
			JsonNode group = agent.json("/json/devices/deviceGroups").path("data").path(0);
			// The group's own SNMP setting and its contract contingent are kept across the
			// restart.
			assertEquals("2 5000", group.path("snmpConfigId").asText() + " " + group.path("contract").path("contingentMono").asText());
			Path log = dir.resolve("logs/netscan0.log");
			// Waits up to 20 s (80 × 250 ms) until the scan log holds "Scan finished" at least
			// twice, with text after the last.
			for (int i = 0; i < 80 && Files.readString(log).split("Scan finished").length < 3; i++)
				Thread.sleep(250);
			assertTrue(Files.readString(log).contains("127.0.0.52: result 4"), Files.readString(log));
			assertEquals(2, agent.json("/json/devices/foundPrintDevices").path("data").size());
			assertEquals(expected, managedPrinters(agent));
		}
	}
}
