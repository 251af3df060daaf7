package components.common.store;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base of the managers that hand out the ids of new store records; subclasses keep the counters, loaded once
 * from the store, and guard them with the write lock.
 */
public class StoreIdManager
{
	/** true once the counters were loaded from the store */
	protected boolean loaded = false;

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/** waits for the (reentrant) write lock */
	public void getWriteLock() throws InterruptedException
	{
		// Interruptible: a waiting thread gives up with InterruptedException and holds no lock
		// afterwards.
		lock.writeLock().lockInterruptibly();
	}

	/** releases the write lock if the current thread holds it */
	public void releaseWriteLock()
	{
		// Can be called in a finally block even after getWriteLock was interrupted. Each call
		// releases one hold of the reentrant lock.
		if (lock.isWriteLockedByCurrentThread()) lock.writeLock().unlock();
	}
}
