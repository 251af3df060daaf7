/*
 * Builds contingent warnings for one agent id on a fixed five-minute interval with the hour and
 * day flags set, so no configured interval is read. A run is skipped with false when its task lock
 * is busy. Handler exceptions go to the error handler, and the run still returns true.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.error.AgentErrorHandler;

/**
 *
 * @category schedulers
 */
public class NotifyContingentWarning extends Task {

    public NotifyContingentWarning(String id) {
        super(id);
        TaskIntervalConfig taskIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 5, false);
        taskIntervalConfig.setHours(true);
        taskIntervalConfig.setDays(true);
        setTaskIntervalConfig(taskIntervalConfig);
    }
    
    public boolean runTask() {
        try {
            if (!getTaskLock().tryLock()) {
                return false;
            }
            AgentManager.getInstance().getNotificationHandler(this.id).buildContingentWarnings();
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        } finally {
            if (getTaskLock().isHeldByCurrentThread()) {
                getTaskLock().unlock();
            }
        }
        return true;
    }
    
}
