/*
 * Clears counters for one agent through its notification handler, then builds the counter-clearing
 * notifications. It repeats at the counter clearing interval set in the notification config.
 * Unlike ContingentClearing, it is also marked as a tracked task.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.RegularyJobs;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;

public class CounterClearing extends Task {

    public CounterClearing(String agentId) {
        super(agentId);
        setExecuteOnStale(true);
        setTrackTask(true);
        setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).
                getNotificationConfig().getCounterClearingIntervalConfig());
    }

    
    @Override
    public boolean runTask() {
        //insure exclusively access to tables used during task execution. Specific locks in used task.
        try {
            // A failed tryLock means a run is already in progress, so this call returns true and
            // does nothing.
            if (!this.getTaskLock().tryLock()) return true;

            AgentManager.getInstance().getNotificationHandler(this.id).runCounterClearing();
            AgentManager.getInstance().getNotificationHandler(this.id).buildCounterClearingNotifications();
            return true;
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
            // Any exception from clearing or from building notifications goes to the error
            // handler, and the run returns false.
            return false;
        } finally {
            // RegularyJobs.lock is released only if this thread holds it, on both success and
            // failure, and the task lock is released the same way.
            if (RegularyJobs.lock.isHeldByCurrentThread()) RegularyJobs.lock.unlock();
            if (this.getTaskLock().isHeldByCurrentThread()) this.getTaskLock().unlock();
        }
    }
}
