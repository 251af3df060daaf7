/*
 * Repeats the update pass on its own interval, but proceeds only when no check has been recorded
 * or the last recorded check is more than 20 hours old.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class UpdateReCheck extends UpdateCheck {

    @Override
    protected boolean needsCheck() {
        Timestamp lastUpdateCheck = AgentManager.getInstance().getConfigHandler(this.id).getTasksRunned().getLastUpdateCheck();    
        if (lastUpdateCheck==null) {
            return true;
        }
        
        Calendar lastCheckData = Calendar.getInstance();
        lastCheckData.setTimeInMillis(lastUpdateCheck.getTime());
        Calendar nowCal = Calendar.getInstance();
        
        nowCal.setTime(new Date());
        // A check recorded at 08:00 moves the threshold to 04:00 the next day, and only a run
        // after that proceeds.
        lastCheckData.add(Calendar.HOUR, 20);
            
        if (nowCal.after(lastCheckData)) {
            return true;
        } else {
            return false;
        }
    }

    public UpdateReCheck(String id) {
        super(id);
        // Replaces the interval set by the parent constructor with the recheck interval.
        setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getUpdateReCheckIntervalConfig());
    }

    @Override
    public synchronized boolean isEnabled() {
        return AgentManager.getInstance().getConfigHandler(this.id).getUpdateConfig().isAutoUpdateEnabled();
    }
}
