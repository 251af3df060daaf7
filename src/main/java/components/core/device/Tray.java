package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Common data of the input and output trays of a printer (Printer MIB prtInput/prtOutput).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Tray extends DeviceObject
{
	public String trayId;
	public String deviceId;
	public int trayIndex;
	public String trayName;
	public String trayDesc;
	public String trayModel;
	public String trayVendorName;
	public String trayVersion;
	public String traySerialNo;
	/** Capacity and current level in sheets (-3 some left, -2 unknown, -1 other). */
	public int trayMaxCapacity = -2;
	/**
	 * Like the capacity, starts at -2 (unknown) until the device reports a value.
	 */
	public int trayCurrentLevel = -2;
}
