package components.common.scheduler;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;

import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A job run by a {@link TaskScheduler} whenever its {@link TaskIntervalConfig} makes it due.
 */
public abstract class Task
{
	/** id of the agent the task works for */
	protected String id;

	private TaskIntervalConfig taskIntervalConfig;
	private TaskScheduler scheduler;
	private final ReentrantLock taskLock = new ReentrantLock();
	/** guards the run state; not the task itself, whose subclasses synchronize on it for their own calls */
	private final Object state = new Object();
	private Date lastRun;
	private Date nextRun;
	private boolean enabled = true;
	private boolean executeOnStale = false;
	private boolean trackTask = false;
	private boolean logExecution = true;
	private int staledHours = 1;
	/**
	 * Set and cleared only under state but read without it, so isRunning and interrupt need no
	 * lock; non-null exactly while a run is going.
	 */
	private volatile Thread runner;

	public Task(String id)
	{
		this.id = id;
	}

	/**
	 * Does the work of the task.
	 * @return false if the task could not do its work this time
	 */
	public abstract boolean runTask();

	/** the lock a run holds, so that runs of the same task do not overlap */
	public ReentrantLock getTaskLock()
	{
		return taskLock;
	}

	public void setTaskIntervalConfig(TaskIntervalConfig taskIntervalConfig)
	{
		synchronized (state)
		{
			setTaskIntervalConfigInt(taskIntervalConfig);
			// Replanned only while started, because start() plans every task anyway; this is not a
			// start, so runAtStart is not applied.
			if (scheduler != null && scheduler.isStarted()) planNextRun(new Date());
		}
	}

	/** sets the interval config without replanning (for constructors) */
	protected void setTaskIntervalConfigInt(TaskIntervalConfig taskIntervalConfig)
	{
		this.taskIntervalConfig = taskIntervalConfig;
	}

	/** @return true if enabled and an interval config is set */
	public boolean isEnabled()
	{
		synchronized (state)
		{
			return enabled && taskIntervalConfig != null;
		}
	}

	public void setEnabled(boolean enabled)
	{
		synchronized (state)
		{
			this.enabled = enabled;
		}
	}

	public Date getNextRun()
	{
		synchronized (state)
		{
			return nextRun;
		}
	}

	public Date getLastRun()
	{
		synchronized (state)
		{
			return lastRun;
		}
	}

	/** sets the time of the last run, e.g. taken from stored data at startup */
	public void setLastRun(Date lastRun)
	{
		synchronized (state)
		{
			this.lastRun = lastRun;
		}
	}

	public TaskScheduler getScheduler()
	{
		return scheduler;
	}

	void setScheduler(TaskScheduler scheduler)
	{
		this.scheduler = scheduler;
	}

	/** @param executeOnStale run at once on start when a planned run was missed since the last run */
	public void setExecuteOnStale(boolean executeOnStale)
	{
		this.executeOnStale = executeOnStale;
	}

	/** @param trackTask let the {@link TaskWatchDog} restart the scheduler when this task is stale */
	public void setTrackTask(boolean trackTask)
	{
		this.trackTask = trackTask;
	}

	public boolean isTrackTask()
	{
		return trackTask;
	}

	/** @param logExecution write start and end of each run to the scheduler log */
	public void setLogExecution(boolean logExecution)
	{
		this.logExecution = logExecution;
	}

	/** @param staledHours hours after the planned run after which the task counts as stale */
	public void setStaledHours(int staledHours)
	{
		this.staledHours = staledHours;
	}

	public boolean isRunning()
	{
		return runner != null;
	}

	/** @return true if the planned run is more than the staled hours overdue and the task is not running */
	public boolean isStale(Date now)
	{
		synchronized (state)
		{
			// The L keeps the product a long. Example: staledHours 1, planned 10:00, checked at
			// 11:00:01 gives 3600001 > 3600000, so the task is stale.
			return !isRunning() && nextRun != null && now.getTime() - nextRun.getTime() > staledHours * 3600000L;
		}
	}

	/** plans the next run after the given time; on start also runAtStart and missed runs are taken into account */
	void planNextRun(Date from, boolean onStart)
	{
		synchronized (state)
		{
			if (taskIntervalConfig == null)
			{
				nextRun = null;
				return;
			}
			// missed is the run that should have followed the last one; if it lies before from, at
			// least one run was skipped.
			Date missed = lastRun == null ? null : taskIntervalConfig.getNextRun(lastRun);
			// On start, a task that is due gets nextRun = from, so the loop launches it on its
			// first pass.
			if (onStart && (taskIntervalConfig.runAtStart || (executeOnStale && missed != null && missed.before(from))))
				nextRun = from;
			else
				nextRun = taskIntervalConfig.getNextRun(from);
		}
	}

	void planNextRun(Date from)
	{
		synchronized (state)
		{
			planNextRun(from, false);
		}
	}

	/** starts a run on its own thread unless one is still going; nextRun keeps the planned time meanwhile */
	void launch()
	{
		synchronized (state)
		{
			// A second launch while a run is going does nothing. nextRun stays in the past until
			// the run ends, so the loop calls again every second and returns here each time.
			if (runner != null) return;
			runner = new Thread(this::execute, "Task-" + getClass().getSimpleName());
			// Daemon, so a running task does not keep the JVM alive.
			runner.setDaemon(true);
			runner.start();
		}
	}

	void interrupt()
	{
		Thread t = runner;
		if (t != null) t.interrupt();
	}

	/**
	 * Runs on the task's own thread. A run that returns false or throws leaves lastRun at the
	 * previous successful start.
	 */
	private void execute()
	{
		long start = System.currentTimeMillis();
		String name = getClass().getSimpleName();
		if (logExecution) LogManager.logger.getLogScheduler().info("Task " + name + " started.");
		boolean done = false;
		try
		{
			done = runTask();
		}
		catch (Exception e)
		{
			ErrorHandler.handleException(e);
		}
		finally
		{
			synchronized (state)
			{
				// The start time rather than the end, so the missed-run check at the next start
				// counts from when this run began.
				if (done) lastRun = new Date(start);
				// Cleared and replanned in one block, so the loop never sees the task idle with
				// its old, already passed nextRun and starts it twice.
				runner = null;
				planNextRun(new Date());
			}
		}
		// Read after the lock is released, so another thread may have replanned in between.
		if (logExecution) LogManager.logger.getLogScheduler().info(String.format("Task %s %s after %d ms, next run %s.",
				name, done ? "finished" : "did not complete", System.currentTimeMillis() - start, getNextRun()));
	}
}
