package components.agent.schedulers;

import components.agent.schedulers.tasks.NotifyAlerts;
import components.agent.schedulers.tasks.NotifyChangeRequests;
import components.agent.schedulers.tasks.NotifyContingentWarning;
import components.base.log.LogManager;
import components.common.scheduler.BaseScheduler;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

/**
 * This scheduler registers three notification tasks under the name "InTimeNotification". Each new
 * instance overwrites the static task fields below.
 */
public class InTimeNotification extends BaseScheduler {

  
    //CHECKSTYLE IGNORE VisibilityModifier FOR NEXT 3 LINES
    public static Task notifyChangeRequests;
    public static Task notifyAlerts;
    public static Task notifyContingentWarning;
  
    public InTimeNotification(Logger logger) {
        super(logger, "InTimeNotification");
        // The first failing add skips the remaining ones. For example, if NotifyAlerts fails,
        // notifyContingentWarning is never registered and keeps its earlier value.
        try {
            notifyChangeRequests = add(new NotifyChangeRequests(ConfigManager.getCurrentConfig().getAgentId()));
            notifyAlerts = add(new NotifyAlerts(ConfigManager.getCurrentConfig().getAgentId()));
            notifyContingentWarning = add(new NotifyContingentWarning(ConfigManager.getCurrentConfig().getAgentId()));
            
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
                | IllegalArgumentException | InvocationTargetException e) {
            // The error is reported and swallowed, so construction still completes.
            AgentErrorHandler.handleException(e);
        }
    }
  
    /**
     * Start block added to override start().
     * @throws IllegalAccessException if the class or initializer is not accessible
     * @throws IllegalArgumentException if the wrong type of arguments are passed to the method 
     * @throws InvocationTargetException if the underlying method throws an exception when called by reflection
     * @throws NoSuchMethodException if no no-arguments constructor
     * @throws SecurityException if the class loader is closed
     * @throws InstantiationException if the class represents an abstract class, an interface, and then a primitive type or void or the class has no nullary constructor or cannot be instantiated for some other reason
     */
    @Override
    public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
    IllegalArgumentException, InvocationTargetException {

        // The start message is written only after the base start succeeds. Any exception from it
        // propagates and skips the log line.
        super.start();
        // add started sign
        LogManager.logger.getLog().info("On Demand Notification started.");
    }
  
    /**
     * Stop-block added to override stop(boolean).
     * @param force indicates if the scheduler should be stopped immediately
     */
    @Override
    public void stop(boolean force) {
        // The stop message follows the base stop, whatever the force flag.
        super.stop(force);
        // add stopped sign
        LogManager.logger.getLog().info("On Demand Notification stopped.");
    }
    
  }
