/*
 * Builds supplies level notifications for one agent id on the supplies notification interval from
 * its notification config, with run-on-stale and tracking switched on. The run is guarded by the
 * task lock alone, and the handler call receives false. Any exception is passed to the error
 * handler before the finally block releases the locks.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;

/**
 * Notify supplies level.
 * <p>
 * @category schedulers
 */
public class NotifySuppliesLevel extends Task {

    public NotifySuppliesLevel(String id) {
        super(id);
        setExecuteOnStale(true);
        setTrackTask(true);
        setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id)
                              .getNotificationConfig().getSuppliesNotificationIntervalConfig());
    }

    public boolean runTask() {
        try {
            if (!getTaskLock().tryLock()) {
                return false;
            }
            AgentManager.getInstance().getNotificationHandler(this.id).buildSuppliesLevelNotifications(false);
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
