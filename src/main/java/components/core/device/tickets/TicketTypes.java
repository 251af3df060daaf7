/*
 * Maps each ticket kind to the int kept in Ticket.ticketType.
 */
package components.core.device.tickets;

/**
 * Kinds of service tickets.
 */
public enum TicketTypes
{
	alertTicket(1), manualTicket(2);

	private final int value;

	TicketTypes(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
