package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Printer alerts and SNMP traps as the agent runs them: the colour printer stand-in (snmpsimd on 127.0.0.81:1161)
 * is managed, its prtAlertTable comes back as alert history, and a trap sent from the printer's address to the
 * agent's trap port (enabled in the SNMP settings) makes the agent re-read the printer; once the printer is silent,
 * that re-read records a "device not accessible" event.
 */
class AlertTrapTest
{
	private static final String HOST = "127.0.0.81";
	@RegisterExtension
	static final AgentProcess.Printers printers = new AgentProcess.Printers(HOST);

	/** sends an SNMPv2c trap (printer alert added) from the printer's address to the agent's trap port */
	private static void sendTrap(int port) throws Exception
	{
		// The sending socket is bound to the printer's address on any port. The trap's source
		// address is therefore the managed printer's.
		try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(HOST + "/0"))))
		{
			CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress("127.0.0.1/" + port), new OctetString("public"));
			target.setVersion(SnmpConstants.version2c);
			PDU pdu = new PDU();
			pdu.setType(PDU.NOTIFICATION);
			pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(8700000)));
			pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.2.1.43.18.2.0.1")));
			snmp.send(pdu, target);
		}
	}

	private static JsonNode printDevice(AgentProcess agent, String deviceId) throws Exception
	{
		return agent.json("/json/devices/getDevice?deviceId=" + deviceId).path("data").path(0).path("printDevice");
	}

	@Test
	void alertsAndTrapRereadThePrinter(@TempDir Path dir) throws Exception
	{
		AgentProcess agent = new AgentProcess(dir);
		// The free UDP port is only reserved for a moment. The socket closes before the agent
		// binds the port as its trap receiver.
		int trapPort;
		try (DatagramSocket socket = new DatagramSocket(0))
		{
			trapPort = socket.getLocalPort();
		}
		try (AgentProcess a = agent.start())
		{
			agent.login("admin", "admin");
			// the SNMP settings as the GUI saves them: the printer's community, the trap receiver on a free port
			ObjectNode snmp = (ObjectNode) agent.json("/json/system/snmpConfig").path("data").path(0);
			ObjectNode setting = (ObjectNode) snmp.path("snmpSettings").path(0);
			setting.put("community", "colour").put("writeCommunity", "colour").put("snmpPort", 1161).put("snmpRetries", 0);
			snmp.put("trapReceiverEnabled", true).put("trapReceiverPort", trapPort);
			agent.save("/json/system/snmpConfig", snmp.toString());
			ObjectNode events = (ObjectNode) agent.json("/json/system/eventConfig").path("data").path(0);
			// Set to 0 so the failed re-read at the end of the test is expected to give the event.
			events.put("notAccessibleDays", 0);
			agent.save("/json/system/eventConfig", events.toString());
			agent.addDevice(HOST);
			// Only one device was added, so it is the first row.
			String deviceId = agent.json("/json/devices/printDevices?start=0&limit=50").path("data").path(0).path("deviceId").asText();

			// adding reads type and supplies; a trap from the printer makes the agent read all of it again, its alerts too
			long before = printDevice(agent, deviceId).path("lastDeviceStatusUpdate").asLong();
			// The reading taken when the printer was added must already have set the timestamp.
			assertTrue(before > 0);
			sendTrap(trapPort);
			String alerts = "/json/statistics/alertHistory?clear=1&start=0&limit=50";
			for (int i = 0; i < 40 && agent.json(alerts).path("total").asInt() < 2; i++)
				Thread.sleep(250);
			List<String> texts = new ArrayList<>();
			agent.json(alerts).path("data").forEach(n -> texts.add(n.path("alertDescription").asText()));
			// The order of the alert rows is not fixed, so they are sorted before comparing.
			texts.sort(null);
			assertEquals(List.of("Tray 2 empty", "Yellow cartridge low"), texts);
			// A newer timestamp than before the trap shows that the trap caused a re-read.
			assertTrue(printDevice(agent, deviceId).path("lastDeviceStatusUpdate").asLong() > before);
			assertTrue(Files.readString(dir.resolve("logs/snmp0.log")).contains("Trap received from " + HOST));

			// the printer gone silent: the next trap's re-read finds it not accessible, a device event
			printers.process.destroy();
			// Waits until snmpsimd has ended, so the next trap's re-read really finds no printer.
			printers.process.waitFor();
			sendTrap(trapPort);
			String notAccessible = "/json/statistics/events?clear=1&start=0&limit=50";
			// Polls up to 10 s for the event.
			for (int i = 0; i < 40 && agent.json(notAccessible).path("total").asInt() < 1; i++)
				Thread.sleep(250);
			JsonNode event = agent.json(notAccessible).path("data").path(0);
			assertEquals(3, event.path("eventType").asInt(), event.toString());
			assertEquals(deviceId, event.path("deviceId").asText());
		}
	}}
