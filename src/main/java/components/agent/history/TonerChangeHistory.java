/*
 * A plain record of one toner change on a device: device identity strings, toner and supply
 * descriptions, page counts at insertion and change, toner levels at both points, and three
 * timestamps written through TimestampAdapter. Numeric counters start at -99999 as the no-value
 * mark. The only logic is the colour name lookup and the isColor and isMono checks on tonerColor
 * and isColorant.
 */
package components.agent.history;

import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.common.enums.TonerColors;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class TonerChangeHistory {

	public String tonerId;
	public int tonerChangeId;

	public String deviceId;
	public String name;
	public String hostName;
	public String ipAddress;

	public String manufacturer;
	public String model;

	public String location;
	public String group;

	public String serialNo;
	public String serviceId;
	public String inventoryNo;
	public String costCentre;

	public int tonerColor = TonerColors.unset.getValue();
	/**
	 * Serialized as a JSON property that is computed from tonerColor on each call rather than
	 * stored.
	 */
	@JsonProperty public String tonerColorName(){ return TonerColors.get(this.tonerColor).getDisplayValue(); }
	public boolean isColorant = false;

	public String tonerDescription;
	public String tonerSerialNo;
	public String supplyPartNo;
	public String supplyPartDescription;
	public int supplyPagesReach = 0;
	public int supplyPagesCoverage = 5;
	public int pagesCoverage = 0;

	public long insertLifecount = -99999;
	public long changeLifecount = -99999;
	public long tonerLifecount = -99999;

	public long totalMonoInsert = -99999;
	public long totalColorInsert = -99999;

	public long totalMonoChange = -99999;
	public long totalColorChange = -99999;

	public long total = -99999;
	public long totalMono = -99999;
	public long totalColor = -99999;

	public int insertLevel = -99999;
	public int changeLevel = -99999;

	public boolean manualChange;

	@XmlJavaTypeAdapter(value = TimestampAdapter.class)
	public Timestamp tonerInsertDate;

	@XmlJavaTypeAdapter(value = TimestampAdapter.class)
	public Timestamp tonerChangeDate;

	@XmlJavaTypeAdapter(value = TimestampAdapter.class)
	public Timestamp recordTimestamp;

	/** TONER TYPE FUNCTIONS **/

	/**
	 * Return true if Color Toner
	 */
	public boolean isColor() {
		// Requires isColorant and a tonerColor strictly between 1 and 99, so codes 1 and 99 are
		// both excluded.
		if  ((this.isColorant) && (this.tonerColor > 1) && (this.tonerColor < 99))
			return true;
		else
			return false;
	}

	/**
	 * Return true if Mono Toner
	 */
	public boolean isMono() {
		// Only code 1 counts as mono, and only when isColorant is true; with isColorant false,
		// both isMono and isColor return false.
		if  ((this.isColorant) && (this.tonerColor == 1))
			return true;
		else
			return false;
	}

}
