/*
 * Builds counter notifications for one agent id on the counter interval from its notification
 * config, with run-on-stale and tracking switched on. Runs of this task are serialized by the task
 * lock. Across notification tasks they are serialized by the shared notification lock, which is
 * taken after the task lock and freed before it in finally.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;

/**
 * Notify counter.
 * <p>
 * @category schedulers
 */
public class NotifyCounter extends Task {

    public NotifyCounter(String id) {
        super(id);
        setExecuteOnStale(true);
        setTrackTask(true);
        setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id)
                              .getNotificationConfig().getCounterNotificationIntervalConfig());
    }

    public boolean runTask() {
        try {
            if (!getTaskLock().tryLock()) {
                return false;
            }
            LockManager.getInstance().getNotificationTaskLock();
            AgentManager.getInstance().getNotificationHandler(this.id).buildCounterNotifications();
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
