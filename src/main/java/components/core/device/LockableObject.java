package components.core.device;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * A device bean guarded by a read/write lock (devices and supplies are changed by the tracking and the REST threads).
 */
public abstract class LockableObject extends DeviceObject
{
	/**
	 * Private and transient, so neither copyFieldsFrom nor serialization carries it; each object
	 * keeps its own lock.
	 */
	private final transient ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public void getReadLock()
	{
		lock.readLock().lock();
	}

	/** Releases a read lock of this thread; none held is no error (callers release in finally blocks). */
	public void releaseReadLock()
	{
		// getReadHoldCount counts this thread's holds only; unlocking without one would throw
		// IllegalMonitorStateException.
		if (lock.getReadHoldCount() > 0)
			lock.readLock().unlock();
	}

	public void getWriteLock()
	{
		lock.writeLock().lock();
	}

	/** Takes the write lock, logging when another thread holds it. */
	public void getWriteLock(Logger logger)
	{
		// tryLock only decides whether to log; the method returns holding the lock either way.
		if (!lock.writeLock().tryLock())
		{
			logger.fine("Waiting for write lock of " + this);
			lock.writeLock().lock();
		}
	}

	/** Releases the write lock if this thread holds it (e.g. StoreHandler.persistAlerts releases its caller's lock). */
	public void releaseWriteLock()
	{
		// A reentrant hold is released once per call; unlocking a lock of another thread would
		// throw.
		if (lock.isWriteLockedByCurrentThread())
			lock.writeLock().unlock();
	}

	public void releaseWriteLock(Logger logger)
	{
		releaseWriteLock();
		logger.finest("Released write lock of " + this);
	}

}
