package components.snmp;

import org.snmp4j.smi.OID;

/**
 * A start OID for a walk and the subtree (root OID) the walk stays in. OIDs may start with a symbolic name such as
 * "private.enterprises" or "mib-2".
 */
public class SnmpPDU
{
	/**
	 * First match wins, so "private.enterprises." must stay before "private.".
	 */
	private static final String[][] PREFIXES = { { "iso.org.dod.internet.", "1.3.6.1." }, { "private.enterprises.", "1.3.6.1.4.1." },
			{ "enterprises.", "1.3.6.1.4.1." }, { "mib-2.", "1.3.6.1.2.1." }, { "mgmt.", "1.3.6.1.2." }, { "private.", "1.3.6.1.4." } };

	public OID oid;
	public OID rootOid;

	public SnmpPDU(String oid)
	{
		this.oid = toOid(oid);
		// The walk stays below the start OID unless setRootOid is called.
		this.rootOid = this.oid;
	}

	public void setRootOid(String rootOid)
	{
		this.rootOid = toOid(rootOid);
	}

	/** @return the OID of a numeric or symbolic-prefixed dotted string */
	public static OID toOid(String oid)
	{
		// A leading dot is dropped.
		String s = oid.startsWith(".") ? oid.substring(1) : oid;
		for (String[] p : PREFIXES)
			if ((s + ".").startsWith(p[0]))
			{
				// Example: "enterprises.11.2" gives "1.3.6.1.4.1.11.2", and "mib-2" gives
				// "1.3.6.1.2.1". The trailing dot left by a bare prefix is removed.
				s = (p[1] + s.substring(Math.min(s.length(), p[0].length()))).replaceAll("\\.$", "");
				break;
			}
		return new OID(s);
	}
}
