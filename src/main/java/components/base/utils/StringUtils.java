package components.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * String helpers.
 */
public class StringUtils
{
	/** @return true if the string is null or has no characters */
	public static boolean isNullOrEmpty(String value)
	{
		return value == null || value.isEmpty();
	}

	/** @return true if the string is null, empty or "0" (an unset id) */
	public static boolean isNullOrEmpty0(String value)
	{
		return isNullOrEmpty(value) || value.equals("0");
	}

	/** @return a new random UUID as string */
	public static String getUUDIString()
	{
		return UUID.randomUUID().toString();
	}

	/** @return the date as yyyyMMdd_HHmmss, for file names */
	public static String FormatDateTimeShort(Date date)
	{
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
	}

	/** @return the date as yyyyMMdd_HHmmss_SSS, for file names */
	public static String FormatDateTimeLong(Date date)
	{
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(date);
	}

	/** @return the value without the given trailing string, unchanged if it does not end with it */
	public static String removeLastChar(String value, String last)
	{
		if (value != null && value.endsWith(last)) return value.substring(0, value.length() - last.length());
		return value;
	}

	/**
	 * Compares dotted version strings number by number (1.10 &gt; 1.9); missing parts count as 0.
	 * @return negative, 0 or positive as v1 is lower, equal or higher than v2
	 */
	public static int compareVersionStrings(String v1, String v2)
	{
		String[] a = isNullOrEmpty(v1) ? new String[0] : v1.trim().split("\\.");
		String[] b = isNullOrEmpty(v2) ? new String[0] : v2.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++)
		{
			int x = versionPart(a, i), y = versionPart(b, i);
			if (x != y) return Integer.compare(x, y);
		}
		return 0;
	}

	/** @return the leading number of part i, 0 if missing */
	private static int versionPart(String[] parts, int i)
	{
		String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
