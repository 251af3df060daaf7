/*
 * Builds toner change notifications for one agent id on the supplies-order interval read from that
 * id's notification config, with run-on-stale and tracking switched on. Each run follows the same
 * lock order as the other notification tasks: the task lock by tryLock, then the shared
 * notification lock, both released in finally.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;

/**
 * Notify changes.
 * <p>
 * @category schedulers
 */
public class NotifyChanges extends Task {

    public NotifyChanges(String id) {
        super(id);
        setExecuteOnStale(true);
        setTrackTask(true);
        setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id)
                              .getNotificationConfig().getSuppliesOrderIntervalConfig());
    }

    public boolean runTask() {
        try {
            if (!getTaskLock().tryLock()) {
                return false;
            }
            LockManager.getInstance().getNotificationTaskLock();
            AgentManager.getInstance().getNotificationHandler(this.id).buildTonerChangeNotification();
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
