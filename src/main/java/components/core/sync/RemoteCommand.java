package components.core.sync;

import components.base.mapper.TimestampAdapter;
import components.core.interfaces.CommandEnum;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A command for an agent, sent by the server or by a master agent to a thin agent.
 */
public class RemoteCommand
{
	/**
	 * Null commands sort last in sortByPrio. recordTimestamp orders commands of one priority,
	 * oldest first.
	 */
	public CommandEnum remoteCmd;
	public String deviceId;
	public String tonerId;
	public String stringValue;
	public String sessionId;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;
}
