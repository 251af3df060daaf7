/*
 * Describes one clearing run of a given type over a period, with its pooled contingent counters
 * for the system and for each group key. setSend marks the run as sent and refreshes its
 * timestamp.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.core.device.enums.ClearingTypes;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * A counter clearing run: the period it clears and the pooled (global) contingent counters of the run.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CounterClearing extends DeviceObject
{
	public int clearingId;
	public int clearingType;
	public Timestamp clearingDate;
	public Timestamp periodStart;
	public Timestamp periodEnd;
	public boolean clearingSend;
	public PrintCounter systemContingentCounter;
	public Map<String, PrintCounter> groupContingentCounters = new HashMap<String, PrintCounter>();

	public CounterClearing()
	{
	}

	public CounterClearing(ClearingTypes type)
	{
		// Stores the enum's int value, not the enum itself.
		this.clearingType = type.getValue();
	}

	public void setSend()
	{
		clearingSend = true;
		updateTimestamp();
	}
}
