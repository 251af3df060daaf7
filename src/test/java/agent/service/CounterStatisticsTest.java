package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.configuration.SnmpSetting;
import components.core.snmp.SnmpCore;
import components.snmp.SnmpRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.smi.Counter32;

/**
 * Page counters over time: the mono printer stand-in (snmpsimd on 127.0.0.91:1161, 12345 pages) is read when it is
 * added and again by the DeviceTracking scheduler at the next start, its life counter raised to 12445 by an SNMP SET
 * in between. The statistics give the 100 (mono) pages of the month, the counter clearing export counts them from
 * the first reading, and the system contract's pooled mono contingent of 110 pages (warning at 10 % left) turns low.
 * The statistics exports carry the readings: toner levels with their device, the run of a manual toner order with
 * its date, the last counter and the pages of the period, and the "not accessible" event of the printer gone silent.
 * Skipped when snmpsimd is not installed.
 */
class CounterStatisticsTest
{
	private static final String HOST = "127.0.0.91";
	/**
	 * A timestamp in the form 2024-03-01 12:00:00.
	 */
	private static final String DATE = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
	@RegisterExtension
	static final AgentProcess.Printers printers = new AgentProcess.Printers(HOST);

	@Test
	void pagesPrintedBetweenTwoReadings(@TempDir Path dir) throws Exception
	{
		String deviceId;
		AgentProcess agent = new AgentProcess(dir);
		SnmpSetting setting = agent.saveSnmpSetting("mono");
		try (AgentProcess a = agent.start())
		{
			agent.login("admin", "admin");
			agent.addDevice(HOST);
			ObjectNode contract = (ObjectNode) agent.json("/json/system/contract").path("data").path(0);
			// Pooled contingent: 100 pages used leaves 10 of 110, about 9.1 %, below the 10 %
			// threshold, so contingentLow must turn true.
			contract.put("isGlobal", true).put("contingentMono", 110).put("contingentThresholdMono", 10);
			agent.save("/json/system/contract", contract.toString());
			ObjectNode events = (ObjectNode) agent.json("/json/system/eventConfig").path("data").path(0);
			// Set to 0 so the failed manual update at the end is expected to give the event.
			agent.save("/json/system/eventConfig", events.put("notAccessibleDays", 0).toString());
			JsonNode device = agent.json("/json/devices/printDevices?start=0&limit=50").path("data").path(0);
			deviceId = device.path("deviceId").asText();
			// A manual order for the first toner, then the order mail run. The order must appear
			// in exportOrders.
			agent.json("/json/devices/forceTonerOrder?deviceId=" + deviceId + "&tonerId=" + device.path("printDevice").path("toners").path(0).path("tonerId").asText());
			agent.get("/json/notifications/sendSuppliesOrder");
		}
		// The SET is sent while the agent is stopped. 12345 → 12445 makes the 100 pages the second
		// start reads.
		SnmpRequest request = SnmpCore.getInstance().getNewRequest(HOST, setting);
		request.set("1.3.6.1.2.1.43.10.2.1.4.1.1", new Counter32(12445));
		request.closeSession();
		// A second start in the same folder. Its reading at start is the second counter reading.
		try (AgentProcess a = agent.start())
		{
			agent.login("admin", "admin");
			String contractPath = "/json/system/contract";
			// Polls up to 60 × 250 ms = 15 s for the scheduler's reading to turn the contingent
			// low.
			for (int i = 0; i < 60 && !agent.json(contractPath).path("data").path(0).path("contingentLow").asBoolean(); i++)
				Thread.sleep(250);
			assertTrue(agent.json(contractPath).path("data").path(0).path("contingentLow").asBoolean());

			JsonNode month = agent.json("/json/statistics/counterMonthly").path("data").path(0);
			assertEquals(100, month.path("total").asInt(), month.toString());
			assertEquals(100, month.path("totalMono").asInt(), month.toString());
			String csv = export(agent, "/json/notifications/exportCounterClearing?format=csv");
			assertTrue(csv.contains(";12345;12345;;;;;100;100;"), csv);

			// The first columns every export line for this printer starts with.
			String device = "127.0.0.91;127.0.0.91;HL-L5100DN series;E78123A9N456789;;";
			csv = export(agent, "/json/statistics/exportLevelHistory?format=csv&deviceId=" + deviceId);
			assertTrue(csv.contains(device + "Black Toner Cartridge TN-3480;60;"), csv);
			csv = export(agent, "/json/statistics/exportOrders?format=csv");
			// The order id is matched as 36 hex digits and dashes, as in a UUID.
			assertTrue(Pattern.compile(device + "[0-9a-f-]{36};" + DATE + ";").matcher(csv).find(), csv);
			csv = export(agent, "/json/statistics/exportCounterLevelHistory?format=csv");
			assertTrue(Pattern.compile(device + DATE + ";12445;").matcher(csv).find(), csv);
			csv = export(agent, "/json/statistics/exportCounterHistory?format=csv");
			assertTrue(Pattern.compile(device + DATE + ";100;").matcher(csv).find(), csv);

			// the printer gone silent: a manual update finds it not accessible, a device event
			printers.process.destroy();
			// Waits until snmpsimd has ended, so the update really finds no printer.
			printers.process.waitFor();
			agent.get("/json/definition/updateDevice?deviceId=" + deviceId);
			csv = export(agent, "/json/statistics/exportEvents?format=csv");
			assertTrue(csv.contains(";Device not accessible;"), csv);
		}
	}

	/** the file the export call writes, fetched as the GUI does */
	private static String export(AgentProcess agent, String call) throws Exception
	{
		// The export call only names the file. Its content is fetched through getFile.
		String file = agent.json(call).path("fileName").asText();
		return agent.get("/json/system/getFile?fileName=" + URLEncoder.encode(file, StandardCharsets.UTF_8)).body();
	}
}
