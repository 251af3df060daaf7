package components.snmp;

import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.smi.OID;

/**
 * SNMPv3 authentication protocols; NONE means no authentication.
 */
public enum AuthenticationProtocolEnum
{
	/**
	 * The stored value is the ordinal, so new constants may only be added at the end; reordering
	 * changes saved settings.
	 */
	NONE(null), MD5(AuthMD5.ID), SHA(AuthSHA.ID), SHA2_224(AuthHMAC128SHA224.ID), SHA2_256(AuthHMAC192SHA256.ID),
	SHA2_384(AuthHMAC256SHA384.ID), SHA2_512(AuthHMAC384SHA512.ID);

	private final OID oid;

	AuthenticationProtocolEnum(OID oid)
	{
		this.oid = oid;
	}

	public String getName()
	{
		return name();
	}

	/** @return the number stored in SnmpSetting */
	public int getValue()
	{
		return ordinal();
	}

	/** @return the SNMP4J protocol id, null for NONE */
	public OID getOid()
	{
		return this.oid;
	}

	/** @return the protocol with this value, NONE when unknown */
	public static AuthenticationProtocolEnum get(int value)
	{
		// 0 and out-of-range values give NONE. Example: get(2) is SHA, get(7) is NONE.
		return value > 0 && value < values().length ? values()[value] : NONE;
	}
}
