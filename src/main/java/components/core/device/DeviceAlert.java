package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.core.device.alerts.AlertHandlingEntry;
import components.core.device.alerts.AlertHandlingMethods;
import components.core.device.alerts.AlertHandlingSet;
import components.core.device.alerts.AlertSetFixes;
import components.core.device.enums.AlertServerityLevels;
import components.core.manager.AgentManager;

import java.sql.Timestamp;


/**
 * An alert of a printer (Printer MIB prtAlertTable) and how far it was reported and ticketed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceAlert extends DeviceObject
{
	public int alertId;
	public int originId;
	public String deviceId;
	public String agentId;
	public int alertIndex;
	public int alertCode;
	public String alertDescription;
	public int alertGroup;
	public int alertGroupIndex;
	public int alertLocation;
	public int alertLevel;
	public int alertTrainingLevel;
	public Timestamp alertDate;
	public boolean alertCleared;
	public Timestamp alertClearedDate;
	public boolean alertReported;
	public Timestamp alertReportedDate;
	public String ticketId;

	/**
	 * Transient and ignored by JSON, so a received alert has no parent and getHandlingEntry falls
	 * back to set "0".
	 */
	@JsonIgnore
	public transient NetworkDevice parent;

	public DeviceAlert()
	{
	}

	/**
	 * The device must not be null; its ids are copied at creation.
	 */
	public DeviceAlert(NetworkDevice device)
	{
		this.parent = device;
		this.deviceId = device.deviceId;
		this.agentId = device.agentId;
	}

	/** The handling of this alert code in the alert set of the device (the default set "0" when it has none). */
	@JsonIgnore
	public AlertHandlingEntry getHandlingEntry()
	{
		String setId = parent == null ? "0" : parent.alertSet();
		// Without an agent no set is looked up.
		AlertHandlingSet set = agentId == null ? null : AgentManager.getInstance().getAlertHandler(agentId).getAlertHandlingSets().getById(setId);
		AlertHandlingEntry entry = set == null ? null : set.getEntry(alertCode);
		// Never null: an unknown code or set gives a new entry for the code with its default
		// handling.
		return entry != null ? entry : new AlertHandlingEntry(alertCode);
	}

	/** Whether a ticket exists, or none is wanted for this alert. */
	public boolean checkTicketCreated()
	{
		// A ticket is only wanted when the handling method is ticket.
		return !StringUtils.isNullOrEmpty(ticketId) || getHandlingEntry().handlingMethod != AlertHandlingMethods.ticket.getValue();
	}

	/** Whether the alert was reported, or no report is wanted for it. */
	public boolean checkAlertSend()
	{
		// Only the ignore method makes a report unnecessary.
		return alertReported || getHandlingEntry().handlingMethod == AlertHandlingMethods.ignore.getValue();
	}

	public void setReported()
	{
		alertReported = true;
		alertReportedDate = new Timestamp(System.currentTimeMillis());
		// Stamped so the reported state is synced.
		updateTimestamp();
	}

	public String alertCodeDesc()
	{
		return AlertSetFixes.getAlertCodeDesc(alertCode);
	}

	public String alertLevelDesc()
	{
		return AlertServerityLevels.get(alertLevel).getDisplayValue();
	}

	/** The part of the printer the alert is about, e.g. "Input 2". */
	public String getSubUnitDesc()
	{
		// An index of 0 or less gives the location name alone, e.g. "Input".
		return AlertSetFixes.getAlertLocation(alertGroup) + (alertGroupIndex > 0 ? " " + alertGroupIndex : "");
	}
}
