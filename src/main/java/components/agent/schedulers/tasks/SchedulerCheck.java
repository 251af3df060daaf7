/*
 * Watchdog task, marked deprecated, that restarts a scheduler when one of that scheduler's enabled
 * tasks is overdue. runTask takes the task lock and checks the scheduler running this task first,
 * then the regulary-notification scheduler from ScheduleManager. Both checks use the same one-hour
 * staleness rule, and each restarts its scheduler at most once per run.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.ScheduleManager;
import components.base.log.LogManager;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.common.scheduler.TaskScheduler;
import components.core.error.AgentErrorHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Check the status of the registered Schedulers
 */
@Deprecated
public class SchedulerCheck extends Task {
	
	public SchedulerCheck(String a_childClassName) {
		super(a_childClassName);
		
		// Runs every five minutes.
		TaskIntervalConfig taskIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 5, false);
		taskIntervalConfig.setHours(true);
		taskIntervalConfig.setDays(true);
		this.setTaskIntervalConfig(taskIntervalConfig);
	}
	
	@Override
	public boolean runTask() {
		try {
			if(!getTaskLock().tryLock()) {
				// When another run holds the task lock, this run checks nothing and returns false.
				return false;
			}
			checkRegularyJobs();
			checkRegularyNotifications();
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			// An exception in either check goes to the error handler, and the run still returns
			// true. An exception in the first check means the second check is skipped.
			return true;
		} finally {
			if(getTaskLock().isHeldByCurrentThread()) {
				getTaskLock().unlock();
			}
		}
		return true;
	}
	
	private void checkRegularyJobs() throws Exception {
		boolean a_needRestart = false;
		TaskScheduler a_checkScheduler = this.getScheduler();
		for(Task a_task : (List<Task>) (List) a_checkScheduler.getTasks()) {
			if(!a_task.isEnabled()) continue;
			// Disabled tasks, and tasks with no planned next run, are never counted as stale.
			if(a_task.getNextRun() == null) continue;
			GregorianCalendar a_taskNextPlanned = new GregorianCalendar();
			a_taskNextPlanned.setTime(a_task.getNextRun());
			// A task is stale once its next run plus one hour is before now. With next run 10:00
			// and now 11:05, 11:00 is before 11:05, so the task is stale; at 10:45 it would not
			// be.
			a_taskNextPlanned.add(Calendar.HOUR,1);
			GregorianCalendar a_now = new GregorianCalendar();
			a_now.setTime(new Date());
			if(a_taskNextPlanned.before(a_now)) {
				LogManager.logger.getLog().warning("Scheduler: " + a_checkScheduler.getClass().getSimpleName() + ". Detected staled Timerjob for Timer: " + a_task.getClass().getSimpleName() + " -> " + a_task.getNextRun());
				LogManager.logger.getLog().warning("Restarting scheduler: " + a_checkScheduler.getClass().getSimpleName());
				// Only a flag is set here, so every stale task is logged before one restart after
				// the loop.
				a_needRestart = true;
			}
		}
		if(a_needRestart) {
			// The scheduler is stopped with false and then started. Reflection errors from start
			// are logged here; other exceptions propagate to runTask.
			a_checkScheduler.stop(false);
			try {
				a_checkScheduler.start();
			} catch (InstantiationException | IllegalAccessException
					| NoSuchMethodException | SecurityException
					| IllegalArgumentException | InvocationTargetException e) {
				AgentErrorHandler.handleException(e);
			}
		}
	}
	
	private void checkRegularyNotifications() throws Exception {
		boolean a_needRestart = false;
		// Same check as checkRegularyJobs, applied to the regulary-notification scheduler.
		TaskScheduler a_checkScheduler = ScheduleManager.getInstance().getRegularyNotification();
		for(Task a_task : (List<Task>) (List) a_checkScheduler.getTasks()) {
			if(!a_task.isEnabled()) continue;
			if(a_task.getNextRun() == null) continue;
			GregorianCalendar a_taskNextPlanned = new GregorianCalendar();
			a_taskNextPlanned.setTime(a_task.getNextRun());
			a_taskNextPlanned.add(Calendar.HOUR,1);
			GregorianCalendar a_now = new GregorianCalendar();
			a_now.setTime(new Date());
			if(a_taskNextPlanned.before(a_now)) {
				LogManager.logger.getLog().warning("Scheduler: " + a_checkScheduler.getClass().getSimpleName() + ". Detected staled Timerjob for Timer: " + a_task.getClass().getSimpleName() + " -> " + a_task.getNextRun());
				LogManager.logger.getLog().warning("Restarting scheduler: " + a_checkScheduler.getClass().getSimpleName());
				a_needRestart = true;
			}
		}
		if(a_needRestart) {
			a_checkScheduler.stop(false);
			try {
				a_checkScheduler.start();
			} catch (InstantiationException | IllegalAccessException
					| NoSuchMethodException | SecurityException
					| IllegalArgumentException | InvocationTargetException e) {
				AgentErrorHandler.handleException(e);
			}
		}
	}
}
