/*
 * Builds an alert-type ticket and copies the alert's id, device, description, level, training
 * level and group into the ticket's fields.
 */
package components.core.device.tickets;

import components.core.device.DeviceAlert;

/**
 * A ticket built for an alert of a device.
 */
public class AlertTicket extends Ticket
{
	public int alertId;

	public AlertTicket()
	{
		ticketType = TicketTypes.alertTicket.getValue();
	}

	public AlertTicket(DeviceAlert alert)
	{
		// Runs first, so the copied alert fields land on a ticket that already has the alert type.
		this();
		alertId = alert.alertId;
		deviceId = alert.deviceId;
		ticketText = alert.alertDescription;
		ticketServerityLevel = alert.alertLevel;
		ticketTrainingLevel = alert.alertTrainingLevel;
		ticketAlertGroup = alert.alertGroup;
		ticketAlertGroupIndex = alert.alertGroupIndex;
	}
}
