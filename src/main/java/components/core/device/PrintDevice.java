package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.core.device.list.DeviceAlertList;
import components.core.device.list.InputTrayList;
import components.core.device.list.PrintCounterList;
import components.core.device.list.TonerList;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;


/**
 * The printer part of a device: identity, supplies, counters, alerts, trays and console. The texts the handlers
 * compare start empty, as a device read by SNMP has them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrintDevice extends DeviceObject
{
	public String serialNo = "";
	@DeviceSwapProperty
	public String serviceId;
	@DeviceSwapProperty
	public String inventoryNo = "";
	@DeviceSwapProperty
	public String costCentre;
	@DeviceSwapProperty
	public String operator = "";
	@DeviceSwapProperty
	public String printerName;
	public String localDeviceId;
	public String encoding;
	public String consoleEncoding;
	public Timestamp lastCounterUpdate;
	public Timestamp lastTonerLevelUpdate;
	public Timestamp lastAlertsUpdate;
	public Timestamp lastDeviceStatusUpdate;
	/** The last counter read, used while the store has none yet. */
	public PrintCounter lastCounter;
	public Contract contract = new Contract();
	public TonerList toners = new TonerList();
	public PrintCounterList counters = new PrintCounterList();
	public DeviceAlertList alerts = new DeviceAlertList();
	public InputTrayList inputTrays = new InputTrayList();
	public List<OutputTray> outputTrays = new ArrayList<OutputTray>();
	public Console console = new Console();

	/**
	 * Kept out of JSON and Java serialization. After loading it is null until setParent is called.
	 */
	@JsonIgnore
	public transient NetworkDevice parent;

	public PrintDevice()
	{
	}

	public PrintDevice(NetworkDevice device)
	{
		this.parent = device;
	}

	/** The console display of a printer. */
	public static class Console
	{
		public List<String> displayLines = new ArrayList<String>();

		public String displayText()
		{
			// An empty console gives an empty string.
			return String.join("\n", displayLines);
		}
	}

	/** Links the lists and their entries to the device. */
	public void setParent(NetworkDevice device)
	{
		parent = device;
		// The lists are linked first, then each toner, whose setParent also links its own history
		// lists.
		toners.parent = counters.parent = alerts.parent = device;
		for (Toner toner : toners)
			toner.setParent(device);
		for (DeviceAlert alert : alerts)
			alert.parent = device;
	}

	/** Whether a supply is at or below its low level. */
	public boolean hasLowSupplyLevel()
	{
		// Either flag is enough, so an empty supply counts even if its low flag is not set.
		for (Toner toner : toners)
			if (toner.isTonerLevelLow || toner.isTonerLevelEmpty)
				return true;
		return false;
	}

	/** A copy without counters, alerts and supply history; supplies are copied (empty) when asked. */
	PrintDevice cloneEmpty(boolean withSupplies)
	{
		PrintDevice clone = new PrintDevice();
		clone.copyFieldsFrom(this);
		// The lists are replaced after the field copy, so the clone starts with its own empty
		// lists.
		clone.toners = new TonerList();
		clone.counters = new PrintCounterList(parent);
		clone.alerts = new DeviceAlertList(parent);
		if (withSupplies)
			for (Toner toner : toners)
				clone.toners.add(toner.cloneEmpty());
		return clone;
	}
}
