/*
 * Runs the supplies order cycle for one agent id on the supplies-order interval: an order run,
 * then order notifications, then ordered notifications, then cleanup of finished order runs.
 * Before that it takes the sync-data and order-run locks. When its next run time equals that of
 * the device tracking task, it coordinates with that task through the tracking task's syncLock
 * monitor. The notification lock is taken last, right before the handler calls, and every
 * LockManager lock is freed in finally.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.DeviceTracking;
import components.base.log.LogManager;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;

/**
 * Notify orders.
 * <p>
 * @category schedulers
 */
public class NotifyOrders extends Task {

    public NotifyOrders(String id) {
        super(id);
        setExecuteOnStale(true);
        setTrackTask(true);
        setTaskIntervalConfigInt(AgentManager.getInstance().getConfigHandler(this.id)
                              .getNotificationConfig().getSuppliesOrderIntervalConfig());
    }

    public NotifyOrders(String id, Object copyFromObj) {
        super(id);
        setExecuteOnStale(true);
        setTrackTask(true);
        setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id)
                              .getNotificationConfig().getSuppliesOrderIntervalConfig());
    }

    /**
     * Overridden only to log which interval config the task uses after storing it; the
     * two-argument constructor sets its interval through this path.
     */
    @Override
    public synchronized void setTaskIntervalConfig(TaskIntervalConfig taskIntervalConfig) {
        super.setTaskIntervalConfig(taskIntervalConfig);
        LogManager.logger.getLogScheduler().info(String.format("Task: %s is using interval configuration: %s",
                                                               this.getClass().getSimpleName(), taskIntervalConfig.toString()));
    }
    
    public boolean runTask() {
        try {
            if (!getTaskLock().tryLock()) {
                return false;
            }
            LockManager.getInstance().getSyncDataTaskLock();
            LockManager.getInstance().getOrderRunTaskLock();
            // Coordination happens only when both tasks are due at the same instant; otherwise
            // this task goes straight to the notification lock.
            if (DeviceTracking.trackDeviceCounterAndLevel.getNextRun().equals(getNextRun())) {
                // When the counter task lock is not held, wait on the tracking task's syncLock for
                // at most syncWaitTime milliseconds, since Object.wait takes milliseconds; when it
                // is held, wake one thread waiting on that monitor instead.
                if (!LockManager.getInstance().isCounterTaskLocked()) {
                    synchronized (((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncLock) {
                        LogManager.logger.getLogScheduler().info("NotifyOrders Task waiting for TrackDeviceCounterAndLevel Task.");
                        ((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncLock.wait(
                                ((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncWaitTime);
                        LogManager.logger.getLogScheduler().info("NotifyOrders Task got notify from TrackDeviceCounterAndLevel Task.");
                    }
                } else {
                    synchronized (((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncLock) {
                        ((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncLock.notify();
                        LogManager.logger.getLogScheduler().info("NotifyOrders Task notifying ready to TrackDeviceCounterAndLevel Task.");
                    }
                }
            }
            LogManager.logger.getLogScheduler().info("NotifyOrders Task waiting for Notification Lock.");
            LockManager.getInstance().getNotificationTaskLock();
            LogManager.logger.getLogScheduler().info("NotifyOrders Task got Notification Lock.");
            AgentManager agentManager = AgentManager.getInstance();
            // The order run comes first, then the two notification builds, then clearing finished
            // runs; all four calls receive false.
            agentManager.getNotificationHandler(this.id).runTonerOrderRun(false);
            agentManager.getNotificationHandler(this.id).buildTonerOrderNotifications(false);
            agentManager.getNotificationHandler(this.id).buildTonerOrderedNotification(false);
            agentManager.getNotificationHandler(this.id).clearFinishedOrderRuns(false);
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        } finally {
            // This block runs on every exit, including the early return after a failed tryLock and
            // after the wait times out, so the shared locks are released whichever branch ran.
            LockManager.getInstance().freeCounterTaskLock();
            LockManager.getInstance().freeOrderRunTaskLock();
            LockManager.getInstance().freeSyncDataTaskLock();
            LockManager.getInstance().freeNotificationTaskLock();
            if (getTaskLock().isHeldByCurrentThread()) {
                getTaskLock().unlock();
            }
        }
        return true;
    }
    
}
