package components.base.locking;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A list guarded by a read/write lock that its users take explicitly around iterations and changes.
 */
public class ReadWriteLockList<T> extends ArrayList<T>
{
	private static final long serialVersionUID = 1L;

	/**
	 * ArrayList's own methods never take this lock, so callers must wrap each access in a
	 * get/release pair.
	 */
	private final transient ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public void getReadLock()
	{
		lock.readLock().lock();
	}

	public void releaseReadLock()
	{
		lock.readLock().unlock();
	}

	public void getWriteLock()
	{
		lock.writeLock().lock();
	}

	public void releaseWriteLock()
	{
		lock.writeLock().unlock();
	}
}
