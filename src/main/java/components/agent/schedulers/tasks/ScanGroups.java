/*
 * Starts a network scan of each device group's IP ranges, for every group that has autoScan set,
 * using settings built from the network config. The constructors register the group-scan interval
 * and first move its run minute away from the tracking task's minute. runTask serializes runs
 * through the task lock and RegularyJobs.lock. setLastRun saves each run time into the tasks-run
 * config.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.RegularyJobs;
import components.base.log.LogManager;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.DeviceGroup;
import components.core.error.AgentErrorHandler;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanModes;
import components.core.netscan.ScanSettings;

import java.util.Date;

/**
 * Starts a scan of the IP ranges of all device groups with auto scan enabled
 */
public class ScanGroups extends Task {

	public ScanGroups(String a_childClassName) {
		super(a_childClassName);
		this.setStaledHours(5);
		// When group scan and tracking share a run minute, the group scan moves two minutes later
		// and wraps past the hour. For example, both at 59 gives 61, then 1. The change is written
		// onto the config object that the handler returns.
		if(AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig().runMinute == AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getTrackIntervalConfig().runMinute) {
			AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig().runMinute += 2;
			if(AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig().runMinute >= 60) {
				AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig().runMinute -= 60;
			}
		}
		// Registers the adjusted interval through setTaskIntervalConfigInt, while the two-argument
		// constructor goes through the logging override below.
		setTaskIntervalConfigInt(AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig());
	}

	public ScanGroups(String a_childClassName, Object a_unused) {
		super(a_childClassName);
		this.setStaledHours(5);
		if(AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig().runMinute == AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getTrackIntervalConfig().runMinute) {
			AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig().runMinute += 2;
			if(AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig().runMinute >= 60) {
				AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig().runMinute -= 60;
			}
		}
		setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig());
	}

	@Override
	public synchronized void setTaskIntervalConfig(TaskIntervalConfig a_taskIntervalConfig) {
		super.setTaskIntervalConfig(a_taskIntervalConfig);
		LogManager.logger.getLogScheduler().info(String.format("Task: %s is using interval configuration: %s",this.getClass().getSimpleName(),a_taskIntervalConfig.toString()));
	}
	
	@Override
	public boolean runTask() {
		try {
			// If tryLock fails, another run holds the task lock, so this run is skipped and
			// reported as successful. The finally block only unlocks locks this thread holds, so
			// this exit releases nothing.
			if(!getTaskLock().tryLock()) {
				return true;
			}
			// Blocks until the shared RegularyJobs lock is free, so a group scan never overlaps
			// other code that holds it.
			RegularyJobs.lock.lock();
			// One settings object is refilled for each group and reused, so the fields set here
			// stay the same for every scan.
			ScanSettings a_settings = new ScanSettings(AgentManager.getInstance().getConfigHandler(id).getNetworkConfig());
			a_settings.auto = true;
			a_settings.scanMode = ScanModes.group.getValue();
			a_settings.assignNewToGroup = false;
			a_settings.includeGroupRanges = false;
			DeviceGroup[] a_groups = null;
			try {
				AgentManager.getInstance().getDeviceHandler(id).getDeviceGroups().getReadLock();
				// Copies the groups into an array under the read lock, so the scans below run
				// without holding it.
				a_groups = AgentManager.getInstance().getDeviceHandler(id).getDeviceGroups().toArray(new DeviceGroup[AgentManager.getInstance().getDeviceHandler(id).getDeviceGroups().size()]);
			} finally {
				AgentManager.getInstance().getDeviceHandler(id).getDeviceGroups().releaseReadLock();
			}
			for(DeviceGroup a_group : a_groups) {
				if(a_group.autoScan) {
					a_settings.deviceGroupId = a_group.groupId;
					a_settings.ipRanges = a_group.ipRanges;
					a_settings.scanLocalAgent = a_group.autoScanLocalAgent;
					NetworkManager.getInstance().scanforDevices(a_settings);
				}
			}
			return true;
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		} finally {
			if (RegularyJobs.lock.isHeldByCurrentThread()) {
				RegularyJobs.lock.unlock();
			}
			if(getTaskLock().isHeldByCurrentThread()) {
				getTaskLock().unlock();
			}
		}
		// Reached only after an exception, so a failed run reports false.
		return false;
	}
	
	@Override
	public synchronized void setLastRun(Date a_lastRun) {
		super.setLastRun(a_lastRun);
		// Copies the new last run into the tasks-run config and saves it. A failed save goes to
		// the error handler and does not undo the value already set by super.
		AgentManager.getInstance().getConfigHandler(id).getTasksRunned().setLastGroupScan(super.getLastRun());
		try {
			AgentManager.getInstance().getConfigHandler(id).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(id).getConfigPath(), true, true);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}
}
