package components.common.scheduler;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Checks the schedulers every minute and restarts one whose tracked tasks are stale (overdue and not running),
 * unless it is executing a long task.
 */
public class TaskWatchDog
{
	private final List<TaskScheduler> schedulers = new ArrayList<>();
	private volatile Thread thread;

	public synchronized void addScheduler(TaskScheduler scheduler)
	{
		schedulers.add(scheduler);
	}

	public synchronized void start()
	{
		if (thread != null) return;
		Thread t = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted())
			{
				try
				{
					// Sleeps first, so the first check comes a minute after start.
					Thread.sleep(60000);
				}
				catch (InterruptedException e)
				{
					return;
				}
				check(new Date());
			}
		}, "TaskWatchDog");
		t.setDaemon(true);
		thread = t;
		t.start();
	}

	/** @param immediately false to wait (up to 5 s) until a check in progress has ended */
	public void stop(boolean immediately)
	{
		// Cleared before the interrupt so start() can create a new thread at once. This method is
		// not synchronized, so it does not wait for a running check to release the lock.
		Thread t = thread;
		thread = null;
		if (t == null) return;
		t.interrupt();
		if (!immediately)
			try
			{
				t.join(5000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
	}

	/** restarts every started scheduler with a stale tracked task */
	synchronized void check(Date now)
	{
		for (TaskScheduler scheduler : schedulers)
		{
			// Skipped while a long task runs, because its tasks may be overdue only because of
			// that task.
			if (!scheduler.isStarted() || scheduler.isExecutingLongTask()) continue;
			for (Task task : scheduler.getTasks())
			{
				if (task.isTrackTask() && task.isEnabled() && task.isStale(now))
				{
					LogManager.logger.getLogScheduler().warning("WatchDog: task " + task.getClass().getSimpleName()
							+ " is stale since " + task.getNextRun() + ", restarting scheduler " + scheduler.name);
					try
					{
						scheduler.stop(false);
						scheduler.start();
					}
					catch (Exception e)
					{
						ErrorHandler.handleException(e);
					}
					// At most one restart per scheduler and check; the restart plans every task
					// anew, which ends the staleness.
					break;
				}
			}
		}
	}
}
