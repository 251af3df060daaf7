/*
 * Records one device event for the store and for XML, which reads the fields directly and writes
 * dates through TimestampAdapter. Each new instance gets its own random id. The constructors fill
 * in the agent and device. buildEventDescription turns the type, the source and the old and new
 * values into the description text. Each date setter also refreshes recordTimestamp, which marks
 * the record as changed.
 */
package components.core.events;

import components.base.mapper.TimestampAdapter;
import components.common.events.FleetEventTypes;
import components.common.mapper.StoreMapper;
import components.core.device.NetworkDevice;
import components.core.device.Toner;

import java.sql.Timestamp;
import java.util.UUID;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * An event of a device (added, not accessible, order or change suppressed, inconsistent level ...) with its
 * values, review and notification state.
 */
@StoreMapper.Entity
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceEvent
{
	/**
	 * A UUID without its dashes leaves 32 hex characters.
	 */
	public String eventId = UUID.randomUUID().toString().replace("-", "");
	public String agentId;
	public String deviceId;
	/** FleetEventTypes and FleetEventLevel values */
	public int eventType;
	public int eventLevel;
	public String description;
	public String tonerId;
	public int tonerLevelId;
	public int counterId;
	public long counter1, counter2, counter3;
	public String oldVal1, oldVal2, newVal1, newVal2;
	public boolean reviewed;
	public boolean notified;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp eventDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp reviewedDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp notifiedDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	public DeviceEvent()
	{
	}

	public DeviceEvent(String agentId)
	{
		this.agentId = agentId;
	}

	public DeviceEvent(String agentId, NetworkDevice device)
	{
		this(agentId);
		// device is dereferenced here, so it must not be null.
		this.deviceId = device.deviceId;
	}

	private static Timestamp now()
	{
		return new Timestamp(System.currentTimeMillis());
	}

	private String typeText()
	{
		FleetEventTypes t = FleetEventTypes.get(eventType);
		// An unknown type falls back to its number; for example, type 42 with no entry reads "42".
		return t == null ? String.valueOf(eventType) : t.getDisplayValue();
	}

	/**
	 * Describes the event: its type, the device (name and address) or toner it concerns, when given, and the old
	 * and new values.
	 */
	public void buildEventDescription(Object source)
	{
		StringBuilder b = new StringBuilder(typeText());
		// A source of any other type, or null, adds no name.
		if (source instanceof NetworkDevice)
			b.append(": ").append(((NetworkDevice) source).name).append(" (").append(((NetworkDevice) source).ipAddress).append(')');
		else if (source instanceof Toner) b.append(": ").append(((Toner) source).tonerDescription);
		// Example: oldVal1 "20" and newVal1 "80" add " 20 -> 80". With a null oldVal1 only " 80"
		// is added, and a null newVal1 next to a set oldVal1 prints "null".
		if (oldVal1 != null || newVal1 != null) b.append(' ').append(oldVal1 == null ? "" : oldVal1 + " -> ").append(newVal1);
		// The second value pair follows the same rule after a comma.
		if (oldVal2 != null || newVal2 != null) b.append(", ").append(oldVal2 == null ? "" : oldVal2 + " -> ").append(newVal2);
		description = b.toString();
	}

	public void updateEventTimestamp()
	{
		eventDate = now();
		updateTimestamp();
	}

	public void updateReviewedTimestamp()
	{
		reviewedDate = now();
		updateTimestamp();
	}

	public void setNotified()
	{
		notified = true;
		notifiedDate = now();
		updateTimestamp();
	}

	/** marks the record as changed now */
	public void updateTimestamp()
	{
		recordTimestamp = now();
	}
}
