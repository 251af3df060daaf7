package components.common.scheduler;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Base of the application's schedulers: a named {@link TaskScheduler} logging to the given logger.
 */
public class BaseScheduler extends TaskScheduler
{
	/** held by jobs of any scheduler that must not run at the same time (scans, clearings, backups) */
	public static final ReentrantLock lock = new ReentrantLock();

	/**
	 * Without a logger, TaskScheduler falls back to the logger named "scheduler".
	 */
	public BaseScheduler(Logger logger, String name)
	{
		super(logger, name);
	}
}
