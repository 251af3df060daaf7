package components.base.mapper;

/**
 * JAXB adapter writing a date with time as yyyy-MM-dd HH:mm:ss.
 */
public class DateTimeAdapter extends DateAdapter
{
	@Override
	protected String pattern()
	{
		// HH is the 24-hour clock. Parsing and writing both use this pattern.
		return "yyyy-MM-dd HH:mm:ss";
	}
}
