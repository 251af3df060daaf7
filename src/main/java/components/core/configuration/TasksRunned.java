/*
 * Holds the agent's run-time record: times stamped or set as jobs start, stop, scan and sync, plus
 * the outcome of the last database check and sync. The update methods stamp the current time, the
 * setters take a time from the caller, and four getters hand those times out as java.sql.Timestamp
 * objects. Jackson and JAXB both read and write the fields directly, so private fields without
 * getters are still stored, and unknown properties in stored data are skipped.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.configuration.ConfigBase;

import java.sql.Timestamp;
import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * When the agent's jobs last ran and how the last start, database check and sync ended.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TasksRunned extends ConfigBase
{
	private String agentId;
	private Date startupTryTime, startupTime, stopTime, lastDevicesUpdate;
	private Date lastDeviceScan, lastGroupScan, lastSync, lastDownSync, lastUpdateCheck, dbTimestamp;
	private boolean dbFail = false;
	private int dbFailType = 0;
	private String dbFailError = "";
	private int dbFixLevel = 0;
	private int dbVersion = 0;
	private boolean syncFail = false;
	private String syncFailError = "";

	/**
	 * Wraps a date as a new java.sql.Timestamp with the same milliseconds; null stays null, so an
	 * unset time reads as null rather than failing.
	 */
	private static Timestamp ts(Date d)
	{
		return d == null ? null : new Timestamp(d.getTime());
	}

	public void updateStartupTryTime() { startupTryTime = new Date(); }
	public void updateStartupTime() { startupTime = new Date(); }
	public void updateStopTime() { stopTime = new Date(); }
	public void updateLastDevicesUpdate() { lastDevicesUpdate = new Date(); }

	public void setAgentId(String agentId) { this.agentId = agentId; }
	/**
	 * Unlike the sync, update-check and database times, the scan times are returned as the stored
	 * Date itself, so changing the returned object changes this record.
	 */
	public Date getLastDeviceScan() { return lastDeviceScan; }
	public void setLastDeviceScan(Date d) { lastDeviceScan = d; }
	public Date getLastGroupScan() { return lastGroupScan; }
	public void setLastGroupScan(Date d) { lastGroupScan = d; }
	public Timestamp getLastSync() { return ts(lastSync); }
	public void setLastSync(Date d) { lastSync = d; }
	public Timestamp getLastDownSync() { return ts(lastDownSync); }
	public void setLastDownSync(Date d) { lastDownSync = d; }
	public Timestamp getLastUpdateCheck() { return ts(lastUpdateCheck); }
	public void setLastUpdateCheck(Date d) { lastUpdateCheck = d; }
	public Timestamp getDbTimestamp() { return ts(dbTimestamp); }
	public void setDbTimestamp(Date d) { dbTimestamp = d; }
	public boolean isDbFail() { return dbFail; }
	public void setDbFail(boolean v) { dbFail = v; }
	public void setDbFailType(int v) { dbFailType = v; }
	public void setDbFailError(String v) { dbFailError = v; }
	public void setDbFixLevel(int v) { dbFixLevel = v; }
	public void setDbVersion(int v) { dbVersion = v; }
	public void setSyncFail(boolean v) { syncFail = v; }
	public void setSyncFailError(String v) { syncFailError = v; }
}
