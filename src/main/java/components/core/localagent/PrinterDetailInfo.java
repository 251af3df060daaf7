package components.core.localagent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What a PC-side local agent reports of one printer attached to the PC.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrinterDetailInfo
{
	/** id of the printer in the PC's device manager */
	public String deviceInstanceID;
	/**
	 * Parsed from the report as given; the updates here do not use it.
	 */
	public int deviceType;
	public String printerName;
	public String portName;
	public String manufacturer;
	public String model;
	public String serialNo;
	/** page counters, 0 when the printer does not report them */
	public long lifeCount;
	/**
	 * Copied into a new counter only when lifeCount is above 0.
	 */
	public long totalMono;
	public long totalColor;
}
