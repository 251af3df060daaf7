package components.base.log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Log handler that keeps the published messages in a queue until they are polled.
 */
public class LogEntryHandler extends Handler
{
	/**
	 * The queue is unbounded, so entries pile up until they are polled or cleared.
	 */
	private final Queue<LogEntry> entries = new ConcurrentLinkedQueue<>();

	@Override
	public void publish(LogRecord record)
	{
		// The handler's level and filter apply here, and nothing below them is queued.
		if (isLoggable(record)) entries.add(new LogEntry(record));
	}

	/** @return the oldest entry not yet polled, null if none */
	public LogEntry poll()
	{
		return entries.poll();
	}

	/** drops all entries */
	public void clear()
	{
		entries.clear();
	}

	@Override
	public void flush()
	{
		// entries stay in memory until polled: nothing to write out
	}

	@Override
	public void close()
	{
		entries.clear();
	}
}
