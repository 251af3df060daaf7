package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A range of IPv4 addresses to scan, owned by a device group (groupId) or the network config.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IpRange extends DeviceObject
{
	public String rangeId;
	public String groupId;
	public String fromIp;
	public String toIp;

	public IpRange()
	{
	}

	/** A range written as "from-to" or a single address. */
	public IpRange(String range)
	{
		// Spaces around the dash are allowed; without a dash both bounds are the single address.
		String[] parts = range.trim().split("\\s*-\\s*");
		this.fromIp = parts[0];
		this.toIp = parts.length > 1 ? parts[1] : parts[0];
	}

	public IpRange(String fromIp, String toIp)
	{
		this.fromIp = fromIp == null ? null : fromIp.trim();
		this.toIp = toIp == null ? null : toIp.trim();
	}

	/** The IPv4 address as a number, -1 when not an IPv4 address. */
	public static long toNumber(String ip)
	{
		if (ip == null)
			return -1;
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4)
			return -1;
		long result = 0;
		try
		{
			for (String part : parts)
			{
				int value = Integer.parseInt(part);
				if (value < 0 || value > 255)
					return -1;
				result = result * 256 + value;
			}
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
		return result;
	}

	/** Whether the address lies within this range. */
	public boolean contains(String ip)
	{
		long value = toNumber(ip);
		// Invalid addresses never match; an invalid toIp (-1) matches nothing, and a reversed
		// range matches nothing.
		return value >= 0 && value >= toNumber(fromIp) && value <= toNumber(toIp);
	}

	/** Whether both ranges have the same bounds. */
	public boolean isSameRange(IpRange other)
	{
		// Two unparseable bounds both give -1 and so compare equal.
		return toNumber(fromIp) == toNumber(other.fromIp) && toNumber(toIp) == toNumber(other.toIp);
	}
}
