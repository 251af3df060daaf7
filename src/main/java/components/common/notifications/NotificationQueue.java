package components.common.notifications;

import components.base.locking.ReadWriteLockList;

import java.util.logging.Logger;

/**
 * The locked queue of notifications waiting to be sent.
 */
public class NotificationQueue extends ReadWriteLockList<NotificationBase>
{
	private static final long serialVersionUID = 1L;

	public NotificationQueue()
	{
	}

	/** a snapshot of the given queue (take its read lock around) */
	public NotificationQueue(NotificationQueue queue)
	{
		// Takes no lock itself, so the caller must hold the given queue's read lock while it is
		// copied.
		addAll(queue);
	}

	public void getReadLock(Logger log)
	{
		// Logged before waiting, so a thread blocked on the lock shows this as its last message.
		log.finest("Waiting for notification queue read lock");
		getReadLock();
	}

	public void releaseReadLock(Logger log)
	{
		releaseReadLock();
		log.finest("Released notification queue read lock");
	}

	public void getWriteLock(Logger log)
	{
		log.finest("Waiting for notification queue write lock");
		getWriteLock();
	}

	public void releaseWriteLock(Logger log)
	{
		releaseWriteLock();
		log.finest("Released notification queue write lock");
	}
}
