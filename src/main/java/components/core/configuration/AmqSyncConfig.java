/*
 * The class holds two strings that are set through setters and saved or loaded through its fields,
 * since it has no getters.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.configuration.ConfigBase;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The dealer and master agent a configuration export belongs to.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AmqSyncConfig extends ConfigBase
{
	/**
	 * Empty defaults mean unset values are written as empty strings instead of null.
	 */
	private String dealerNo = "";
	private String masterAgentId = "";

	public void setDealerNo(String dealerNo) { this.dealerNo = dealerNo; }
	public void setMasterAgentId(String masterAgentId) { this.masterAgentId = masterAgentId; }
}
