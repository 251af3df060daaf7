package components.core.netscan;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.core.configuration.NetworkConfig;
import components.core.device.IpRange;
import components.core.device.list.IpRangeList;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * What a network scan covers (its IP ranges) and how found devices are taken in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScanSettings
{
	public IpRangeList ipRanges = new IpRangeList();
	/** a value of ScanModes */
	public int scanMode = ScanModes.manual.getValue();
	/** a value of ScanGroupHandling */
	public int scanGroupHandling = ScanGroupHandling.addManaged.getValue();
	public boolean auto = false;
	public boolean firstTime = false;
	public boolean includeGroupRanges = false;
	public boolean notifyNewDevices = false;
	public boolean assignNewToGroup = false;
	public String newDevicesGroup = "0";
	public String deviceGroupId = null;
	public boolean scanLocalAgent = false;
	public boolean fromThinAgent = false;
	@JsonIgnore
	public Logger log = null;

	public ScanSettings()
	{
	}

	/** Settings for a scan of the configured ranges, taking the configured handling of new devices */
	public ScanSettings(NetworkConfig config)
	{
		// The ranges are added to the list this object already holds; other settings keep their
		// defaults.
		this.ipRanges.addAll(config.getIpRanges());
		this.includeGroupRanges = config.isIncludeGroupRanges();
		this.notifyNewDevices = config.isNotifyNewDevices();
		this.scanGroupHandling = config.getScanGroupHandling();
		this.scanLocalAgent = config.isAutoScanLocalAgent();
	}

	/** @return every address of the ranges, in range order, each once */
	@JsonIgnore
	public List<String> getAddresses()
	{
		// Overlapping ranges give each address once. contains is a linear search, so large ranges
		// take quadratic time.
		List<String> result = new ArrayList<>();
		for (IpRange range : this.ipRanges)
			for (String address : expand(range.fromIp, range.toIp))
				if (!result.contains(address))
					result.add(address);
		return result;
	}

	/** @return the IPv4 addresses from start to end, both included (only start when end is empty) */
	public static List<String> expand(String start, String end)
	{
		// A negative number from toNumber means the text is not an IPv4 address.
		long from = IpRange.toNumber(start);
		long to = (end == null || end.trim().isEmpty()) ? from : IpRange.toNumber(end);
		if (from < 0 || to < 0)
			throw new IllegalArgumentException("Invalid IPv4 range: " + start + " - " + end);
		List<String> result = new ArrayList<>();
		for (long a = from; a <= to; a++)
			result.add((a >> 24 & 255) + "." + (a >> 16 & 255) + "." + (a >> 8 & 255) + "." + (a & 255));
		return result;
	}
}
