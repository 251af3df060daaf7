package components.common.scheduler;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

/**
 * Runs its tasks when they are due: a scheduler thread checks every second and starts each due, enabled task on
 * its own thread.
 */
public class TaskScheduler
{
	protected Logger logger;
	protected String name;
	/**
	 * Guarded by this; the loop works on a copy from getTasks, so add and clearTasks may run
	 * meanwhile.
	 */
	private final List<Task> tasks = new ArrayList<>();
	private volatile boolean started = false;
	private volatile boolean executingLongTask = false;
	private Thread thread;

	public TaskScheduler(Logger logger, String name)
	{
		this.logger = logger != null ? logger : Logger.getLogger("scheduler");
		this.name = name;
	}

	/**
	 * Adds a task to the scheduler.
	 * @return the task
	 */
	public synchronized <T extends Task> T add(T task) throws InstantiationException, IllegalAccessException,
			NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException
	{
		task.setScheduler(this);
		tasks.add(task);
		// planned already before the start, as tasks look at each other's next run (start() plans anew)
		task.planNextRun(new Date(), started);
		return task;
	}

	public synchronized List<Task> getTasks()
	{
		return new ArrayList<>(tasks);
	}

	/** starts the scheduler thread; tasks with runAtStart or a missed run are due at once */
	public synchronized void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException,
			SecurityException, IllegalArgumentException, InvocationTargetException
	{
		// Repeated starts do nothing. A start after stop plans again with onStart, so runAtStart
		// tasks run again on every restart, including restarts by the watchdog.
		if (started) return;
		started = true;
		Date now = new Date();
		for (Task task : tasks)
			task.planNextRun(now, true);
		thread = new Thread(this::loop, "Scheduler-" + name);
		thread.setDaemon(true);
		thread.start();
		logger.info("Scheduler " + name + " started with " + tasks.size() + " tasks.");
	}

	/**
	 * Stops the scheduler thread.
	 * @param force also interrupt the tasks that are running
	 */
	public synchronized void stop(boolean force)
	{
		if (!started) return;
		started = false;
		// The loop ends within a second through the interrupt or the flag. Running tasks go on
		// unless force is set, and nothing waits for them.
		thread.interrupt();
		if (force)
			for (Task task : tasks)
				task.interrupt();
		logger.info("Scheduler " + name + " stopped.");
	}

	public boolean isStarted()
	{
		return started;
	}

	/** removes all tasks */
	public synchronized void clearTasks()
	{
		tasks.clear();
	}

	/** plans the next run of every task anew, after a change of their interval configs */
	public synchronized void reScheduleTasks()
	{
		Date now = new Date();
		for (Task task : tasks)
			task.planNextRun(now);
	}

	public boolean isExecutingLongTask()
	{
		return executingLongTask;
	}

	/** @param executingLongTask true while a task runs much longer than usual, so it is not taken for stale */
	public void setExecutingLongTask(boolean executingLongTask)
	{
		this.executingLongTask = executingLongTask;
	}

	private void loop()
	{
		while (started)
		{
			Date now = new Date();
			for (Task task : getTasks())
			{
				Date next = task.getNextRun();
				// Due means nextRun at or before now. A task whose nextRun stays null (no config,
				// or no match) never runs.
				if (next != null && !next.after(now) && task.isEnabled() && !task.isRunning()) task.launch();
			}
			try
			{
				// Polling each second, so a run starts up to a second after its planned time.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
