package components.base.mapper;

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
		return timestamp == null ? null : timestamp.toString();
	}

	@Override
	public Timestamp unmarshal(String value)
	{
		return value == null || value.isEmpty() ? null : Timestamp.valueOf(value);
	}
}
