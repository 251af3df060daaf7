/*
 * Every two minutes, builds alert notifications for this agent through its notification handler.
 * The build runs while LockManager's sync-data and notification locks are held; the task lock
 * keeps runs from overlapping.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;

public class NotifyAlerts extends Task {
    public NotifyAlerts(String startName) {
        super(startName);

        // The two-minute interval is fixed in code rather than read from configuration.
        TaskIntervalConfig minuteTaskIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 2, false);
        minuteTaskIntervalConfig.setHours(true);
        minuteTaskIntervalConfig.setDays(true);
        setTaskIntervalConfig(minuteTaskIntervalConfig);
    }

    @Override
    public boolean runTask() {
        try {
            // Returns false without waiting when an earlier run still holds the task lock.
            if (!getTaskLock().tryLock()) {
                return false;
            }

            // The sync-data lock is taken before the notification lock, and the finally frees them
            // in the reverse order.
            LockManager.getInstance().getSyncDataTaskLock();
            LockManager.getInstance().getNotificationTaskLock();

            AgentManager.getInstance().getNotificationHandler(id).buildAlertNotifications();
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        } finally {
            LockManager.getInstance().freeNotificationTaskLock();
            LockManager.getInstance().freeSyncDataTaskLock();

            if (getTaskLock().isHeldByCurrentThread()) {
                getTaskLock().unlock();
            }
        }

        // Returns true even when building the alerts threw; that exception is only reported.
        return true;
    }
}
