package components.core.device.tickets;

/**
 * A ticket a user writes for a device.
 */
public class ManualTicket extends Ticket
{
	public ManualTicket()
	{
		// Type code 2 marks the tickets a user wrote.
		ticketType = TicketTypes.manualTicket.getValue();
	}
}
