/*
 * Keeps the update sources and switches the agent reads before fetching program, model, key and
 * runtime updates. Each source is a separate URL setting with a getter and setter. The login pair
 * and the auto-update flags have getters only here and take their values from stored
 * configuration, which Jackson and JAXB write into the fields directly.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.configuration.ConfigBase;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Where the agent looks for program, model and licence key updates. The URLs are settings; a new install points
 * them at this machine and updates nothing by itself.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateConfig extends ConfigBase
{
	private String agentUpdateUrl = "https://127.0.0.1/update/agent";
	private String modelUpdateUrl = "https://127.0.0.1/update/models";
	private String keyUpdateUrl = "https://127.0.0.1/update/keys";
	private String jreUpdateUrl = "https://127.0.0.1/update/jre";
	private String updateLogin = "";
	private String updatePasswd = "";
	/**
	 * All four auto-update switches start off; how the general switch combines with the three
	 * per-kind ones is left to the code that reads them.
	 */
	private boolean autoUpdateEnabled = false;
	private boolean autoAgentUpdate = false;
	private boolean autoModelUpdate = false;
	private boolean autoKeyUpdate = false;
	/** update check interval in minutes for testing, empty when off */
	private String testMode = "";

	public String getAgentUpdateUrl() { return agentUpdateUrl; }
	public void setAgentUpdateUrl(String v) { agentUpdateUrl = v; }
	public String getModelUpdateUrl() { return modelUpdateUrl; }
	public void setModelUpdateUrl(String v) { modelUpdateUrl = v; }
	public String getKeyUpdateUrl() { return keyUpdateUrl; }
	public void setKeyUpdateUrl(String v) { keyUpdateUrl = v; }
	/**
	 * The runtime URL accessors spell JRE in capitals, unlike the field, so code that refers to
	 * them by property name must use this spelling.
	 */
	public String getJREUpdateUrl() { return jreUpdateUrl; }
	public void setJREUpdateUrl(String v) { jreUpdateUrl = v; }
	public String getUpdateLogin() { return updateLogin; }
	public String getUpdatePasswd() { return updatePasswd; }
	public boolean isAutoUpdateEnabled() { return autoUpdateEnabled; }
	public boolean isAutoAgentUpdate() { return autoAgentUpdate; }
	public boolean isAutoModelUpdate() { return autoModelUpdate; }
	public boolean isAutoKeyUpdate() { return autoKeyUpdate; }
	public String getTestMode() { return testMode; }
}
