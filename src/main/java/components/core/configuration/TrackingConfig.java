/*
 * Holds the tracking schedule and the choice of what to read from a device. Three interval
 * settings, one each for full tracking, status polling and re-tracking, start with minute-based
 * defaults, and two further switches turn on colour-level and extended counters. The two option
 * methods build a fresh DeviceUpdateOptions on each call, so a caller may alter the result without
 * touching other calls.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.configuration.ConfigBase;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.DeviceUpdateOptions;
import components.core.device.NetworkDevice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * How often devices are tracked (counters and levels, status, re-tracking of failed ones) and what is read.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrackingConfig extends ConfigBase
{
	/**
	 * Defaults: tracking every 60 minutes, status every 15, re-tracking every 30; enableReTrack
	 * starts on.
	 */
	private TaskIntervalConfig trackIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 60, false);
	private TaskIntervalConfig statusIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 15, false);
	private TaskIntervalConfig reTrackIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 30, false);
	private boolean enableReTrack = true;
	private boolean trackColorLevelCounters = false;
	private boolean trackExtendedCounters = false;

	/** @return options reading all data of a tracked device */
	public DeviceUpdateOptions getFullUpdateOptions(NetworkDevice device)
	{
		return new DeviceUpdateOptions(true);
	}

	/** @return options reading what a scan needs to identify a device */
	public DeviceUpdateOptions getSnmpScanOptions(NetworkDevice device)
	{
		// Starts with nothing selected and switches on only type, toners and status; the device
		// argument is not read, so every device gets the same options.
		DeviceUpdateOptions o = new DeviceUpdateOptions(false);
		o.type = o.toners = o.status = true;
		return o;
	}

	public TaskIntervalConfig getTrackIntervalConfig() { return trackIntervalConfig; }
	public TaskIntervalConfig getStatusIntervalConfig() { return statusIntervalConfig; }
	public TaskIntervalConfig getReTrackIntervalConfig() { return reTrackIntervalConfig; }
	public boolean isEnableReTrack() { return enableReTrack; }
	public boolean isTrackColorLevelCounters() { return trackColorLevelCounters; }
	public boolean isTrackExtendedCounters() { return trackExtendedCounters; }
}
