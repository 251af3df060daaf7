package components.core.thinagent;

import components.base.mapper.TimestampAdapter;
import components.common.objectchanges.ObjectChangesList;
import components.core.contacts.Location;
import components.core.device.NetworkDevice;
import components.core.device.TonerThresholdValue;
import components.core.device.list.TonerLevelList;
import components.core.localagent.PrinterDetailInfo;
import components.core.sync.RemoteCommand;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One package exchanged between a master agent and a thin agent over the message broker (as XML): the sender,
 * the device data with its changes, sync times, and an optional remote command.
 */
@XmlRootElement(name = "thinAgentSyncData")
public class ThinAgentSyncData
{
	public String packageId;
	public String dealerNo;
	public String agentId;
	public String masterAgentId;
	public String targetAgentId;
	public boolean fullSync;
	public int syncResult;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp syncTimestamp;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastUpSync;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastDownSync;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp serverSyncTime;
	public ThinAgentClient thinAgentClient;
	public Location agentLocation;
	/**
	 * Starts empty so that a new package can be filled without null checks.
	 */
	public ObjectChangesList changedItems = new ObjectChangesList();
	public List<TonerThresholdValue> orderThresholds;
	public String deviceId;
	public String deviceSerial;
	public String deviceOrderThreshold;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp deviceLastUpSync;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp deviceLastDownSync;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp deviceServerSyncTime;
	public NetworkDevice smtpDeviceData;
	public PrinterDetailInfo localAgentDeviceData;
	public TonerLevelList incTonerlevels = new TonerLevelList();
	public ThinAgentTonerList tonerExtraData = new ThinAgentTonerList();
	public RemoteCommand remoteCommand;

	/**
	 * Needed by the XML mapping, which creates an empty package before it fills the fields from
	 * the message.
	 */
	protected ThinAgentSyncData()
	{
	}

	/** A new package with its own id */
	public ThinAgentSyncData(boolean fullSync)
	{
		// A random id per package, later sent as the broker message id of the package.
		this.packageId = UUID.randomUUID().toString();
		this.fullSync = fullSync;
	}

	/** The answer to the package with the given id */
	public ThinAgentSyncData(String packageId)
	{
		// Keeps the id of the package being answered; fullSync stays false.
		this.packageId = packageId;
	}
}
