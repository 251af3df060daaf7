/*
 * Extends Ticket with agent, customer and device description strings. It turns the ticket's
 * numeric severity, training and alert-group codes into display text for XML output through the
 * AlertServerityLevels, AlertTrainingLevels and AlertGroups lookups.
 */
package components.agent.history;

import components.core.device.enums.AlertGroups;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.device.tickets.Ticket;

import javax.xml.bind.annotation.XmlElement;

public class TicketHistory extends Ticket {

	public String agentId;
	public String customerNo;
	public String customerName;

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

	@XmlElement(name = "ticketServerityLevelDesc")
	public String ticketServerityLevelDesc() {
		// Each description is computed from the current code on every call, so changing
		// ticketServerityLevel changes the text with no extra bookkeeping.
		return AlertServerityLevels.get(this.ticketServerityLevel)
				.getDisplayValue();
	}

	@XmlElement(name = "ticketTrainingLevelDesc")
	public String ticketTrainingLevelDesc() {
		return AlertTrainingLevels.get(this.ticketTrainingLevel)
				.getDisplayValue();
	}

	@XmlElement(name = "ticketAlertGroupDesc")
	public String ticketAlertGroupDesc() {
		return AlertGroups.get(this.ticketAlertGroup).getDisplayValue();
	}
}
