/*
 * Holds one paired agent's identity, network address, location and sync times as plain public
 * fields; each timestamp field is converted for XML by TimestampAdapter.
 */
package components.core.thinagent;

import components.base.mapper.TimestampAdapter;
import components.core.contacts.Location;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A thin agent (agentType 0) or PC-side local agent (agentType 1) paired with this master agent.
 */
public class ThinAgentClient
{
	public String agentId;
	/**
	 * Defaults to 0, so a client is taken as a thin agent unless set to 1.
	 */
	public int agentType = 0;
	public String agentName;
	public String agentVersion;
	public String agentIP;
	public String agentHostname;
	public String locationId;
	/**
	 * Kept next to locationId; this class does not keep the two in step.
	 */
	public Location location;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp agentAddedTimestamp;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp upSyncTimestamp;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp downSyncTimestamp;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp serverSyncTime;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastFullSync;
}
