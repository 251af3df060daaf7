/*
 * Holds SNMP settings: a list of SnmpSetting access profiles, plus scalar values for the trap
 * receiver and for judging supply level changes. getSetting finds a profile by id, and
 * getNewConfigId derives the next numeric id from the ids in the list. clone returns a shallow
 * copy. A new instance starts with one default profile whose id is "1".
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.configuration.ConfigBase;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * SNMP access settings and the rules that judge supply level changes. The trap receiver is off on a new install.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SnmpConfig extends ConfigBase implements Cloneable
{
	/**
	 * List.of alone would give an immutable list; wrapping it in an ArrayList lets profiles be
	 * added and removed. The field is public, so callers can change it directly.
	 */
	public List<SnmpSetting> snmpSettings = new ArrayList<>(List.of(new SnmpSetting()));
	private int version = 1;
	private String snmpImplementation = "v1";
	private boolean trapReceiverEnabled = false;
	/**
	 * 162 is the standard SNMP trap port.
	 */
	private int trapReceiverPort = 162;
	private boolean disableNameResulution = false;
	private boolean allowDataUpdate = true;
	private boolean allowHostnameSet = false;
	private int calcNLastChanges = 3;
	/**
	 * Kept as a long, unlike the int thresholds around it.
	 */
	private long levelMinus3MinPages = 100;
	private int minEstimatedDaysLevel = 5;
	private int supplyChangeIncrease = 50;
	private int supplyChangeCeiling = 70;
	private int supplyChangeMinLevel = 30;
	private int supplyMaxIncrease = 20;
	private int supplyMaxDecrease = 20;
	private boolean changeWithoutOrderOther = true;
	private boolean checkChangePlausi = true;
	private boolean checkOrderPlausi = true;
	private boolean skipSuppliesOnOpenCover = true;

	/** @return a copy sharing the settings list */
	@Override
	public SnmpConfig clone()
	{
		try
		{
			// The copy shares the snmpSettings list and its SnmpSetting objects with this config.
			// An independent copy needs a new list holding clones of each setting.
			return (SnmpConfig) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// The class implements Cloneable, so the checked exception is wrapped in an unchecked
			// one and callers need no catch.
			throw new IllegalStateException(e);
		}
	}

	/** @return the setting with the id, null when there is none */
	public SnmpSetting getSetting(String snmpConfigId)
	{
		// The first profile with a matching id wins; equals is called on the profile's id.
		for (SnmpSetting s : snmpSettings)
			if (s.snmpConfigId.equals(snmpConfigId)) return s;
		return null;
	}

	/** @return an id one above the highest numeric setting id */
	public String getNewConfigId()
	{
		// Because max starts at 0, an empty list or a list of only non-numeric ids gives "1".
		int max = 0;
		for (SnmpSetting s : snmpSettings)
		{
			try
			{
				// Example: ids "1", "3" and "abc" give max 3, so the result is "4". An id of
				// Integer.MAX_VALUE makes max + 1 wrap to Integer.MIN_VALUE.
				max = Math.max(max, Integer.parseInt(s.snmpConfigId));
			}
			catch (NumberFormatException e)
			{
				// not a numeric id
			}
		}
		return String.valueOf(max + 1);
	}

	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }
	public String getSnmpImplementation() { return snmpImplementation; }
	public void setSnmpImplementation(String v) { snmpImplementation = v; }
	public boolean isTrapReceiverEnabled() { return trapReceiverEnabled; }
	public int getTrapReceiverPort() { return trapReceiverPort; }
	public boolean isDisableNameResulution() { return disableNameResulution; }
	public void setDisableNameResulution(boolean v) { disableNameResulution = v; }
	public boolean isAllowDataUpdate() { return allowDataUpdate; }
	public boolean isAllowHostnameSet() { return allowHostnameSet; }
	public int getCalcNLastChanges() { return calcNLastChanges; }
	public long getLevelMinus3MinPages() { return levelMinus3MinPages; }
	public int getMinEstimatedDaysLevel() { return minEstimatedDaysLevel; }
	public void setMinEstimatedDaysLevel(int v) { minEstimatedDaysLevel = v; }
	public int getSupplyChangeIncrease() { return supplyChangeIncrease; }
	public void setSupplyChangeIncrease(int v) { supplyChangeIncrease = v; }
	public int getSupplyChangeCeiling() { return supplyChangeCeiling; }
	public void setSupplyChangeCeiling(int v) { supplyChangeCeiling = v; }
	public int getSupplyChangeMinLevel() { return supplyChangeMinLevel; }
	public void setSupplyChangeMinLevel(int v) { supplyChangeMinLevel = v; }
	public int getSupplyMaxIncrease() { return supplyMaxIncrease; }
	public void setSupplyMaxIncrease(int v) { supplyMaxIncrease = v; }
	public int getSupplyMaxDecrease() { return supplyMaxDecrease; }
	public void setSupplyMaxDecrease(int v) { supplyMaxDecrease = v; }
	public boolean isChangeWithoutOrderOther() { return changeWithoutOrderOther; }
	public boolean isCheckChangePlausi() { return checkChangePlausi; }
	public boolean isCheckOrderPlausi() { return checkOrderPlausi; }
	public boolean isSkipSuppliesOnOpenCover() { return skipSuppliesOnOpenCover; }
	public void setSkipSuppliesOnOpenCover(boolean v) { skipSuppliesOnOpenCover = v; }
}
