package components.common.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Update test mode: present only as updateTestMode.xml in the config path; then the update check runs every
 * <code>updateIntervall</code> minutes against the given (by default local) update services.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdateTestMode extends ConfigBase
{
	/**
	 * The interval is in minutes.
	 */
	private int updateIntervall = 5;
	/**
	 * By default all four services point at the local host on port 8443.
	 */
	private String agentUpdateUrl = "https://127.0.0.1:8443/update/agent";
	private String modelUpdateUrl = "https://127.0.0.1:8443/update/model";
	private String keyUpdateUrl = "https://127.0.0.1:8443/update/key";
	private String jreUpdateUrl = "https://127.0.0.1:8443/update/jre";

	public int getUpdateIntervall()
	{
		return updateIntervall;
	}

	public String getAgentUpdateUrl()
	{
		return agentUpdateUrl;
	}

	public String getModelUpdateUrl()
	{
		return modelUpdateUrl;
	}

	public String getKeyUpdateUrl()
	{
		return keyUpdateUrl;
	}

	public String getJREUpdateUrl()
	{
		return jreUpdateUrl;
	}

	@Override
	public String toString()
	{
		// Gives one line with all settings, for the log.
		return String.format("interval %d min, agent %s, model %s, key %s, jre %s", updateIntervall, agentUpdateUrl,
				modelUpdateUrl, keyUpdateUrl, jreUpdateUrl);
	}
}
