package components.base.log;

import java.util.Date;
import java.util.logging.LogRecord;

/**
 * One log message as handed to the GUI.
 */
public class LogEntry
{
	public Date time;
	public String level;
	public String message;

	public LogEntry(LogRecord record)
	{
		time = new Date(record.getMillis());
		level = record.getLevel().getName();
		// This is the raw message: log parameters such as {0} are not filled in.
		message = record.getMessage();
	}
}
