package components.core.snmp;

import java.sql.Timestamp;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import components.core.device.DeviceUpdateOptions;
import components.core.device.NetworkDevice;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.snmp.SnmpRequest;

/**
 * Reads (or writes the management data of) a list of devices over SNMP in parallel threads.
 */
public class SnmpDeviceUpdater
{
	private static final int DEFAULT_THREADS = 8;

	private final SnmpCore core;
	private ExecutorService executor;

	public SnmpDeviceUpdater(SnmpCore core)
	{
		this.core = core;
	}

	/**
	 * Starts the update of the devices; {@link #waitFinished()} waits for its end.
	 *
	 * @param options what to do for every device, null for the updateOptions of each device
	 * @param threads number of parallel requests, -1 for the default
	 */
	public void updateDevices(DeviceList devices, DeviceUpdateOptions options, String agentId, int threads)
	{
		// Each call makes a new pool; waitFinished only waits for the latest one.
		this.executor = Executors.newFixedThreadPool(threads > 0 ? threads : DEFAULT_THREADS);
		// The read lock covers only submission; tasks work on the devices after it is released.
		devices.getReadLock();
		try
		{
			for (NetworkDevice device : devices)
				this.executor.execute(() -> updateDevice(device, options != null ? options : device.updateOptions));
		}
		finally
		{
			devices.releaseReadLock();
			// Shutdown right after submitting lets queued tasks finish and allows awaitTermination
			// to return.
			this.executor.shutdown();
		}
	}

	/** waits until all devices of the last {@link #updateDevices} are done */
	public void waitFinished() throws InterruptedException
	{
		// Returns at once if no update was started; logs once a minute while waiting.
		while (this.executor != null && !this.executor.awaitTermination(1, TimeUnit.MINUTES))
			SnmpCore.log().fine("Waiting for SNMP device updates");
	}

	/** reads the parts of the device that options ask for; writes contact, location, inventory and operator on setManagement; a status read stamps lastDeviceStatusUpdate */
	public void updateDevice(NetworkDevice device, DeviceUpdateOptions options)
	{
		SnmpRequest request = null;
		try
		{
			// A null request means unreachable or another device. The flags are already set and
			// the session closed.
			request = this.core.getNewValidatedRequest(device, device.getSnmpSetting());
			if (request == null)
				return;
			if (device.printDevice == null && (device.forcePrinter || this.core.isPrinter(request)))
				device.initPrintDevice();
			// The encoding is read before the writes and text reads, which use it.
			if (device.printDevice != null)
				this.core.getPrintDeviceEncoding(device, request);
			if (options.setManagement)
			{
				this.core.setSNMPContact(device, request);
				this.core.setSNMPLocation(device, request);
				if (device.printDevice != null)
				{
					this.core.setSNMPInventory(device, request);
					this.core.setSNMPOperator(device, request);
				}
			}
			if (options.type)
			{
				// Identity comes before counters because the counter index cache is keyed by
				// manufacturer and model.
				this.core.getDeviceIdentity(device, request);
				device.trackingWarningFlags &= ~TrackingWarningFlags.NotScanned.getValue();
			}
			if (device.printDevice == null)
				return;
			// Counters come before toner levels, which copy the newest counter.
			if (options.counters)
				this.core.getDevicePrintCounters(device, request, false);
			if (options.toners || options.tonerLevels)
				this.core.getDeviceTonersLevels(device, request, null, false, false);
			if (options.inputtrayLevels || options.outputtrayLevels)
				this.core.getDeviceTrays(device, request);
			if (options.console)
				this.core.getDeviceConsole(device, request);
			if (options.alerts)
				this.core.getDeviceAlerts(device, request);
			if (options.status)
				device.printDevice.lastDeviceStatusUpdate = new Timestamp(System.currentTimeMillis());
		}
		catch (Exception ex)
		{
			// Any failure ends only this device; the finally still closes the session.
			AgentErrorHandler.handleException(ex, device);
		}
		finally
		{
			if (request != null)
				request.closeSession();
		}
	}
}
