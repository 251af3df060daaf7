package components.core.widget;

import components.base.error.ErrorHandler;
import components.common.rabbitmq.AmqSupplyWidgetData;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.manager.AgentManager;

import java.text.DateFormat;
import java.util.Date;

/**
 * Passes supply states to the status widget on the devices, through the widget message queue.
 */
public class WidgetBroker
{
	/** status value of a supply that was ordered */
	public static final int statusOrdered = 1;

	/** Marks the toner of a device with a status widget as ordered, saves it and queues the status for the widget */
	public static void setSupplyWidgetStatus1(String agentId, NetworkDevice device, Toner toner)
	{
		// Nothing is changed for devices without a status widget.
		if (device == null || toner == null || !device.useStatusWidget)
			return;
		toner.statusMessageValue = statusOrdered;
		toner.statusMessageShort = "Ordered"; //$NON-NLS-1$
		toner.statusMessageLong = "Supply ordered on " + DateFormat.getDateTimeInstance().format(new Date()); //$NON-NLS-1$
		toner.updateTimestamp();
		try
		{
			AgentManager.getInstance().getStoreHandler(agentId).persistToner(device, toner);
		}
		catch (Exception e)
		{
			// A failure to save is only logged; the status is still queued for the widget.
			ErrorHandler.handleException(e);
		}

		// Without a queue instance the status is only saved locally.
		BaseWidgetMessageQueue queue = BaseWidgetMessageQueue.instance;
		if (queue != null)
		{
			AmqSupplyWidgetData data = new AmqSupplyWidgetData();
			data.deviceId = device.deviceId;
			// Null when the device has no print device.
			data.deviceSerial = device.printDevice != null ? device.printDevice.serialNo : null;
			data.tonerId = toner.tonerId;
			data.tonerStatusValue = toner.statusMessageValue;
			data.tonerStatusMessageShort = toner.statusMessageShort;
			data.tonerStatusMessageLong = toner.statusMessageLong;
			queue.addMessage(data);
		}
	}
}
