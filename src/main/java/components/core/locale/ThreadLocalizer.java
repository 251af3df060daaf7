package components.core.locale;

import components.base.utils.StringUtils;
import java.lang.reflect.Method;

/**
 * The language of the current thread (set per request) and its texts. English is the only language shipped,
 * so every language gets the English texts.
 */
public class ThreadLocalizer
{
	/**
	 * Each thread starts as "EN". A pooled thread keeps the last language set on it until it is
	 * set again.
	 */
	private static final ThreadLocal<String> locale = ThreadLocal.withInitial(() -> "EN");
	private static final RestLocalizer_EN EN = new RestLocalizer_EN();
	private static final EnumLocalizer ENUMS = new EnumLocalizer();

	/** Translates enum constants to their display text. */
	public static class EnumLocalizer
	{
		public String translate(Enum<?> value)
		{
			try
			{
				// An enum without a public getDisplayValue falls back to its constant name. A null
				// display value gives the text "null".
				Method m = value.getClass().getMethod("getDisplayValue");
				return String.valueOf(m.invoke(value));
			}
			catch (ReflectiveOperationException e)
			{
				return value.name();
			}
		}
	}

	public static void setLocaleString(String language)
	{
		// Null or empty falls back to "EN"; upper-casing makes "en" and "EN" equal.
		locale.set(StringUtils.isNullOrEmpty(language) ? "EN" : language.toUpperCase());
	}

	/** @return the language of the current thread, e.g. "EN" */
	public static String getLocaleString()
	{
		return locale.get();
	}

	public static RestLocalizer_EN getRestLocalizer()
	{
		return getRestLocalizer(getLocaleString());
	}

	public static RestLocalizer_EN getRestLocalizer(String language)
	{
		// The language is ignored, and every caller gets the one shared English instance.
		return EN;
	}

	public static EnumLocalizer getEnumLocalizer()
	{
		return ENUMS;
	}
}
