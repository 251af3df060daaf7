package components.base.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Differences between dates.
 */
public class DateUtils
{
	/** @return the whole minutes from date2 to date1 (negative if date1 is earlier) */
	public static long getMinuteDifference(Date date1, Date date2)
	{
		// Division truncates toward zero: 90 seconds gives 1 and -90 seconds gives -1.
		return (date1.getTime() - date2.getTime()) / 60000;
	}

	/** @return the whole days from first to last */
	public static int getDaysDifference(Date first, Date last)
	{
		// This counts fixed 24-hour days. Across a daylight saving change, 23 hours gives 0.
		return (int) ((last.getTime() - first.getTime()) / 86400000L);
	}

	/** @return the calendar months from first to last (e.g. 2 from 31 Jan to 1 Mar) */
	public static int getMonthsDifference(Date first, Date last)
	{
		Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
		a.setTime(first);
		b.setTime(last);
		// Only the year and month fields in the default time zone count, not the days: 1 Jan to 31
		// Jan gives 0.
		return (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
	}
}
