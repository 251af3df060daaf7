/*
 * Builds tray level notifications for one agent id on a fixed five-minute interval with the hour
 * and day flags set, but only while tray level notification is switched on. Each run takes the
 * task lock without waiting, then the shared notification lock, and frees both in finally.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;

/**
 * Notify tray levels.
 * <p>
 * @category notification
 */
public class NotifyTrayLevels extends Task {

    public NotifyTrayLevels(String id) {
        super(id);
        TaskIntervalConfig taskIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 5, false);
        taskIntervalConfig.setHours(true);
        taskIntervalConfig.setDays(true);
        setTaskIntervalConfig(taskIntervalConfig);
    }
    
    
    /**
     * Enablement is read from the current global config on every call rather than from this id's
     * config handler, so toggling the setting takes effect without rebuilding the task.
     */
    @Override
    public synchronized boolean isEnabled() {
        return ConfigManager.getCurrentConfig().getNotificationConfig().isDoTrayLevelNotification();
    }

    public boolean runTask() {
        try {
            if (!getTaskLock().tryLock()) {
                return false;
            }
            LockManager.getInstance().getNotificationTaskLock();
            AgentManager.getInstance().getNotificationHandler(this.id).buildTrayLevelNotifications(false);
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        } finally {
            LockManager.getInstance().freeNotificationTaskLock();
            if (getTaskLock().isHeldByCurrentThread()) {
                getTaskLock().unlock();
            }
        }
        return true;
    }
}
