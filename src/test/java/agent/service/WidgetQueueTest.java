/*
 * Drives one agent process through three starts against a RabbitMQ broker on the local default
 * port, and is skipped when nothing listens there. The first start stores a fresh dealer number on
 * the client contact and reads the agent id from the health page. The second start, run with the
 * thin agent service argument, gets a thin agent's sync data on the dealer's thin agent exchange;
 * it must answer and save the printer. The third start must take a toner status from the widget
 * queue named from dealer and agent id. The cleanup deletes the exchange and queues built from the
 * same two names.
 */
package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import components.base.mapper.XMLMapper;
import components.common.rabbitmq.AmqSupplyWidgetData;
import components.core.contacts.Location;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.thinagent.ThinAgentClient;
import components.core.thinagent.ThinAgentSyncData;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's message queues (broker on 127.0.0.1:5672, skipped without one): a thin agent hands its printer to the
 * master agent, then the supply widget of that printer reports a toner status.
 */
class WidgetQueueTest
{
	/**
	 * Parses the JSON bodies that the agent's GUI endpoints return.
	 */
	private final ObjectMapper json = new ObjectMapper();
	/**
	 * Set during the first start and read by both publishes and by the queue names in the cleanup.
	 */
	private String agentId;

	@Test
	void thinAgentDeviceThenSupplyWidgetStatus(@TempDir Path dir) throws Exception
	{
		// A TCP connect with a one-second timeout: any failure aborts the test as skipped instead
		// of failing it, before any agent or broker connection is opened.
		try (Socket s = new Socket())
		{
			s.connect(new InetSocketAddress("127.0.0.1", 5672), 1000);
		}
		catch (Exception e)
		{
			Assumptions.abort("no Rabbit MQ broker on 127.0.0.1:5672");
		}
		// System.nanoTime makes the dealer number differ per run, so this run's exchange and
		// queues don't meet leftovers from earlier runs on the same broker.
		String dealer = "D" + System.nanoTime();
		// One process object over one temp directory for all three starts, so the stored dealer
		// number, the saved printer and the configuration carry over from start to start.
		AgentProcess agent = new AgentProcess(dir);
		// The client library's default factory settings (localhost, port 5672); this one channel
		// serves both the thin agent and the widget steps.
		try (Connection connection = new ConnectionFactory().newConnection(); Channel channel = connection.createChannel())
		{
			// the client's dealer number, set in the GUI, names the agent's queues from the next start on
			try (AgentProcess a = start(agent))
			{
				// Takes the first client contact as the GUI returns it and changes only its
				// number, so saving the whole object keeps its other fields.
				ObjectNode client = (ObjectNode) json.readTree(a.get("/json/master/contacts/client").body()).at("/data/0");
				client.put("contactNo", dealer);
				a.save("/json/master/contacts/client", client.toString());
				// The non-greedy group stops at the first closing tag, giving just the id text.
				Matcher m = Pattern.compile("<agentId>(.+?)</agentId>").matcher(a.get("/json/system/health").body());
				assertTrue(m.find());
				agentId = m.group(1);
			}

			// a thin agent sends its printer (status widget, one toner) to the master's queue and gets an answer
			try (AgentProcess a = start(agent, "-thinAgentService987654321"))
			{
				// A server-named queue bound with routing key thin1, declared before the publish
				// so that an answer the master routes to thin1 cannot be lost.
				String answers = channel.queueDeclare().getQueue();
				channel.queueBind(answers, dealer + "_thinagent", "thin1");
				ThinAgentSyncData data = new ThinAgentSyncData(true);
				data.agentId = "thin1";
				data.thinAgentClient = new ThinAgentClient();
				data.thinAgentClient.agentId = "thin1";
				data.thinAgentClient.agentName = "Branch thin agent";
				data.agentLocation = new Location();
				data.agentLocation.contactId = "loc-thin1";
				data.agentLocation.company = "Branch office";
				NetworkDevice device = new NetworkDevice("thin1");
				// The sync data and the device carry the same id, which the later lookups use.
				device.deviceId = data.deviceId = "dev-thin1";
				device.name = "Branch printer";
				device.ipAddress = "127.0.0.88";
				device.macAddress = "00:11:22:33:44:88";
				device.manufacturer = "Kyocera";
				device.model = "ECOSYS M3550idn";
				device.managed = device.useStatusWidget = true;
				device.initPrintDevice();
				device.printDevice.serialNo = "KYO-THIN1";
				Toner toner = new Toner();
				toner.tonerId = "ton-thin1";
				toner.deviceId = device.deviceId;
				toner.tonerIndex = 1;
				toner.tonerDescription = "Black toner";
				device.printDevice.toners.add(toner);
				PrintCounter counter = new PrintCounter();
				counter.deviceId = device.deviceId;
				counter.counterId = 5;
				// The chained assignment gives all three counters 12345; total is the one read
				// back from the master.
				counter.lifeCount = counter.total = counter.totalMono = 12345;
				counter.counterDate = counter.counterCheckDate = new Timestamp(System.currentTimeMillis());
				device.printDevice.counters.add(counter);
				TonerLevel level = new TonerLevel();
				level.tonerLevelId = 7;
				level.tonerId = toner.tonerId;
				level.deviceId = device.deviceId;
				level.tonerPercentLevel = 4;
				level.tonerLevelDate = level.tonerLevelCheckDate = counter.counterDate;
				toner.tonerLevels.add(level);
				data.tonerExtraData.add(data.tonerExtraData.createTonerExtraData(toner));
				data.smtpDeviceData = device;
				// Routed by the master's agent id on the dealer's exchange; the body is the sync
				// data as XML.
				channel.basicPublish(dealer + "_thinagent", agentId, null, xml(data));

				GetResponse answer = null;
				// Polls up to 80 times, 250 ms apart (about 20 s), with auto-ack; basicGet returns
				// null while the queue is empty, so the loop ends at the first message.
				for (int i = 0; i < 80 && answer == null; i++, Thread.sleep(250))
					answer = channel.basicGet(answers, true);
				assertNotNull(answer, "no answer to the thin agent");
				assertTrue(new String(answer.getBody()).contains("<targetAgentId>thin1</targetAgentId>"));
				// The printer as the master stored it: its location contact comes from the thin
				// agent's location and its counter from the one sent.
				JsonNode got = json.readTree(a.get("/json/devices/getDevice?deviceId=dev-thin1").body()).at("/data/0");
				assertTrue(got.at("/useStatusWidget").asBoolean(), got.toString());
				assertEquals("loc-thin1", got.at("/contactId").asText());
				assertEquals(12345, got.at("/printDevice/counters/0/total").asInt(), got.toString());
				assertTrue(a.get("/json/system/thinAgentClients").body().contains("\"agentId\":\"thin1\""));
			}

			// the saved printer uses a status widget: its widget queue is consumed; a supply status sets the toner's
			try (AgentProcess a = start(agent))
			{
				AmqSupplyWidgetData status = new AmqSupplyWidgetData();
				status.deviceId = "dev-thin1";
				status.tonerId = "ton-thin1";
				status.tonerStatusValue = 2;
				status.tonerStatusMessageShort = "Delivered";
				status.tonerStatusMessageLong = "Toner delivered to the branch office";
				// The default exchange routes by queue name, so the message reaches the widget
				// queue only if the agent has declared it.
				channel.basicPublish("", dealer + "_" + agentId + "_widget", null, xml(status));
				JsonNode got = null;
				// Polls about 20 s for status value 2; if it never comes, got holds the last read
				// and the asserts below print it.
				for (int i = 0; i < 80; i++, Thread.sleep(250))
				{
					got = json.readTree(a.get("/json/devices/getDevice?deviceId=dev-thin1").body()).at("/data/0/printDevice/toners/0");
					if (got.at("/statusMessageValue").asInt() == 2)
						break;
				}
				assertEquals("Delivered", got.at("/statusMessageShort").asText(), got.toString());
				assertEquals("Toner delivered to the branch office", got.at("/statusMessageLong").asText());
			}
		}
		finally
		{
			// A separate connection, because the one above is closed by now or may never have
			// opened.
			try (Connection connection = new ConnectionFactory().newConnection(); Channel channel = connection.createChannel())
			{
				channel.exchangeDelete(dealer + "_thinagent");
				// Deletes all four agent queue names, including the ones this test does not use.
				for (String suffix : new String[] { "_widget", "_rpc", "_ticket", "_thinagent" })
					channel.queueDelete(dealer + "_" + agentId + suffix);
			}
		}
	}

	/**
	 * Moves an existing log aside under a unique name, so each start writes a fresh log. Returns
	 * the same object, so each try block closes it at its end and it stays usable for the next
	 * start.
	 */
	private static AgentProcess start(AgentProcess agent, String... args) throws Exception
	{
		if (Files.exists(agent.log))
			Files.move(agent.log, agent.log.resolveSibling("agent0.log." + System.nanoTime()));
		agent.start(args);
		agent.login("admin", "admin");
		return agent;
	}

	/**
	 * Serializes with the project's XMLMapper into a byte array for the message body.
	 */
	private static byte[] xml(Object data) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLMapper.toXMLStream(data, out);
		return out.toByteArray();
	}
}
