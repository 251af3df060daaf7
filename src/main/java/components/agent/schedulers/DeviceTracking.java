package components.agent.schedulers;

import components.agent.schedulers.tasks.ReTrackDeviceCounterAndLevel;
import components.agent.schedulers.tasks.TrackDeviceCounterAndLevel;
import components.agent.schedulers.tasks.TrackDeviceStatus;
import components.base.log.LogManager;
import components.common.scheduler.BaseScheduler;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Scheduler 
 */
public class DeviceTracking extends BaseScheduler {

    //CHECKSTYLE IGNORE VisibilityModifier FOR NEXT 1 LINE
    private static Date lastUpdate;
    
    /**
     * Reads and writes of lastUpdate share the class monitor, so threads see one consistent value.
     * It stays null until setLastUpdate is first called.
     */
    public static synchronized Date getLastUpdate() {
        return lastUpdate;
    }
    
    /**
     * Takes the same class-wide lock as getLastUpdate.
     */
    public static synchronized void setLastUpdate(Date lastUpdate) {
        DeviceTracking.lastUpdate = lastUpdate;
    }
    
    //CHECKSTYLE IGNORE VisibilityModifier FOR NEXT 3 LINES
    public static Task trackDeviceCounterAndLevel;
    /**
     * These static fields are reassigned by every DeviceTracking constructor, so they point at the
     * tasks of the most recently built instance.
     */
    public static Task reTrackDeviceCounterAndLevel;
    public static Task trackDeviceStatus;
    

    /**
     * Default constructor.
     * 
     * @param logger reference to the logging mechanism to use by the Scheduler
     */
    public DeviceTracking(Logger logger) {
        super(logger, "DeviceTracking");
        // The add calls run in order, and the first failure skips the rest. The scheduler is still
        // built, holding only the tasks added so far, and the later fields keep their previous
        // value, which is null on first construction.
        try {
            trackDeviceCounterAndLevel = 
                    add(new TrackDeviceCounterAndLevel(ConfigManager.getCurrentConfig().getAgentId(), null));
            reTrackDeviceCounterAndLevel = 
                    add(new ReTrackDeviceCounterAndLevel(ConfigManager.getCurrentConfig().getAgentId()));
            trackDeviceStatus = 
                    add(new TrackDeviceStatus(ConfigManager.getCurrentConfig().getAgentId(), null));
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
                | IllegalArgumentException | InvocationTargetException e) {
            // The exception is handed to the handler and not rethrown, so callers cannot tell from
            // the constructor that registration failed.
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

        // The started message is logged only if the base start returns without throwing.
        super.start();
        // add started sign
        LogManager.logger.getLog().info("Device Tracking Scheduler started.");
    }

    /**
     * Stop-block added to override stop(boolean).
     * @param force indicates if the scheduler should be stopped immediately
     */
    @Override
    public void stop(boolean force) {
        // The stopped message is logged after the base stop returns, whichever force mode was
        // used.
        super.stop(force);
        // add stopped sign
        LogManager.logger.getLog().info("Device Tracking Scheduler stopped.");
    }

}
