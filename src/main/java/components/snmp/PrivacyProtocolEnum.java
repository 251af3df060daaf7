package components.snmp;

import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.OID;

/**
 * SNMPv3 privacy protocols; NONE means no encryption. The CFB_AES3DES_ ones use the non standard 3DES key extension.
 */
public enum PrivacyProtocolEnum
{
	/**
	 * The stored value is the ordinal, so new constants may only be added at the end; reordering
	 * changes saved settings.
	 */
	NONE(null), DES(PrivDES.ID), TRIPLE_DES(Priv3DES.ID), AES128(PrivAES128.ID), AES192(PrivAES192.ID), AES256(PrivAES256.ID),
	CFB_AES3DES_192(PrivAES192With3DESKeyExtension.ID), CFB_AES3DES_256(PrivAES256With3DESKeyExtension.ID);

	private final OID oid;

	PrivacyProtocolEnum(OID oid)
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
	public static PrivacyProtocolEnum get(int value)
	{
		// 0 and out-of-range values give NONE. Example: get(3) is AES128, get(8) is NONE.
		return value > 0 && value < values().length ? values()[value] : NONE;
	}
}
