package components.base.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Per thread values that, unlike ThreadLocal, can be listed and cleared from any thread. Values set for a thread are
 * removed (and reported to the listener) once the thread has ended; values set under an explicit id are shared by
 * all threads until removed.
 */
public class CleanableThreadLocal<T>
{
	/** told about each value removed for a thread */
	public interface RemoveListener<T>
	{
		void threadVarRemoved(T value, String threadName, long id, int remaining);
	}

	/**
	 * Threads are keyed by their Thread object. An ended thread stays until a later set, get or
	 * getValues runs cleanup.
	 */
	private final Map<Thread, T> threadValues = new HashMap<>();
	private final Map<Long, T> idValues = new HashMap<>();
	private final RemoveListener<T> listener;

	public CleanableThreadLocal(RemoveListener<T> listener)
	{
		this.listener = listener;
	}

	/** sets the value of the current thread */
	public synchronized void set(T value)
	{
		// Ended threads are dropped first, so the map does not grow with dead threads.
		cleanup();
		threadValues.put(Thread.currentThread(), value);
	}

	/** sets the value shared under the id */
	public synchronized void set(T value, long id)
	{
		// Id values are never touched by cleanup. Only clear removes them.
		idValues.put(id, value);
	}

	/** @return the value of the current thread, null if none */
	public synchronized T get()
	{
		cleanup();
		return threadValues.get(Thread.currentThread());
	}

	/** @return the value under the id, null if none */
	public synchronized T get(long id)
	{
		return idValues.get(id);
	}

	/** removes the value of the current thread */
	public synchronized void remove()
	{
		Thread thread = Thread.currentThread();
		// containsKey separates a stored null from no value, so a null value is still reported.
		if (threadValues.containsKey(thread)) removed(threadValues.remove(thread), thread);
	}

	/** forgets all values without telling the listener */
	public synchronized void clear()
	{
		threadValues.clear();
		idValues.clear();
	}

	/** @return all values held */
	public synchronized List<T> getValues()
	{
		cleanup();
		List<T> values = new ArrayList<>(threadValues.values());
		values.addAll(idValues.values());
		return values;
	}

	/** @return the number of values held */
	public synchronized int remaining()
	{
		return threadValues.size() + idValues.size();
	}

	/** removes the values of threads that have ended */
	private void cleanup()
	{
		for (Iterator<Map.Entry<Thread, T>> it = threadValues.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<Thread, T> entry = it.next();
			if (!entry.getKey().isAlive())
			{
				// The entry leaves the map before the listener is told, so remaining already
				// excludes it.
				it.remove();
				removed(entry.getValue(), entry.getKey());
			}
		}
	}

	private void removed(T value, Thread thread)
	{
		// This runs with this object's lock held. The listener must not wait on another thread
		// that uses this object.
		if (listener != null) listener.threadVarRemoved(value, thread.getName(), thread.getId(), remaining());
	}
}
