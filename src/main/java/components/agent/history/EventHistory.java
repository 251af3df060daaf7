/*
 * Extends DeviceEvent with customer and address strings. It exposes the numeric event level and
 * type as display text for XML output through the FleetEventLevel and FleetEventTypes lookups.
 */
package components.agent.history;

import components.common.events.FleetEventLevel;
import components.common.events.FleetEventTypes;
import components.core.events.DeviceEvent;

import javax.xml.bind.annotation.XmlElement;

public class EventHistory extends DeviceEvent {

	public String customerNo;
	public String customerName;

	public String group;
	public String address1;
	public String address2;

	public EventHistory(String fleetId) {
		super(fleetId);
	}

	/**
	 * Being protected, only subclasses, package code or reflective binders can create an event
	 * without a fleetId.
	 */
	protected EventHistory() {
		super();
	}

	@XmlElement(name = "eventLevelDesc")
	public String eventLevelDesc() {
		return FleetEventLevel.get(this.eventLevel).getDisplayValue();
	}

	@XmlElement(name = "eventTypeDesc")
	public String eventTypeDesc() {
		return FleetEventTypes.get(this.eventType).getDisplayValue();
	}

}
