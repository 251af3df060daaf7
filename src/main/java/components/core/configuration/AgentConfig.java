/*
 * JAXB and Jackson both map the private fields directly (FIELD access, ANY visibility), so every
 * field is saved and loaded whether or not it has a getter. Unknown JSON properties are skipped
 * rather than failing the load.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.configuration.ConfigBase;
import components.core.interfaces.ILicenseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The agent's identity (agent id, MAC address), its licences with their state, and booked services. A new install gets a new
 * agent id.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentConfig extends ConfigBase implements ILicenseHandler.AgentLicenses
{
	/**
	 * The random UUID is only the starting value, so a loaded file whose agentId is present keeps
	 * its stored id.
	 */
	private String agentId = UUID.randomUUID().toString();
	/**
	 * There is no getter, but the field-based mapping still writes the value out.
	 */
	private String macAddress = "";
	/**
	 * The getter hands out this list itself, so changes made by callers change the configuration.
	 */
	private List<String> licenses = new ArrayList<>();
	/**
	 * Every licence state flag and booked-service flag starts false until it is set or loaded.
	 */
	private boolean invalid = false;
	private boolean supportInvalid = false;
	private boolean licenseLocked = false;
	private boolean thinAgentServiceBooked = false;
	private boolean widgetServiceBooked = false;

	public String getAgentId() { return agentId; }
	public void setAgentId(String agentId) { this.agentId = agentId; }
	public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
	public List<String> getLicenses() { return licenses; }
	public boolean isInvalid() { return invalid; }
	public void setInvalid(boolean v) { invalid = v; }
	public boolean isSupportInvalid() { return supportInvalid; }
	public void setSupportInvalid(boolean v) { supportInvalid = v; }
	public boolean isLicenseLocked() { return licenseLocked; }
	public void setLicenseLocked(boolean v) { licenseLocked = v; }
	public boolean isThinAgentServiceBooked() { return thinAgentServiceBooked; }
	public void setThinAgentServiceBooked(boolean v) { thinAgentServiceBooked = v; }
	public boolean isWidgetServiceBooked() { return widgetServiceBooked; }
	public void setWidgetServiceBooked(boolean v) { widgetServiceBooked = v; }
}
