package components.base.mapper;

import components.base.utils.StringUtils;
import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter writing a timestamp as yyyy-MM-dd HH:mm:ss.fffffffff (JDBC escape format).
 */
public class TimestampAdapter extends XmlAdapter<String, Timestamp>
{
	@Override
	public String marshal(Timestamp timestamp)
	{
		// The string includes fractions of a second, so a whole second ends in ".0". unmarshal
		// reads this form back.
		return timestamp == null ? null : timestamp.toString();
	}

	@Override
	public Timestamp unmarshal(String value)
	{
		// Timestamp.valueOf throws IllegalArgumentException for any other format.
		return StringUtils.isNullOrEmpty(value) ? null : Timestamp.valueOf(value);
	}
}
