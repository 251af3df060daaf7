/*
 * Re-fetches counters, toner levels and alerts for licensed printers whose cached values are older
 * than the last device tracking pass. It then persists what was fetched and rechecks global
 * contingents. The interval and the enable switch both come from this id's tracking config. A run
 * takes the task lock and bails out when tracking is skipped, SNMP data injecting is on,
 * re-tracking is disabled or a scan holds the scan lock; otherwise it takes the track task lock.
 * Devices are chosen under the list and device read locks, then fetched outside both.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.DeviceTracking;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.common.scheduler.Task;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.LockManager;

import java.util.Iterator;

/**
 * Will track for new missed counters, toner levels or
 * alerts in devices and will update their cached data.
 * <p>
 * @category schedulers
 */
public class ReTrackDeviceCounterAndLevel extends Task {

    public ReTrackDeviceCounterAndLevel(String id) {
        super(id);
        setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getTrackingConfig().getReTrackIntervalConfig());
    }

    @Override
    public synchronized boolean isEnabled() {
        return AgentManager.getInstance().getConfigHandler(this.id).getTrackingConfig().isEnableReTrack();
    }
        
    public boolean runTask() {
        try {
            // A busy task lock, either skip flag and a disabled switch all return true, but an
            // active scan returns false.
            if (!getTaskLock().tryLock()) {
                return true;
            }
            if (RuntimeUtils.getInstance().skipTrack || RuntimeUtils.getInstance().enableSNMPDataInjecting) {
                return true;
            }
            if (! AgentManager.getInstance().getConfigHandler(this.id).getTrackingConfig().isEnableReTrack()) {
                return true;
            }
            if (LockManager.getInstance().isScanLocked()) {
                return false;
            }
            LockManager.getInstance().getTrackTaskLock();
            
            AgentManager.getInstance().getLicenseHandler(this.id).checkKeys();
            // There is nothing to do with no managed devices, or before any tracking pass has set
            // a last-update time to compare against.
            if (AgentManager.getInstance().getDeviceHandler(this.id).getManagedDevices().count() > 0 && DeviceTracking.getLastUpdate() != null) {
                DeviceList devicesToTrack = new DeviceList();
                
                try {
                    AgentManager.getInstance().getDeviceHandler(this.id).getManagedDevices().getReadLock();
                    for (Iterator<NetworkDevice> itDev = AgentManager.getInstance().getDeviceHandler(this.id).getManagedDevices().iterator(); itDev.hasNext();) {
                        NetworkDevice d = itDev.next();
                        // Only printers that use a license are candidates, and devices for which
                        // setUpdateOptions returns false are skipped.
                        if (! d.isPrinter() || ! d.useLicense) {
                            continue;
                        }
                        if (! NetworkDevice.setUpdateOptions(d)) {
                            continue;
                        }
                        try {
                            d.getReadLock();
                            // Each category whose last update is at or after the last tracking
                            // time is switched off, since ANDing with false always yields false; a
                            // null timestamp leaves the flag as it was. For example, getTime
                            // values of 5000 against 4000 clear counters, while 3000 against 4000
                            // keep them.
                            if (d.printDevice.lastCounterUpdate != null && d.printDevice.lastCounterUpdate.getTime() >= DeviceTracking.getLastUpdate().getTime()) {
                                d.updateOptions.counters &= false;
                            }
                            if (d.printDevice.lastTonerLevelUpdate != null && d.printDevice.lastTonerLevelUpdate.getTime() >= DeviceTracking.getLastUpdate().getTime()) {
                                d.updateOptions.tonerLevels &= false;
                            }
                            if (d.printDevice.lastAlertsUpdate != null && d.printDevice.lastAlertsUpdate.getTime() >= DeviceTracking.getLastUpdate().getTime()) {
                                d.updateOptions.alerts &= false;
                            }
                            // A device is queued only if at least one update flag is still on
                            // after these checks.
                            if (d.updateOptions.hasOneActive()) {
                                devicesToTrack.add(d);
                            }
                        } catch (Exception ex) {
                            AgentErrorHandler.handleException(ex, d);
                        } finally {
                            // This lock is released per device even when a check throws, and the
                            // list read lock is released after the loop, before the fetch starts.
                            d.releaseReadLock();
                        }
                    }
                } finally {
                    AgentManager.getInstance().getDeviceHandler(this.id).getManagedDevices().releaseReadLock();
                }
                
                if (devicesToTrack.count() > 0) {
                    // Persisting and the contingent check happen only when fetchDeviceData returns
                    // true; a failure on one device is handled and the rest are still persisted.
                    if (AgentManager.getInstance().getDeviceHandler(this.id).fetchDeviceData(devicesToTrack, "Toner and Counters verify")) {
                        // persist the fetched device data
                        LogHandler.getHandler(LogManager.logger).logSnmp.info("Persisting fetched devices data");
                        for (Iterator<NetworkDevice> itDev = devicesToTrack.iterator(); itDev.hasNext();) {
                            NetworkDevice d = itDev.next();
                            try {
                                // Tray levels are persisted when either the input or the output
                                // tray flag is set; the bitwise | on booleans evaluates both
                                // sides.
                                AgentManager.getInstance().getDeviceHandler(this.id).persistFetchedDeviceData(
                                        d, true, true, (d.updateOptions.inputtrayLevels | d.updateOptions.outputtrayLevels),
                                        d.updateOptions.coverStatus, d.updateOptions.alerts, d.updateOptions.console, d.updateOptions.status);
                            } catch (Exception ex) {
                                AgentErrorHandler.handleException(ex, d);
                            }
                        }
                        AgentManager.getInstance().getNotificationHandler(this.id).checkGlobalContingents();
                        LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished persisting fetched device data");
                    }
                }
            }
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        } finally {
            // Shared locks are released here on every exit, including the early returns above.
            LockManager.getInstance().freeNotificationTaskLock();
            if (getTaskLock().isHeldByCurrentThread()) {
                getTaskLock().unlock();
            }
            LockManager.getInstance().freeScanLock();
            LockManager.getInstance().freeTrackTaskLock();
        }
        return true;
    }
}
