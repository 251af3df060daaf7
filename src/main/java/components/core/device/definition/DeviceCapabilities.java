package components.core.device.definition;

/**
 * The SNMP communication capabilities of a walk session.
 */
public class DeviceCapabilities
{
	public int snmpVersion = 1;
	public int maxRepetitions = 10;

	@Override
	public String toString()
	{
		// The version is stored one lower than the name: the default 1 prints as "SNMP v2".
		return "SNMP v" + (snmpVersion + 1) + ", max repetitions " + maxRepetitions;
	}
}
