package components.core.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;

import components.agent.widget.WidgetMessageQueue;
import components.common.rabbitmq.AmqSupplyWidgetData;

import java.io.File;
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
		boolean madeDir = dir.mkdirs();
		File store = new File(dir, "messageQueue.obj");
		File backup = new File(dir, "messageQueue.obj.testbak");
		boolean hadStore = store.exists();
		if (hadStore)
			Files.copy(store.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try
		{
			WidgetMessageQueue queue = WidgetMessageQueue.initInstance("agent1");
			queue.loadMessageQueue();
			int before = queue.messageQueue.size();
			AmqSupplyWidgetData data = new AmqSupplyWidgetData();
			data.deviceId = "dev1";
			data.tonerId = "toner1";
			data.tonerStatusValue = WidgetBroker.statusOrdered;
			queue.addMessage(data);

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
			if (madeDir)
				dir.delete();
		}
	}
}
