/*
 * Polls device status: licensed printers through their status update options, and other managed
 * devices only while they carry the NotScanned flag. Fetched data is persisted for each device.
 * Each run is guarded by the task lock and holds LockManager's track and notification locks, and
 * all these locks are released in the finally block. Unlike the counter task, it takes no counter
 * lock, never syncs or waits for other tasks, and returns true even when an exception occurs.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.NetworkDevice;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.LockManager;

import java.util.Iterator;

public class TrackDeviceStatus extends Task {
	
	public TrackDeviceStatus(String a_childClassName) {
		super(a_childClassName);
		// Sets runAtStart on the status interval config before registering it. The two-argument
		// constructor registers through the logging override below.
		AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getStatusIntervalConfig().runAtStart = true;
		setTaskIntervalConfigInt(AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getStatusIntervalConfig());
	}

	public TrackDeviceStatus(String a_childClassName, Object a_unused) {
		super(a_childClassName);
		AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getStatusIntervalConfig().runAtStart = true;
		setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getStatusIntervalConfig());
	}
	
	@Override
	public synchronized void setTaskIntervalConfig(TaskIntervalConfig a_taskIntervalConfig) {
		super.setTaskIntervalConfig(a_taskIntervalConfig);
		LogManager.logger.getLogScheduler().info(String.format("Task: %s is using interval configuration: %s",this.getClass().getSimpleName(),a_taskIntervalConfig.toString()));
	}
	
	@Override
	public boolean runTask() {
		try {
			// The skip flags are checked before the task lock, so a skipped run takes no locks.
			// The finally block still calls the LockManager free methods.
			if (RuntimeUtils.getInstance().skipTrack || RuntimeUtils.getInstance().enableSNMPDataInjecting) {
				return true;
			}
			if(!getTaskLock().tryLock()) {
				// Another run holds the task lock, so this one is skipped and reported as
				// successful.
				return true;
			}
			LockManager.getInstance().getTrackTaskLock();
			LockManager.getInstance().getNotificationTaskLock();
			
			AgentManager.getInstance().getLicenseHandler(id).checkKeys();
			
			DeviceList a_devices = new DeviceList();
			// Licensed printers are added when setStatusUpdateOptions accepts them. Other devices
			// are added only while the NotScanned bit is set and setDeviceAddOptions accepts them.
			if(AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().count() > 0) {
				try {
					// The device list is read under its read lock, and the finally block releases
					// it even if building the list fails.
					AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().getReadLock();
					for(Iterator<NetworkDevice> a_cur = AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().iterator(); a_cur.hasNext(); ) {
						NetworkDevice a_dev = a_cur.next();
						//only licensed printers
						if(a_dev.isPrinter() && a_dev.useLicense) {
							if(NetworkDevice.setStatusUpdateOptions(a_dev)){
								a_devices.add(a_dev);
							}
						} else { //other devices only if not scanned yet
							if((a_dev.trackingWarningFlags & TrackingWarningFlags.NotScanned.getValue()) > 0) {
								if(NetworkDevice.setDeviceAddOptions(a_dev)) {
									a_devices.add(a_dev);
								}
							}
						}
					}
				} finally {
					AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().releaseReadLock();
				}
			}
			if(a_devices.count() > 0) {
				// The fetch runs outside the read lock on the collected list. Nothing is persisted
				// when it returns false.
				if (AgentManager.getInstance().getDeviceHandler(id).fetchDeviceData(a_devices, "Device Status update")) {
					LogHandler.getHandler(LogManager.logger).logSnmp.info("Persisting fetched devices data");
					for(Iterator<NetworkDevice> a_networkDevices = a_devices.iterator(); a_networkDevices.hasNext(); ) {
						NetworkDevice a_networkdevice = a_networkDevices.next();
						try {
							if(a_networkdevice.updateOptions.type && !a_networkdevice.deleted) { //only on known types
								AgentManager.getInstance().getStoreHandler(id).persistDeviceFull(a_networkdevice);
								// The toner-level and counter arguments are always true here. Tray
								// persistence is requested when either tray flag is set.
								AgentManager.getInstance().getDeviceHandler(id).persistFetchedDeviceData(a_networkdevice, true, true, a_networkdevice.updateOptions.inputtrayLevels | a_networkdevice.updateOptions.outputtrayLevels, a_networkdevice.updateOptions.coverStatus, a_networkdevice.updateOptions.alerts, a_networkdevice.updateOptions.console, a_networkdevice.updateOptions.status);
							} else {
								AgentManager.getInstance().getDeviceHandler(id).persistFetchedDeviceData(a_networkdevice, true, true, a_networkdevice.updateOptions.inputtrayLevels | a_networkdevice.updateOptions.outputtrayLevels, a_networkdevice.updateOptions.coverStatus, a_networkdevice.updateOptions.alerts, a_networkdevice.updateOptions.console, a_networkdevice.updateOptions.status);
							}
						} catch (Exception e) {
							// A failure on one device is logged against that device, and the loop
							// continues with the rest.
							AgentErrorHandler.handleException(e, a_networkdevice);
						}
					}
					LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished persisting fetched device data");
				}
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			// Errors go to the error handler, and the run still reports success.
			return true;
		} finally {
			LockManager.getInstance().freeNotificationTaskLock();
			LockManager.getInstance().freeTrackTaskLock();
			LockManager.getInstance().freeScanLock();
			if(getTaskLock().isHeldByCurrentThread()) {
				getTaskLock().unlock();
			}
		}
		return true;
	}
}
