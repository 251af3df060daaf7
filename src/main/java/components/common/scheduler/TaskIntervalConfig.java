package components.common.scheduler;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * When a task runs: every <code>interval</code> units (IntervalUnitEnum) at minute <code>runMinute</code>,
 * only on the enabled week days (Monday first) and hours.
 */
@XmlRootElement
public class TaskIntervalConfig
{
	public int intervalUnit = IntervalUnitEnum.Hour.getValue();
	public int interval = 1;
	public int runMinute = 0;
	public boolean runAtStart = false;
	public boolean[] weekDays = new boolean[7];
	public boolean[] dayHours = new boolean[24];

	public TaskIntervalConfig()
	{
		setDays(true);
		setHours(true);
	}

	public TaskIntervalConfig(IntervalUnitEnum unit, int interval, boolean runAtStart)
	{
		this();
		this.intervalUnit = unit.getValue();
		this.interval = interval;
		this.runAtStart = runAtStart;
	}

	/** enables or disables all week days */
	public void setDays(boolean enabled)
	{
		Arrays.fill(weekDays, enabled);
	}

	/** enables or disables all hours */
	public void setHours(boolean enabled)
	{
		Arrays.fill(dayHours, enabled);
	}

	public void setHour(int hour, boolean enabled)
	{
		dayHours[hour] = enabled;
	}

	public void setDay(int day, boolean enabled)
	{
		weekDays[day] = enabled;
	}

	private static int first(boolean[] flags)
	{
		for (int i = 0; i < flags.length; i++)
			if (flags[i]) return i;
		return -1;
	}

	/** @return true if the task is due at the (minute exact) time in cal */
	private boolean matches(Calendar cal)
	{
		// Calendar numbers Sunday 1 to Saturday 7; (d + 5) % 7 maps Monday 2 to 0 and Sunday 1 to
		// 6, the order of weekDays.
		int day = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		// An interval of 0 or less counts as 1.
		int step = Math.max(1, interval);
		IntervalUnitEnum unit = IntervalUnitEnum.get(intervalUnit);
		if (!dayHours[hour]) return false;
		// Monthly runs ignore weekDays. They run on the 1st at runMinute in the first enabled
		// hour, in months whose index (January 0) divides by the interval; interval 3 gives
		// January, April, July and October.
		if (unit == IntervalUnitEnum.Month)
			return cal.get(Calendar.DAY_OF_MONTH) == 1 && minute == runMinute && hour == first(dayHours)
					&& cal.get(Calendar.MONTH) % step == 0;
		if (!weekDays[day]) return false;
		if (unit == null || unit == IntervalUnitEnum.Minute)
			return (hour * 60 + minute) % step == runMinute % step;
		if (minute != runMinute) return false;
		if (unit == IntervalUnitEnum.Hour) return hour % step == 0;
		if (hour != first(dayHours)) return false;
		// Days since the epoch in local standard time (ZONE_OFFSET, without daylight saving), so
		// every step-th day regardless of month boundaries.
		if (unit == IntervalUnitEnum.Day) return (cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET)) / 86400000L % step == 0;
		// Weekly: the first enabled week day at the first enabled hour, in weeks whose
		// WEEK_OF_YEAR divides by the interval.
		return day == first(weekDays) && cal.get(Calendar.WEEK_OF_YEAR) % step == 0;
	}

	/**
	 * @param after the time to start from
	 * @return the first time after <code>after</code> the task is due, null if it never is (within a year)
	 */
	public Date getNextRun(Date after)
	{
		// With no hour or no day enabled nothing can match, so the scan is skipped.
		if (first(dayHours) < 0 || first(weekDays) < 0) return null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(after);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Starts at the next whole minute, so after itself is never returned.
		cal.add(Calendar.MINUTE, 1);
		boolean byMinute = intervalUnit == IntervalUnitEnum.Minute.getValue() || IntervalUnitEnum.get(intervalUnit) == null;
		if (!byMinute)
		{
			// Other units match only at runMinute, so the scan jumps there and steps by hours.
			// Example: after 10:40 with runMinute 30, the first candidate is 11:30.
			if (cal.get(Calendar.MINUTE) > runMinute) cal.add(Calendar.HOUR_OF_DAY, 1);
			cal.set(Calendar.MINUTE, runMinute);
		}
		// The scan covers 8 days of minutes or about 400 days of hours, then gives null.
		for (int i = 0; i < (byMinute ? 60 * 24 * 8 : 24 * 400); i++)
		{
			if (matches(cal)) return cal.getTime();
			cal.add(byMinute ? Calendar.MINUTE : Calendar.HOUR_OF_DAY, 1);
		}
		return null;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof TaskIntervalConfig)) return false;
		TaskIntervalConfig c = (TaskIntervalConfig) o;
		return intervalUnit == c.intervalUnit && interval == c.interval && runMinute == c.runMinute
				&& runAtStart == c.runAtStart && Arrays.equals(weekDays, c.weekDays) && Arrays.equals(dayHours, c.dayHours);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new int[] { intervalUnit, interval, runMinute, Arrays.hashCode(weekDays), Arrays.hashCode(dayHours) });
	}

	@Override
	public String toString()
	{
		IntervalUnitEnum unit = IntervalUnitEnum.get(intervalUnit);
		return String.format("every %d %s at minute %d, days %s, hours %s, runAtStart %b", interval,
				unit == null ? String.valueOf(intervalUnit) : unit.name(), runMinute, Arrays.toString(weekDays),
				Arrays.toString(dayHours), runAtStart);
	}
}
