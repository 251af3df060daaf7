/*
 * Checks TaskIntervalConfig.getNextRun on fixed local times, and that BaseScheduler runs an added
 * task soon after start and then plans its next run in the future.
 */
package components.common.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TaskSchedulerTest
{
	private static Date at(int day, int hour, int minute, int second)
	{
		// January 2026: the 5th is a Monday
		return new GregorianCalendar(2026, Calendar.JANUARY, day, hour, minute, second).getTime();
	}

	@Test
	void nextRunFollowsIntervalConfig()
	{
		TaskIntervalConfig every5 = new TaskIntervalConfig(IntervalUnitEnum.Minute, 5, false);
		// From 10:31:20 the next run is 10:35:00, the next whole multiple of five minutes, not
		// 10:36:20.
		assertEquals(at(5, 10, 35, 0), every5.getNextRun(at(5, 10, 31, 20)));

		// the sync default of StartupFixes: hourly at minute 0, only in hour 1 -> once a day at 01:00
		TaskIntervalConfig nightly = new TaskIntervalConfig();
		nightly.intervalUnit = IntervalUnitEnum.Hour.getValue();
		nightly.setHours(false);
		nightly.setHour(1, true);
		// At 10:30 hour 1 has passed, so the run moves to 01:00 the next day.
		assertEquals(at(6, 1, 0, 0), nightly.getNextRun(at(5, 10, 30, 0)));

		// weekdays only: from Friday evening the next run is Monday
		nightly.setDays(true);
		nightly.setDay(5, false);
		nightly.setDay(6, false);
		// From Friday 20:00 both Saturday and Sunday are skipped, which shows indices 5 and 6
		// cover those two days, and the run falls on Monday at 01:00.
		assertEquals(at(12, 1, 0, 0), nightly.getNextRun(at(9, 20, 0, 0)));
	}

	@Test
	void schedulerRunsTaskAtStartAndPlansNextRun() throws Exception
	{
		CountDownLatch ran = new CountDownLatch(1);
		Task task = new Task("agent")
		{
			@Override
			public boolean runTask()
			{
				ran.countDown();
				return true;
			}
		};
		task.setTaskIntervalConfig(new TaskIntervalConfig(IntervalUnitEnum.Hour, 1, true));
		TaskScheduler scheduler = new BaseScheduler(null, "test");
		scheduler.add(task);
		scheduler.start();
		try
		{
			assertTrue(ran.await(5, TimeUnit.SECONDS));
			// The latch opens inside runTask, before the scheduler records the run, so this waits
			// up to 50 × 20 ms until the task has finished and lastRun is set.
			for (int i = 0; i < 50 && (task.isRunning() || task.getLastRun() == null); i++)
				Thread.sleep(20);
			assertTrue(task.getNextRun().after(new Date()));
		}
		finally
		{
			// Stopping in finally ends the scheduler even when an assertion fails.
			scheduler.stop(true);
		}
	}
}
