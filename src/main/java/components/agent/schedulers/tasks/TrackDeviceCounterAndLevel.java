/*
 * Polls licensed printers for toner levels and counters, and polls other managed devices that
 * carry the NotScanned flag, then persists the fetched data. Each run takes LockManager's track,
 * notification and counter locks. When its next run equals notifyOrders' next run, it meets the
 * NotifyOrders task through syncLock, either notifying it or waiting for it. If sync after counter
 * update is enabled, it then builds sync data and hands it to a SyncTransportThread. The finally
 * block frees every LockManager lock this task may have taken.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.DeviceTracking;
import components.agent.schedulers.RegularyNotification;
import components.agent.sync.AgentSyncHandler;
import components.agent.sync.SyncTransportThread;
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

import java.util.Date;
import java.util.Iterator;

public class TrackDeviceCounterAndLevel extends Task {

	/**
	 * Maximum wait for NotifyOrders, in milliseconds: 1000 * 60 = 60000, which is one minute.
	 */
	public long syncWaitTime = 1000 * 60;
	/**
	 * Monitor that this task and NotifyOrders use to signal each other; runTask uses the one on
	 * the DeviceTracking.trackDeviceCounterAndLevel instance.
	 */
	public Object syncLock = new Object();

	public TrackDeviceCounterAndLevel(String a_childClassName) {
		super(a_childClassName);
		// Sets runAtStart on the tracking interval config before registering it, so the config
		// carries a run-at-start setting.
		AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getTrackIntervalConfig().runAtStart = true;
		setTaskIntervalConfigInt(AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getTrackIntervalConfig());
	}

	public TrackDeviceCounterAndLevel(String a_childClassName, Object a_unused) {
		super(a_childClassName);
		AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getTrackIntervalConfig().runAtStart = true;
		setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getTrackIntervalConfig());
	}

	@Override
	public synchronized void setTaskIntervalConfig(TaskIntervalConfig a_taskIntervalConfig) {
		super.setTaskIntervalConfig(a_taskIntervalConfig);
		LogManager.logger.getLogScheduler().info(String.format("Task: %s is using interval configuration: %s", this.getClass().getSimpleName(), a_taskIntervalConfig.toString()));
	}

	@Override
	public boolean runTask() {
		try {
			// A busy task lock means another run is active, so this run is skipped and returns
			// true.
			if(!getTaskLock().tryLock()) {
				return true;
			}

			// The skip flags are checked after the task lock is taken, so the finally block still
			// releases it and all the LockManager locks.
			if (RuntimeUtils.getInstance().skipTrack || RuntimeUtils.getInstance().enableSNMPDataInjecting) {
				return true;
			}

			LockManager.getInstance().getTrackTaskLock();
			LockManager.getInstance().getNotificationTaskLock();
			LockManager.getInstance().getCounterTaskLock();

			// When both tasks share the same next run and the order-run lock is already held,
			// NotifyOrders is taken to be waiting and is notified.
			if(RegularyNotification.notifyOrders.getNextRun().equals(this.getNextRun()) && LockManager.getInstance().isOrderRunTaskLocked()){
				synchronized (((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncLock){
					((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncLock.notify();
					LogManager.logger.getLogScheduler().info("TrackDeviceCounterAndLevel Task notifying ready to NotifyOrders Task.");
				}
			}

			AgentManager.getInstance().getLicenseHandler(id).checkKeys();

			DeviceList a_devices = new DeviceList();
			// Licensed printers are added when setUpdateOptions accepts them. Any other device is
			// added only while the NotScanned bit is set in trackingWarningFlags and
			// setDeviceAddOptions accepts it.
			if (AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().count() > 0) {
				try {
					AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().getReadLock();
					for (Iterator<NetworkDevice> a_cur = AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().iterator(); a_cur.hasNext();) {
						NetworkDevice a_dev = a_cur.next();
						//only licensed printers
						if (a_dev.isPrinter() && a_dev.useLicense) {
							if (NetworkDevice.setUpdateOptions(a_dev)) {
								a_devices.add(a_dev);
							}
						} else { //other devices only if not scanned yet
							if ((a_dev.trackingWarningFlags & TrackingWarningFlags.NotScanned.getValue()) > 0) {
								if (NetworkDevice.setDeviceAddOptions(a_dev)) {
									a_devices.add(a_dev);
								}
							}
						}
					}
				} finally {
					AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().releaseReadLock();
				}
			}
			if (a_devices.count() > 0) {
				DeviceTracking.setLastUpdate(new Date());
				// Nothing is persisted when the fetch returns false.
				if (AgentManager.getInstance().getDeviceHandler(id).fetchDeviceData(a_devices, "Toner and Counters update")) {
					LogHandler.getHandler(LogManager.logger).logSnmp.info("Persisting fetched devices data");
					for (Iterator<NetworkDevice> a_networkDevices = a_devices.iterator(); a_networkDevices.hasNext();) {
						NetworkDevice a_networkdevice = a_networkDevices.next();
						try {
							// Devices of known type that are not deleted get a full store persist
							// before their fetched data. Input and output tray flags are ORed, so
							// either one alone requests tray persistence.
							if (a_networkdevice.updateOptions.type && !a_networkdevice.deleted) { //only on known types
								AgentManager.getInstance().getStoreHandler(id).persistDeviceFull(a_networkdevice);
								AgentManager.getInstance().getDeviceHandler(id).persistFetchedDeviceData(a_networkdevice, a_networkdevice.updateOptions.tonerLevels, a_networkdevice.updateOptions.counters, a_networkdevice.updateOptions.inputtrayLevels | a_networkdevice.updateOptions.outputtrayLevels, a_networkdevice.updateOptions.coverStatus, a_networkdevice.updateOptions.alerts, a_networkdevice.updateOptions.console, a_networkdevice.updateOptions.status);
							} else {
								AgentManager.getInstance().getDeviceHandler(id).persistFetchedDeviceData(a_networkdevice, a_networkdevice.updateOptions.tonerLevels, a_networkdevice.updateOptions.counters, a_networkdevice.updateOptions.inputtrayLevels | a_networkdevice.updateOptions.outputtrayLevels, a_networkdevice.updateOptions.coverStatus, a_networkdevice.updateOptions.alerts, a_networkdevice.updateOptions.console, a_networkdevice.updateOptions.status);
							}
						} catch (Exception e) {
							// A failure on one device is logged with that device, and the other
							// devices are still persisted.
							AgentErrorHandler.handleException(e, a_networkdevice);
						}
					}
					AgentManager.getInstance().getNotificationHandler(id).checkGlobalContingents();
					LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished persisting fetched device data");
				}
			}
			// Freed here so the notification lock is not held during the possible wait for
			// NotifyOrders below.
			LockManager.getInstance().freeNotificationTaskLock();

			if(RegularyNotification.notifyOrders.getNextRun().equals(this.getNextRun()) && !LockManager.getInstance().isOrderRunTaskLocked()){
				synchronized (((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncLock){
					LogManager.logger.getLogScheduler().info("TrackDeviceCounterAndLevel Task waiting for NotifyOrders Task.");
					((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncLock.wait(syncWaitTime);
					LogManager.logger.getLogScheduler().info("TrackDeviceCounterAndLevel Task got notify from NotifyOrders Task.");
				}
			}

			// Sync happens only when both syncAfterVBMCounterUpdate and sync itself are enabled;
			// otherwise the run ends here as a success.
			if (!AgentManager.getInstance().getConfigHandler(id).getSyncConfig().isSyncAfterVBMCounterUpdate() || !AgentManager.getInstance().getConfigHandler(id).getSyncConfig().isSyncEnabled()) {
				return true;
			}
			if (!RuntimeUtils.getInstance().skipSync) {
				if(!LockManager.getInstance().isUpstreamTaskLocked()){
					LockManager.getInstance().getUpstreamTaskLock();
					LockManager.getInstance().getDownstreamTaskLock();
					LogManager.logger.getLogSync().info("Triggering TrackPush Sync.");
					AgentSyncHandler a_sync = AgentSyncHandler.getNewInstance(id);
					try {
						if (RuntimeUtils.getInstance().isRaspberry()) {
							a_sync.syncTime();
						}
					} catch (Exception e1) {
						AgentErrorHandler.handleException(e1);
					}
					if (AgentManager.getInstance().getConfigHandler(id).isFullSyncRequested()) {
						// Marks the scheduler as running a long task during a full sync. The
						// finally block always clears this mark.
						this.getScheduler().setExecutingLongTask(true);
					}
					if(a_sync.buildSyncData(false, false)){
						Object a_syncObj = new Object();
						// The monitor is held while the thread starts, so any notify on it from
						// that thread lands only once wait has released it. The locks freed here
						// are released before the wait of up to 30 seconds.
						synchronized (a_syncObj) {
							SyncTransportThread a_syncBackground = new SyncTransportThread(a_sync);
							a_syncBackground.started = a_syncObj;
							a_syncBackground.start();
							LockManager.getInstance().freeOrderRunTaskLock();
							LockManager.getInstance().freeScanLock();
							LockManager.getInstance().freeUpstreamTaskLock();
							LockManager.getInstance().freeTrackTaskLock();
							a_syncObj.wait(1000 * 30);
						}
					}
				} else {
					LogManager.logger.getLogSync().warning("Skipping Sync because UpStreamTask is locked");
				}
			}
			return true;
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		} finally {
			this.getScheduler().setExecutingLongTask(false);
			LockManager.getInstance().freeCounterTaskLock();
			LockManager.getInstance().freeNotificationTaskLock();
			LockManager.getInstance().freeScanLock();
			LockManager.getInstance().freeDownstreamTaskLock();
			LockManager.getInstance().freeUpstreamTaskLock();
			LockManager.getInstance().freeTrackTaskLock();
			if (getTaskLock().isHeldByCurrentThread()) {
				getTaskLock().unlock();
			}
		}
		// Reached only after an exception, and the run still reports success.
		return true;
	}
}
