/*
 * Converts dates to and from JAXB text with the pattern from pattern(), building a new
 * SimpleDateFormat on each call.
 */
package components.base.mapper;

import components.base.utils.StringUtils;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter writing a date as yyyy-MM-dd.
 */
public class DateAdapter extends XmlAdapter<String, Date>
{
	@Override
	public String marshal(Date date)
	{
		return date == null ? null : new SimpleDateFormat(pattern()).format(date);
	}

	@Override
	public Date unmarshal(String value) throws Exception
	{
		// Null or empty text yields null instead of a parse error.
		return StringUtils.isNullOrEmpty(value) ? null : new SimpleDateFormat(pattern()).parse(value);
	}

	/**
	 * Used for both directions, so subclasses such as DateTimeAdapter change the format by
	 * overriding only this.
	 */
	protected String pattern()
	{
		return "yyyy-MM-dd";
	}
}
