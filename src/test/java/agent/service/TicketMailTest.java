package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import components.core.configuration.SyncConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * Service tickets and the mailbox, against GreenMail (SMTP and IMAP), the central server stand-in and the printer
 * stand-in (snmpsimd on 127.0.0.111:1161): a ticket for the printer is pushed to the server at once, listed in the
 * ticket statistics and mailed to the service group; the mail store test logs in to the IMAP mailbox; with sync by
 * mail the agent mails its data to the central address, and the mail-in queue takes the server's data out of the
 * mailbox, applies it and keeps the mail with the handling date in its subject.
 */
class TicketMailTest
{
	/**
	 * the printer's address; the device group's IP range and addDevice use the same one, so the
	 * added printer falls into that group
	 */
	private static final String HOST = "127.0.0.111";
	@RegisterExtension
	static final AgentProcess.Printers printers = new AgentProcess.Printers(HOST);

	@Test
	void ticketIsMailedAndSyncMailIsRead(@TempDir Path dir) throws Exception
	{
		int smtpPort = AgentProcess.freePort(), imapPort = AgentProcess.freePort(), pop3Port = AgentProcess.freePort(), centralPort = AgentProcess.freePort();
		// GreenMail serves SMTP, IMAP and POP3 on the loopback address, each on its own port
		GreenMail greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP), new ServerSetup(pop3Port, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		greenMail.start();
		Process central = AgentProcess.startCentral(centralPort, dir.resolve("central"), dir.resolve("central.txt"));
		try (AgentProcess agent = new AgentProcess(dir.resolve("agent")))
		{
			agent.saveSmtp(smtpPort);
			// JSON written with ' for ", replaced at the end; syncMode 1 is sync by mail, and
			// runAtStart lets the mail-in queue read the mailbox as soon as the agent starts
			String sync = ("{'syncEnabled':true,'syncMode':1,'syncBidiEnabled':true,'disableEncrypt':true,'keepSyncMails':true,"
					+ "'syncMailAddress':'central@example.com','mailQueueIntervalConfig':{'intervalUnit':1,'interval':60,'runAtStart':true},"
					+ "'mailStoreConfig':{'mailStoreType':0,'mailStoreServer':'127.0.0.1','mailStorePort':" + imapPort
					+ ",'mailStoreUser':'agent','mailStorePasswd':'secret','clientSecret':''}}").replace('\'', '"');
			// first run: sync by HTTP with the central server stand-in, tickets go to it at once
			new ObjectMapper().readValue(sync.replace("\"syncMode\":1", "\"syncMode\":2,\"syncOnTicket\":true,\"syncServerPort\":" + centralPort),
					SyncConfig.class).save(agent.configPath(), true, false);
			// the mailbox user must exist before the mail store test logs in as agent with secret
			greenMail.setUser("agent@example.com", "agent", "secret");
			agent.start();
			agent.login("admin", "admin");
			// the agent id as QR code image
			byte[] png = agent.client.send(HttpRequest.newBuilder(URI.create(agent.base + "/json/system/qrimage.png")).build(),
					HttpResponse.BodyHandlers.ofByteArray()).body();
			// the agent id read from the QR code names the central server's directory and is part
			// of the sync mail subject
			String agentId = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
					ImageIO.read(new ByteArrayInputStream(png)))))).getText();

			// the mail store test: the GreenMail mailbox answers (IMAP, POP3), a wrong password is refused
			agent.json("/json/network/testMailStore?syncConfig=" + enc(sync));
			// the ":port," replacement matches only the mailStorePort value, which is the one port
			// followed by a comma
			String pop3 = sync.replace("\"mailStoreType\":0", "\"mailStoreType\":5").replace(":" + imapPort + ",", ":" + pop3Port + ",");
			agent.json("/json/network/testMailStore?syncConfig=" + enc(pop3));
			assertTrue(agent.get("/json/network/testMailStore?syncConfig=" + enc(sync.replace("secret", "wrong"))).body().contains("\"success\":false"));

			// port 1161 is where snmpsimd answers for the printer
			put(agent, "/json/system/snmpConfig", "{'snmpSettings':[{'snmpConfigId':'1','configName':'Default','community':'colour','snmpPort':1161}]}");
			put(agent, "/json/master/contacts/recipients", "{'contactType':4,'name1':'Service Desk','mail':'service@example.com'}");
			JsonNode manager = new ObjectMapper().readTree(agent.get("/json/master/contacts/manager").body()).get("data").get(0);
			put(agent, "/json/master/contacts/recipientGroups", "{'groupName':'Service','isDefaultService':true,'recipients':[" + manager + "]}");
			// with autoAssign and a one-address range, the added printer joins this group, whose
			// doTicketNotification mails its tickets
			put(agent, "/json/devices/deviceGroups", "{'groupName':'Office','autoAssign':true,'doTicketNotification':true,"
					+ "'ipRanges':[{'fromIp':'127.0.0.111','toIp':'127.0.0.111'}]}");
			// exactly one printer found at the address
			assertTrue(agent.post("/json/devices/addDevice", Map.of("deviceIp", HOST)).body().contains("\"printDevices\":1"));
			String deviceId = new ObjectMapper().readTree(agent.get("/json/devices/printDevices?start=0&limit=50").body()).at("/data/0/deviceId").asText();
			String ticket = agent.client.send(HttpRequest.newBuilder(URI.create(agent.base + "/json/network/sendTicketMail"))
					.PUT(HttpRequest.BodyPublishers.ofString("{\"deviceId\":\"" + deviceId + "\",\"ticketEmail\":\"user@example.com\","
							+ "\"ticketText\":\"Paper jam in tray 2\"}")).build(), HttpResponse.BodyHandlers.ofString()).body();
			assertTrue(ticket.contains("\"success\":true"), ticket);
			JsonNode tickets = new ObjectMapper().readTree(agent.get("/json/statistics/tickets?start=0&limit=50").body());
			assertEquals(1, tickets.path("total").asInt(), tickets.toString());
			assertTrue(tickets.at("/data/0").has("ticketServerityLevelDesc"), tickets.toString());
			String html = agent.get("/json/statistics/getHTMLTicket?ticketFile=" + enc(tickets.at("/data/0/ticketFile").asText())).body();
			assertTrue(html.contains("Paper jam in tray 2") && html.contains("user@example.com"), html);
			// the ticket at the central server (filed under the agent id of the QR code)
			Path pushed = dir.resolve("central").resolve(agentId).resolve("pushTicket");
			// waits up to 20 × 250 ms = 5 s for the central server to file the ticket pushed by
			// syncOnTicket
			for (int i = 0; i < 20 && !Files.isDirectory(pushed); i++)
				Thread.sleep(250);
			assertTrue(Files.list(pushed).anyMatch(f -> f.toString().endsWith("ticketData.xml") && read(f).contains("Paper jam in tray 2")));
			// the agent's data, queued as mail to the central address
			agent.json("/json/system/syncAgentData?force=true&syncConfig=" + enc(sync));
			// the agent is stopped before the server's mail arrives, so the mail-in queue first
			// sees it at the next start
			agent.close();

			// the server's answer in the agent's mailbox: a new recipient; second run with sync by mail
			String xml = "<agentSyncData><agentId>" + agentId + "</agentId><syncRequiredVersion>0</syncRequiredVersion><syncTimestamp>2026-01-01 10:00:00.0"
					+ "</syncTimestamp><syncVersion>3</syncVersion><recipients><recipient><contactId>c1</contactId><contactType>4</contactType>"
					+ "<name1>Central Service</name1><mail>central-service@example.com</mail></recipient></recipients></agentSyncData>";
			// delivered straight into the agent's mailbox, without SMTP
			greenMail.getManagers().getUserManager().getUser("agent").deliver(syncMail(agentId, xml));
			// the config as written: sync by mail, mail store over IMAP
			new ObjectMapper().readValue(sync, SyncConfig.class).save(agent.configPath(), true, false);
			agent.start();
			assertTrue(GreenMailUtil.getBody(waitForMail(greenMail, "service@example.com", "Ticket ")).contains("Paper jam in tray 2"));
			MimeMessage syncMail = waitForMail(greenMail, "central@example.com", "Agent Sync ");
			assertEquals("Agent Sync " + agentId, syncMail.getSubject());
			assertTrue(((MimeMultipart) syncMail.getContent()).getBodyPart(1).getFileName().matches("agentdata.*\\.scd"));
			String[] left = inbox(imapPort);
			// up to 40 × 250 ms = 10 s until the inbox holds one mail whose subject starts with
			// "[", the kept mail renamed with its handling date; an empty array means the agent
			// was changing the folder
			for (int i = 0; i < 40 && !(left.length == 1 && left[0].startsWith("[")); i++, left = inbox(imapPort))
				Thread.sleep(250);
			assertEquals(1, left.length, Arrays.toString(left));
			assertTrue(left[0].matches("\\[\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d\\] Agent Sync " + agentId), left[0]);
			agent.login("admin", "admin");
			String managers = agent.get("/json/master/contacts/manager").body();
			// the recipient from the server's mail is added and the one saved in the GUI stays
			assertTrue(managers.contains("Central Service") && managers.contains("Service Desk"), managers);
		}
		finally
		{
			// runs after the agent is closed by the try, also when an assertion fails
			greenMail.stop();
			central.destroy();
		}
	}

	/** a mail of the central server with the sync data XML as archive agentdata_....scd */
	private static MimeMessage syncMail(String agentId, String xml) throws Exception
	{
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip))
		{
			// a zip archive holding the XML; the attachment name carries the .scd ending the agent
			// looks for
			out.putNextEntry(new ZipEntry("agentdata_20260101_100000_000.xml"));
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(zip.toByteArray(), "application/octet-stream")));
		part.setFileName("agentdata_20260101_100000_000.scd");
		// a message built only for direct delivery needs no session
		MimeMessage mail = new MimeMessage((Session) null);
		mail.setFrom(new InternetAddress("central@example.com"));
		mail.setRecipients(Message.RecipientType.TO, "agent@example.com");
		mail.setSubject("Agent Sync " + agentId);
		mail.setContent(new MimeMultipart(part));
		// sets the headers from the content before delivery
		mail.saveChanges();
		return mail;
	}

	/** the subjects in the agent's IMAP inbox, none while the agent changes it */
	private static String[] inbox(int port) throws Exception
	{
		Store store = Session.getInstance(new Properties()).getStore("imap");
		store.connect("127.0.0.1", port, "agent", "secret");
		try
		{
			Folder folder = store.getFolder("INBOX");
			// read-only, so checking does not alter the agent's mail
			folder.open(Folder.READ_ONLY);
			String[] subjects = new String[folder.getMessageCount()];
			// IMAP message numbers start at 1
			for (int i = 0; i < subjects.length; i++)
				subjects[i] = folder.getMessage(i + 1).getSubject();
			return subjects;
		}
		catch (MessagingException e)
		{
			return new String[0]; // a message expunged meanwhile by the agent
		}
		finally
		{
			store.close();
		}
	}

	private static MimeMessage waitForMail(GreenMail greenMail, String to, String subject) throws Exception
	{
		// 40 tries, 250 ms apart, about 10 s; the first mail with the recipient and subject prefix
		// is returned
		for (int i = 0; i < 40; i++, Thread.sleep(250))
			for (MimeMessage m : greenMail.getReceivedMessages())
				if (GreenMailUtil.getAddressList(m.getAllRecipients()).contains(to) && m.getSubject().startsWith(subject))
					return m;
		throw new AssertionError("no mail to " + to);
	}

	/**
	 * wraps the checked exception so the method can be used inside a lambda
	 */
	private static String read(Path file)
	{
		try
		{
			return Files.readString(file);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * the JSON config sent as a query parameter
	 */
	private static String enc(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** saves one object (JSON with ' for ") as the GUI does */
	private static void put(AgentProcess agent, String path, String object) throws Exception
	{
		agent.save(path, object.replace('\'', '"'));
	}
}
