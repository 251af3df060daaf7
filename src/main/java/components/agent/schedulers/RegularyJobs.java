package components.agent.schedulers;

import components.agent.schedulers.tasks.AutoBackup;
import components.agent.schedulers.tasks.ContingentClearing;
import components.agent.schedulers.tasks.CounterClearing;
import components.agent.schedulers.tasks.GarbageCollector;
import components.agent.schedulers.tasks.UpdateCheck;
import components.agent.schedulers.tasks.UpdateReCheck;
import components.agent.schedulers.tasks.UpstreamPush;
import components.base.log.LogManager;
import components.common.scheduler.BaseScheduler;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

/**
 * This scheduler registers seven periodic jobs under the name "RegularyJobs". Every instance's
 * constructor reassigns the static task fields.
 */
public class RegularyJobs extends BaseScheduler {

    // CHECKSTYLE IGNORE VisibilityModifier FOR NEXT 7 LINES
    public static Task counterClearing;
    public static Task contingentClearing;
    public static Task upstreamPush;
    public static Task garbageCollector;
    public static Task updateCheck;
    public static Task updateReCheck;
    public static Task autoBackup;

    public RegularyJobs(Logger logger) {
        super(logger, "RegularyJobs");
        // The tasks are added one by one, and the first exception ends registration. For example,
        // if UpdateCheck fails, UpdateReCheck and AutoBackup are never added, and their fields
        // keep earlier values or null.
        try {
            counterClearing = add(new CounterClearing(ConfigManager.getCurrentConfig().getAgentId()));
            contingentClearing = add(new ContingentClearing(ConfigManager.getCurrentConfig().getAgentId()));
            upstreamPush = add(new UpstreamPush(ConfigManager.getCurrentConfig().getAgentId()));
            garbageCollector = add(new GarbageCollector(ConfigManager.getCurrentConfig().getAgentId()));
            updateCheck = add(new UpdateCheck(ConfigManager.getCurrentConfig().getAgentId()));
            updateReCheck = add(new UpdateReCheck(ConfigManager.getCurrentConfig().getAgentId()));
            autoBackup = add(new AutoBackup(ConfigManager.getCurrentConfig().getAgentId()));
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
                | IllegalArgumentException | InvocationTargetException e) {
            // The error is reported and swallowed, so a partially filled scheduler is still
            // returned.
            AgentErrorHandler.handleException(e);
        }
    }

    /**
     * Start block added to override start().
     * 
     * @throws IllegalAccessException
     *             if the class or initializer is not accessible
     * @throws IllegalArgumentException
     *             if the wrong type of arguments are passed to the method
     * @throws InvocationTargetException
     *             if the underlying method throws an exception when called by
     *             reflection
     * @throws NoSuchMethodException
     *             if no no-arguments constructor
     * @throws SecurityException
     *             if the class loader is closed
     * @throws InstantiationException
     *             if the class represents an abstract class, an interface, and
     *             then a primitive type or void or the class has no nullary
     *             constructor or cannot be instantiated for some other reason
     */
    @Override
    public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
    IllegalArgumentException, InvocationTargetException {

        // The start message is logged only after the base start succeeds.
        super.start();
        // add started sign
        LogManager.logger.getLog().info("Job Scheduler started.");
    }

    /**
     * Stop-block added to override stop(boolean).
     * 
     * @param force
     *            indicates if the scheduler should be stopped immediately
     */
    @Override
    public void stop(boolean force) {
        // The stop message is logged once the base stop returns.
        super.stop(force);
        // add stopped sign
        LogManager.logger.getLog().info("Job Scheduler stopped.");
    }

}
