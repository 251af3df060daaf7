package components.base.locking;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A read/write lock with explicit get/release calls: many readers or one writer.
 */
public class ReadWriteLockObject
{
	/**
	 * The lock is reentrant: a writer may also take the read lock, but a reader cannot upgrade to
	 * the write lock without deadlocking.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/** waits until no writer holds the lock and takes a read lock */
	public void getReadLock()
	{
		lock.readLock().lock();
	}

	public void releaseReadLock()
	{
		// Releasing a lock the current thread does not hold throws IllegalMonitorStateException.
		lock.readLock().unlock();
	}

	/** waits until no reader or other writer holds the lock and takes the write lock */
	public void getWriteLock()
	{
		lock.writeLock().lock();
	}

	public void releaseWriteLock()
	{
		lock.writeLock().unlock();
	}
}
