/*
 * Builds contingent notifications for one agent id on the contingent interval from its
 * notification config, with run-on-stale and tracking switched on. Unlike the change and counter
 * tasks, it guards the run only with its own task lock and takes no shared notification lock.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;

/**
 *
 * @category schedulers
 */
public class NotifyContingent extends Task {

    public NotifyContingent(String id) {
        super(id);
        setExecuteOnStale(true);
        setTrackTask(true);
        setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id)
                              .getNotificationConfig().getContingentNotificationIntervalConfig());
    }
    
    public boolean runTask() {
        try {
            if (!getTaskLock().tryLock()) {
                return false;
            }
            AgentManager.getInstance().getNotificationHandler(this.id).buildContingentNotifications();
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
