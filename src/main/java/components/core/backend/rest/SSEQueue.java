package components.core.backend.rest;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The server-sent events waiting to be pushed to one backend session, oldest first.
 */
public class SSEQueue extends ConcurrentLinkedQueue<String>
{
	/**
	 * Fixed serialization id, since the queue is Serializable through ConcurrentLinkedQueue.
	 */
	private static final long serialVersionUID = 1L;
}
