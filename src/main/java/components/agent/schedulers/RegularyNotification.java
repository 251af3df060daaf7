package components.agent.schedulers;

import components.agent.schedulers.tasks.NotifyChanges;
import components.agent.schedulers.tasks.NotifyContingent;
import components.agent.schedulers.tasks.NotifyCounter;
import components.agent.schedulers.tasks.NotifyOrders;
import components.agent.schedulers.tasks.NotifySuppliesLevel;
import components.agent.schedulers.tasks.NotifyTrayLevels;
import components.base.log.LogManager;
import components.common.scheduler.BaseScheduler;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

  /**
   * Scheduler
   */
  public class RegularyNotification extends BaseScheduler {
    
    //CHECKSTYLE IGNORE VisibilityModifier FOR NEXT 6 LINES
    public static Task notifyCounter;
    public static Task notifySuppliesLevel;
    public static Task notifyContingent;
    public static Task notifyOrders;
    public static Task notifyChanges;
    public static Task notifyTrayLevels;
    
    /**
     * NotifyOrders is added first, before the tasks whose fields are declared above it. A failure
     * in any add skips every later one, so a failing NotifyOrders leaves all six fields unset.
     */
    public RegularyNotification(Logger logger) {
        super(logger, "RegularyNotification");
        try {
            notifyOrders = add(new NotifyOrders(ConfigManager.getCurrentConfig().getAgentId(), null));
            notifyCounter = add(new NotifyCounter(ConfigManager.getCurrentConfig().getAgentId()));
            notifySuppliesLevel = add(new NotifySuppliesLevel(ConfigManager.getCurrentConfig().getAgentId()));
            notifyContingent = add(new NotifyContingent(ConfigManager.getCurrentConfig().getAgentId()));
            notifyChanges = add(new NotifyChanges(ConfigManager.getCurrentConfig().getAgentId()));
            notifyTrayLevels = add(new NotifyTrayLevels(ConfigManager.getCurrentConfig().getAgentId()));
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
                | IllegalArgumentException | InvocationTargetException e) {
            // The exception is reported and not rethrown, so construction still finishes.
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

        // The start message is logged only if the base start did not throw.
        super.start();
        // add started sign
        LogManager.logger.getLog().info("Notification Scheduler started.");
    }
  
    /**
     * Stop-block added to override stop(boolean).
     * @param force indicates if the scheduler should be stopped immediately
     */
    @Override
    public void stop(boolean force) {
        // The stop message is logged after the base stop, for either force value.
        super.stop(force);
        // add stopped sign
        LogManager.logger.getLog().info("Notification Scheduler stopped.");
    }
    
  }
