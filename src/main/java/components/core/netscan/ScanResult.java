package components.core.netscan;

/**
 * Outcome of a network scan or a device import: devices found, result code and message.
 */
public class ScanResult
{
	public int printDevices;
	public int otherDevices;
	/**
	 * Only scanforDevices sets this; the constructors leave it at 0.
	 */
	public int missingPrintDevices;
	/** 0 on success, negative on failure (-500: a scan is already running) */
	public int resultCode;
	public String message;

	/**
	 * All counts and the code are 0 and the message is null, which matches the success code.
	 */
	public ScanResult()
	{
	}

	public ScanResult(int printDevices, int otherDevices, int resultCode)
	{
		this(printDevices, otherDevices, resultCode, null);
	}

	public ScanResult(int printDevices, int otherDevices, int resultCode, String message)
	{
		this.printDevices = printDevices;
		this.otherDevices = otherDevices;
		this.resultCode = resultCode;
		this.message = message;
	}
}
