package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.configuration.NotificationConfig;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The colour printer stand-in (snmpsimd on 127.0.0.71:1161) has its yellow toner at 5 %: added as managed device of a
 * group that orders supplies, it gets a toner order whose mail goes to the supplier of the default supply recipient
 * group through the SMTP server (GreenMail); the GUI's test mail arrives too, one without address is refused. The order,
 * cancelled, stays cancelled after a restart. The agent starts again after the queued mails were sent, and the
 * contingent clearing of the group's contract reaches the manager.
 */
class SupplyOrderMailTest
{
	private static final String HOST = "127.0.0.71";
	@RegisterExtension
	static final AgentProcess.Printers printers = new AgentProcess.Printers(HOST);

	@Test
	void lowTonerIsOrderedByMail(@TempDir Path dir) throws Exception
	{
		int port = AgentProcess.freePort();
		// SMTP on a free local port. The agent's SMTP setting is saved to the same port.
		GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		try (AgentProcess agent = new AgentProcess(dir.resolve("agent")))
		{
			// Written before the first start, so contingent clearing runs at every start of this
			// test.
			agent.saveSmtp(port);
			NotificationConfig notifications = new NotificationConfig();
			notifications.getContingentPeriodConfig().runAtStart = true;
			notifications.save(agent.configPath(), true, false);
			agent.start();
			agent.login("admin", "admin");
			// SNMP access of the printer; a printer seen the first time has no clicks since its supply change
			put(agent, "/json/system/snmpConfig", "{'snmpSettings':[{'snmpConfigId':'1','configName':'Default','community':'colour','snmpPort':1161}],"
					+ "'checkOrderPlausi':false}");
			// The supplier is read back with the id the agent gave it, and the group refers to
			// that stored object. The manager below is handled the same way.
			put(agent, "/json/master/contacts/recipients", "{'contactType':5,'name1':'Toner Shop','mail':'orders@supplier.example'}");
			JsonNode supplier = new ObjectMapper().readTree(agent.get("/json/master/contacts/supplier").body()).get("data").get(0);
			put(agent, "/json/master/contacts/recipientGroups", "{'groupName':'Suppliers','isDefaultSupply':true,'recipients':[" + supplier + "]}");
			put(agent, "/json/master/contacts/recipients", "{'contactType':4,'name1':'Fleet Manager','mail':'manager@example.com'}");
			JsonNode manager = new ObjectMapper().readTree(agent.get("/json/master/contacts/manager").body()).get("data").get(0);
			put(agent, "/json/master/contacts/recipientGroups", "{'groupName':'Managers','isDefaultManager':true,'recipients':[" + manager + "]}");
			// The range covers HOST, and autoAssign puts the added printer into this ordering
			// group.
			put(agent, "/json/devices/deviceGroups", "{'groupName':'Office','autoAssign':true,'doSuppliesOrdering':true,"
					+ "'doContingentClearingNotification':true,'contract':{'contingentMono':5000},'ipRanges':[{'fromIp':'127.0.0.71','toIp':'127.0.0.72'}]}");
			assertTrue(agent.post("/json/devices/addDevice", Map.of("deviceIp", HOST)).body().contains("\"printDevices\":1"));
			// Queues the supply order for the low yellow toner. The mail itself is sent later.
			agent.json("/json/notifications/sendSuppliesOrder");
			// the order is cancelled: it stays so after the restart below
			String history = "/json/statistics/orderHistory?clear=1&start=0&limit=50";
			JsonNode ordered = agent.json(history).path("data").path(0);
			// Cancels the first order in the history by the device and toner it belongs to.
			agent.json("/json/devices/cancelTonerOrder?deviceId=" + ordered.path("deviceId").asText() + "&tonerId=" + ordered.path("tonerId").asText());

			String smtpJson = "{\"smtpServer\":\"127.0.0.1\",\"smtpPort\":" + port + ",\"senderAddress\":\"agent@example.com\",\"smtpPasswd\":\"\",\"clientSecret\":\"\"}";
			agent.get("/json/network/sendTestMail?recipient=admin@example.com&smtpConfig=" + URLEncoder.encode(smtpJson, StandardCharsets.UTF_8));
			// An empty recipient must be refused with this message, without a mail sent.
			String refused = agent.get("/json/network/sendTestMail?recipient=&smtpConfig=" + URLEncoder.encode(smtpJson, StandardCharsets.UTF_8)).body();
			assertTrue(refused.contains("\"success\":false") && refused.contains("No recipient address"), refused);

			// the queued order mail goes out at the next start (runAtStart), if not at its planned run already
			agent.close();
			agent.start();
			// Polls up to 10 s for the order mail and the test mail.
			for (int i = 0; i < 40 && greenMail.getReceivedMessages().length < 2; i++)
				Thread.sleep(250);
			MimeMessage order = null, test = null;
			for (MimeMessage m : greenMail.getReceivedMessages())
				if (m.getSubject().startsWith("Supply order"))
					order = m;
				else if (m.getSubject().equals("SimpleClicks test eMail"))
					test = m;
			assertNotNull(test, "no test mail");
			assertEquals("admin@example.com", GreenMailUtil.getAddressList(test.getAllRecipients()));
			assertNotNull(order, "no order mail");
			assertEquals("orders@supplier.example", GreenMailUtil.getAddressList(order.getAllRecipients()));
			String body = GreenMailUtil.getBody(order);
			// Only the yellow toner is low, so no cyan item may be ordered.
			assertTrue(body.contains("Yellow Cartridge HP W2032A") && !body.contains("Cyan"), body);
			agent.login("admin", "admin");
			List<String> cancelled = new ArrayList<>();
			// Exactly one order is cancelled, and it is the one cancelled before the restart.
			agent.json(history).path("data").forEach(o -> { if (o.path("orderCanceled").asBoolean()) cancelled.add(o.path("tonerOrderId").asText()); });
			assertEquals(List.of(ordered.path("tonerOrderId").asText()), cancelled);

			// the contingent clearing at this start queues the mail for the group's contract (stored before the restart) to the
			// manager; the next start, after sent notifications, comes up and sends it
			agent.waitForLog("Building Contingent Clearing Notification for group: Managers", 20);
			// A fixed pause after the log line before stopping. The log line only marks that the
			// notification is being built.
			Thread.sleep(5000);
			agent.close();
			agent.start();
			MimeMessage clearing = null;
			// The first check runs without waiting. Each later try sleeps 250 ms, up to 10 s in
			// all.
			for (int i = 0; i < 40 && clearing == null; i++, Thread.sleep(250))
				for (MimeMessage m : greenMail.getReceivedMessages())
					if (m.getSubject().startsWith("Contingent clearing"))
						clearing = m;
			assertNotNull(clearing, "no contingent clearing mail");
			assertEquals("manager@example.com", GreenMailUtil.getAddressList(clearing.getAllRecipients()));
		}
		finally
		{
			// Stops GreenMail even when an assertion or the agent fails.
			greenMail.stop();
		}
	}

	/** saves one object (JSON with ' for ") as the GUI does */
	private static void put(AgentProcess agent, String path, String object) throws Exception
	{
		// Lets the JSON be written without escaped quotes. No value given to put may contain an
		// apostrophe.
		agent.save(path, object.replace('\'', '"'));
	}
}
