/*
 * Runs the automatic network scan for one agent id while auto scan is on in its network config.
 * Construction sets a five-hour stale limit and reads the system scan interval, moving its minute
 * off the tracking task's minute. A run holds the task lock and the RegularyJobs lock. It first
 * re-scans and persists managed devices whose type is still unknown, then scans the configured
 * ranges, widened by every device group's ranges when that is enabled. Each recorded last run is
 * also written to the tasks-run store and saved under the config path.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.RegularyJobs;
import components.base.log.LogManager;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.DeviceGroup;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.device.enums.DeviceTypes;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanSettings;

import java.util.Date;
import java.util.Iterator;

/**
 * Devices network scanning.<br>
 * Using settings from the network configuration.
 * <p>
 * @category schedulers
 */
public class ScanDevices extends Task {

    public ScanDevices(String id) {
        super(id);
        setStaledHours(5);
        // When scan and tracking share the same run minute, the scan minute moves one later,
        // wrapping at 60: for example, 59 becomes 60 and then 0.
        if (AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig().getSystemScanIntervalConfig().runMinute ==
            AgentManager.getInstance().getConfigHandler(this.id).getTrackingConfig().getTrackIntervalConfig().runMinute) {

            AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig().getSystemScanIntervalConfig().runMinute++;
            if (AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig().getSystemScanIntervalConfig().runMinute >= 60) {
                AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig().getSystemScanIntervalConfig().runMinute -= 60;
            }

        }
        setTaskIntervalConfigInt(AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig().getSystemScanIntervalConfig());
    }

    /**
     * This constructor differs from the first only in setting the interval through
     * setTaskIntervalConfig, whose override below logs the config.
     */
    public ScanDevices(String id, Object copyFromObj) {
        super(id);
        setStaledHours(5);
        if (AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig().getSystemScanIntervalConfig().runMinute ==
            AgentManager.getInstance().getConfigHandler(this.id).getTrackingConfig().getTrackIntervalConfig().runMinute) {
            AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig().getSystemScanIntervalConfig().runMinute++;
            if (AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig().getSystemScanIntervalConfig().runMinute >= 60) {
                AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig().getSystemScanIntervalConfig().runMinute -= 60;
            }
        }
        setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig().getSystemScanIntervalConfig());
    }

    @Override
    public synchronized void setTaskIntervalConfig(TaskIntervalConfig taskIntervalConfig) {
        super.setTaskIntervalConfig(taskIntervalConfig);
        LogManager.logger.getLogScheduler().info(String.format("Task: %s is using interval configuration: %s",
                                                               this.getClass().getSimpleName(), taskIntervalConfig.toString()));
    }
    
    @Override
    public synchronized boolean isEnabled() {
        return AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig().isAutoScan();
    }

    public boolean runTask() {
        try {
            if (!getTaskLock().tryLock()) {
                // A busy task lock or disabled auto scan returns true, unlike the scan failures
                // below, which return false.
                return true;
            }
            if (!AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig().isAutoScan()) {
                return true;
            }
            // lock() blocks until RegularyJobs.lock is free; the finally block unlocks it only if
            // this thread holds it, which covers the early returns above.
            RegularyJobs.lock.lock();
            updateUnscannedDevices();
            ScanSettings scanSettings = new ScanSettings(AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig());
            scanSettings.auto = true;
            // Group ranges are appended only when getByRange finds no match, so a range shared by
            // two groups is added once.
            if (scanSettings.includeGroupRanges) {
                for (Iterator<DeviceGroup> it = AgentManager.getInstance().getDeviceHandler(this.id).getDeviceGroups().iterator(); it.hasNext();) {
                    DeviceGroup g = it.next();
                    for (Iterator<IpRange> it2 = g.ipRanges.iterator(); it2.hasNext();) {
                        IpRange range = it2.next();
                        if (scanSettings.ipRanges.getByRange(range) == null) {
                            scanSettings.ipRanges.add(range);
                        }
                    }
                }
            }
            // Any nonzero result code from the scan makes the run report false.
            if (NetworkManager.getInstance().scanforDevices(scanSettings).resultCode != 0) {
                return false;
            }
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
            // An exception also returns false after being passed to the error handler.
            return false;
        } finally {
            if (RegularyJobs.lock.isHeldByCurrentThread()) {
                RegularyJobs.lock.unlock();
            }
            if (getTaskLock().isHeldByCurrentThread()) {
                getTaskLock().unlock();
            }
        }
        return true;
    }

    /**
     * Saving the tasks-run file can throw; that error is handled here, so the new last-run time
     * stays set on the task.
     */
    @Override
    public synchronized void setLastRun(Date lastRun) {
        super.setLastRun(lastRun);
        AgentManager.getInstance().getConfigHandler(this.id).getTasksRunned().setLastDeviceScan(super.getLastRun());
        try {
            AgentManager.getInstance().getConfigHandler(this.id).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(this.id).getConfigPath(), true, true);
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        }
    }

    /**
     * Skipped while a scan holds the scan lock. Devices with an Unknown type are collected under
     * the list's read lock, then scanned and persisted only after that lock is released, so the
     * scan does not hold the list lock.
     */
    private void updateUnscannedDevices() throws Exception {
        if (LockManager.getInstance().isScanLocked()) {
            return;
        }
        DeviceList unscannedDevices = new DeviceList();
        AgentManager.getInstance().getDeviceHandler(this.id).getManagedDevices().getReadLock();
        try {
            for (Iterator<NetworkDevice> it = AgentManager.getInstance().getDeviceHandler(this.id).getManagedDevices().iterator(); it.hasNext();) {
                NetworkDevice d = it.next();
                if (d.deviceType == DeviceTypes.Unknown.getValue()) {
                    unscannedDevices.add(d);
                }
            }
        } finally {
            AgentManager.getInstance().getDeviceHandler(this.id).getManagedDevices().releaseReadLock();
        }

        if (unscannedDevices.count() > 0) {
            NetworkManager.getInstance().scanDeviceList(unscannedDevices, "");
            for (Iterator<NetworkDevice> it = unscannedDevices.iterator(); it.hasNext();) {
                NetworkDevice d = it.next();
                AgentManager.getInstance().getStoreHandler(this.id).persistDeviceFull(d);
            }
        }
    }
}
