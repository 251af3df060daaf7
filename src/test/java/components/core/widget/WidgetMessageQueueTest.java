/*
 * Checks two agent widget paths. The message queue is shown to persist a newly added message so
 * that a reload returns it, and any existing store file in config/ is kept aside and put back
 * afterwards. A Kyocera widget config is sent to a local socket on port 53000 and read as ASCII,
 * and its JSON must hold the service widget URL but not the isServiceWidget flag.
 */
package components.core.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.agent.widget.KyoWidgetInstaller;
import components.agent.widget.WidgetMessageQueue;
import components.common.rabbitmq.AmqSupplyWidgetData;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

class WidgetMessageQueueTest
{
	/** A queued widget message is saved at once and comes back when the queue is loaded again (after a restart) */
	@Test
	void queueSurvivesSaveAndLoad() throws Exception
	{
		File dir = new File("config");
		// madeDir is true only when this test created config/, so only then is the folder removed
		// at the end.
		boolean madeDir = dir.mkdirs();
		File store = new File(dir, "messageQueue.obj");
		File backup = new File(dir, "messageQueue.obj.testbak");
		boolean hadStore = store.exists();
		// An existing queue file is copied aside so that the message added here does not stay in
		// it.
		if (hadStore)
			Files.copy(store.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try
		{
			WidgetMessageQueue queue = WidgetMessageQueue.initInstance("agent1");
			queue.loadMessageQueue();
			// The count is taken after a load, so the check below works whatever an existing store
			// already held.
			int before = queue.messageQueue.size();
			AmqSupplyWidgetData data = new AmqSupplyWidgetData();
			data.deviceId = "dev1";
			data.tonerId = "toner1";
			data.tonerStatusValue = WidgetBroker.statusOrdered;
			queue.addMessage(data);

			// Loading again reads the file that addMessage wrote, so the new message must be the
			// last entry.
			queue.loadMessageQueue();
			assertEquals(before + 1, queue.messageQueue.size());
			AmqSupplyWidgetData loaded = (AmqSupplyWidgetData) queue.messageQueue.get(queue.messageQueue.size() - 1);
			assertEquals("dev1", loaded.deviceId);
			assertEquals("toner1", loaded.tonerId);
			assertEquals(WidgetBroker.statusOrdered, loaded.tonerStatusValue);
		}
		finally
		{
			if (hadStore)
				Files.move(backup.toPath(), store.toPath(), StandardCopyOption.REPLACE_EXISTING);
			else
				store.delete();
			// dir.delete removes the folder only if it is empty, and by this point store has been
			// deleted.
			if (madeDir)
				dir.delete();
		}
	}

	/** The widget config sent to port 53000 of a Kyocera device carries the service widget URL, not the @XmlTransient flag */
	@Test
	void kyoWidgetConfigHoldsUrlWithoutTransientFlag() throws Exception
	{
		try (ServerSocket device = new ServerSocket(53000, 1, InetAddress.getByName("127.0.0.96")))
		{
			assertTrue(new KyoWidgetInstaller().sendWidgetConfig("127.0.0.96", "http://127.0.0.1:8080/widget"));
			try (Socket socket = device.accept())
			{
				// readAllBytes returns only when the installer closes its side, so message holds
				// the whole JSON text.
				String message = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
				assertTrue(message.startsWith("{\"Action\":\"SaveWidgetData\",\"Configuration\":{") && message.contains("\"serviceWidgetUrl\":\"http://127.0.0.1:8080/widget\""), message);
				assertFalse(message.contains("isServiceWidget"), message);
			}
		}
	}
}
