/*
 * One SNMP access profile, held mostly in public fields with a few accessors. JAXB reads it by
 * field, so the private passwords are serialised as well. clone returns a field-by-field copy.
 */
package components.core.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One named set of SNMP access parameters (version, community, port, timeouts, v3 user and protocols).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SnmpSetting implements Cloneable
{
	/**
	 * Matches the id of the default profile SnmpConfig starts with; getNewConfigId reads ids as
	 * integers, so numeric ids keep new ids predictable.
	 */
	public String snmpConfigId = "1";
	public String configName = "Default";
	/** snmp4j version constant: 0 = v1, 1 = v2c, 3 = v3 */
	public int snmpVersion = 1;
	public String community = "public";
	public String writeCommunity = "private";
	/**
	 * 161 is the standard SNMP agent port.
	 */
	public int snmpPort = 161;
	public int snmpTimeout = 2000;
	public int snmpRetries = 1;
	public boolean usePhase2Timeout = false;
	public int snmpPhase2Timeout = 5000;
	/**
	 * userName, contextName and the two protocols are the v3 fields.
	 */
	public String userName = "";
	public String contextName = "";
	/** values of AuthenticationProtocolEnum and PrivacyProtocolEnum */
	public int authProtocol = 0;
	public int privProtocol = 0;
	private String authPassword = "";
	private String privPassword = "";

	/**
	 * Every field is a primitive or an immutable String, so the Object.clone copy can be changed
	 * without affecting the original.
	 */
	@Override
	public SnmpSetting clone()
	{
		try
		{
			return (SnmpSetting) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String getSnmpConfigId() { return snmpConfigId; }
	public void setSnmpConfigId(String v) { snmpConfigId = v; }
	public String getConfigName() { return configName; }
	public void setConfigName(String v) { configName = v; }
	public boolean isUsePhase2Timeout() { return usePhase2Timeout; }
	public int getSnmpPhase2Timeout() { return snmpPhase2Timeout; }
	public void setSnmpPhase2Timeout(int v) { snmpPhase2Timeout = v; }
	public String getAuthPassword() { return authPassword; }
	public void setAuthPassword(String v) { authPassword = v; }
	public String getPrivPassword() { return privPassword; }
	public void setPrivPassword(String v) { privPassword = v; }
}
