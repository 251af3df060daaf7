/*
 * Holds one device ticket's fields. Jackson skips unknown JSON properties, so input with extra
 * fields still maps onto the class.
 */
package components.core.device.tickets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.core.device.DeviceObject;

import java.sql.Timestamp;

/**
 * A service ticket of a device, sent to the service recipients and the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ticket extends DeviceObject
{
	public String ticketId;
	/**
	 * Holds a TicketTypes value, which the subclass constructors set.
	 */
	public int ticketType;
	public String deviceId;
	public Timestamp ticketDate;
	public String ticketSender;
	public String ticketEmail;
	public String ticketText;
	public String ticketDisplayText;
	public String ticketFile;
	public int ticketServerityLevel;
	public int ticketTrainingLevel;
	public int ticketAlertGroup;
	public int ticketAlertGroupIndex;

	/**
	 * Replaces the id and marks the record as changed through the inherited timestamp update.
	 */
	public void updateTicketId(String ticketId)
	{
		this.ticketId = ticketId;
		updateTimestamp();
	}
}
