/*
 * Holds notification settings: schedules, output formats, retention and the toner threshold list.
 * updateConfig makes sure the list holds at least one threshold for each ThresholdTypes value,
 * adding defaults for missing types. getTonerThresholdValue finds a threshold by its id. The
 * renderer fields store RenderType int values and all start at excel.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.configuration.ConfigBase;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.common.tplRenderer.RenderType;
import components.core.device.TonerThresholdValue;
import components.core.device.enums.ThresholdTypes;
import components.core.device.list.TonerThresholdList;

import java.util.UUID;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * When notifications are sent, in which file format, how long they are kept, and the toner thresholds that
 * start supply orders and change requests.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationConfig extends ConfigBase
{
	private int version = 1;
	/**
	 * The list is used directly by updateConfig and getTonerThresholdValue;
	 * setTonerThresholdValues replaces it as a whole.
	 */
	private TonerThresholdList tonerThresholdValues = new TonerThresholdList();
	/**
	 * The supplies order check starts at 60 minutes; every other interval here starts at 1440
	 * minutes (one day).
	 */
	private TaskIntervalConfig suppliesOrderIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 60, false);
	private TaskIntervalConfig suppliesNotificationIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 1440, false);
	private TaskIntervalConfig counterNotificationIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 1440, false);
	private TaskIntervalConfig counterClearingIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 1440, false);
	private TaskIntervalConfig contingentNotificationIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 1440, false);
	private TaskIntervalConfig contingentPeriodConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 1440, false);
	/**
	 * Renderer choices are kept as ints so they serialise as plain numbers.
	 */
	private int alertsRenderer = RenderType.excel.getValue();
	private int suppliesRenderer = RenderType.excel.getValue();
	private int counterRenderer = RenderType.excel.getValue();
	private int clearingRenderer = RenderType.excel.getValue();
	private int contingentRenderer = RenderType.excel.getValue();
	private boolean doSuppliesNotificationOnlyLow = false;
	private boolean doSuppliesPackOrdering = false;
	private boolean doTrayLevelNotification = false;
	private String trayLevelNotificationRecipientGroupId = "";
	private boolean incSuppliesLabels = false;
	private boolean keepNotifications = true;
	private int keepNotificationsDays = 90;
	private boolean keepAttachments = false;

	/** adds a default threshold for each threshold type that has none; @return true when one was added */
	public boolean updateConfig()
	{
		// Lets the caller know whether the list changed.
		boolean added = false;
		// Each type scans the whole list, so the cost is the number of types times the number of
		// thresholds.
		for (ThresholdTypes type : ThresholdTypes.values())
		{
			boolean found = false;
			for (TonerThresholdValue v : tonerThresholdValues)
				found |= v.thresholdType == type.getValue();
			if (found) continue;
			// Example: with an empty list, one entry is added per type: changeRequest at 3 and
			// every other type at 15. If the list already has a changeRequest entry, only the
			// other types are added.
			TonerThresholdValue v = new TonerThresholdValue();
			// A random UUID gives the new entry an id that getTonerThresholdValue can tell apart
			// from the ids already in the list.
			v.thresholdId = UUID.randomUUID().toString();
			v.thresholdType = type.getValue();
			v.opcThreshold = type == ThresholdTypes.changeRequest ? 3 : 15;
			tonerThresholdValues.add(v);
			added = true;
		}
		return added;
	}

	/** @return the threshold with the id, null when there is none */
	public TonerThresholdValue getTonerThresholdValue(String thresholdId)
	{
		// The first entry with a matching id is returned. equals is called on each entry's id, so
		// entries need non-null ids; a null argument matches nothing and gives null.
		for (TonerThresholdValue v : tonerThresholdValues)
			if (v.thresholdId.equals(thresholdId)) return v;
		return null;
	}

	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }
	public TonerThresholdList getTonerThresholdValues() { return tonerThresholdValues; }
	public void setTonerThresholdValues(TonerThresholdList v) { tonerThresholdValues = v; }
	public TaskIntervalConfig getSuppliesOrderIntervalConfig() { return suppliesOrderIntervalConfig; }
	public TaskIntervalConfig getSuppliesNotificationIntervalConfig() { return suppliesNotificationIntervalConfig; }
	public TaskIntervalConfig getCounterNotificationIntervalConfig() { return counterNotificationIntervalConfig; }
	public TaskIntervalConfig getCounterClearingIntervalConfig() { return counterClearingIntervalConfig; }
	public TaskIntervalConfig getContingentNotificationIntervalConfig() { return contingentNotificationIntervalConfig; }
	public TaskIntervalConfig getContingentPeriodConfig() { return contingentPeriodConfig; }
	public int getAlertsRenderer() { return alertsRenderer; }
	public int getSuppliesRenderer() { return suppliesRenderer; }
	public int getCounterRenderer() { return counterRenderer; }
	public int getClearingRenderer() { return clearingRenderer; }
	public int getContingentRenderer() { return contingentRenderer; }
	public boolean isDoSuppliesNotificationOnlyLow() { return doSuppliesNotificationOnlyLow; }
	public boolean isDoSuppliesPackOrdering() { return doSuppliesPackOrdering; }
	public boolean isDoTrayLevelNotification() { return doTrayLevelNotification; }
	public String getTrayLevelNotificationRecipientGroupId() { return trayLevelNotificationRecipientGroupId; }
	public boolean isIncSuppliesLabels() { return incSuppliesLabels; }
	public boolean isKeepNotifications() { return keepNotifications; }
	public int getKeepNotificationsDays() { return keepNotificationsDays; }
	public boolean isKeepAttachments() { return keepAttachments; }
}
