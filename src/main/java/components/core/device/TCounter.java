package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An extended counter: its name as read from the device and the column (tc1..tc50) of its values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TCounter extends DeviceObject
{
	public int counterId;
	public String counterName;
	public String counterField;
	public long counterValue = -99999;

	/** The value of this counter in the row. */
	public long getRowValue(TCounterRow row)
	{
		// No row or no column name gives the same -99999 that a column without a value holds.
		return row == null || counterField == null ? -99999 : row.getValue(counterField);
	}
}
