package components.core.widget;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Queue of widget messages waiting to be sent to the server; the one instance of the agent is kept here.
 * Each added message is saved at once, so the queue survives a restart.
 */
public abstract class BaseWidgetMessageQueue
{
	/**
	 * Set by the subclass. While it is null, WidgetBroker queues nothing.
	 */
	protected static BaseWidgetMessageQueue instance = null;

	public String agentId;
	/**
	 * Copy-on-write, so the sender can iterate while messages are added.
	 */
	protected final List<Object> messageQueue = new CopyOnWriteArrayList<>();
	/** notified when messages wait to be sent */
	protected final Object queueNotify = new Object();

	/** Queues the message, saves the queue and wakes the sender */
	public void addMessage(Object message)
	{
		this.messageQueue.add(message);
		// Saved before the sender is woken, so every message the sender sees is already in the
		// queue file.
		saveMessageQueue();
		synchronized (this.queueNotify)
		{
			this.queueNotify.notifyAll();
		}
	}

	/** Writes the waiting messages to the queue file */
	public abstract void saveMessageQueue();

	/** Replaces the waiting messages by those of the queue file */
	public abstract void loadMessageQueue();
}
