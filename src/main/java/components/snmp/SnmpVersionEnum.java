package components.snmp;

import org.snmp4j.mp.SnmpConstants;

/**
 * SNMP protocol versions a device can be queried with.
 */
public enum SnmpVersionEnum
{
	/**
	 * The name is the lower-case version text; the value is the SNMP4J constant.
	 */
	V1("v1", SnmpConstants.version1), V2C("v2c", SnmpConstants.version2c), V3("v3", SnmpConstants.version3);

	private final String name;
	private final int value;

	SnmpVersionEnum(String name, int value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return this.name;
	}

	/** @return the SNMP4J version constant */
	public int getValue()
	{
		return this.value;
	}

	/** @return the version with this SNMP4J constant, v1 when unknown */
	public static SnmpVersionEnum get(int value)
	{
		for (SnmpVersionEnum v : values())
			if (v.value == value)
				return v;
		// Unknown constants fall back to V1.
		return V1;
	}
}
