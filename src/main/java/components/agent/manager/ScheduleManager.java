/*
 * Builds the agent's schedulers, restores their last-run times from stored data, and starts, stops
 * and clears them as a group. initInstance creates the singleton. Its constructor opens the
 * scheduler log when enabled, creates six schedulers and registers five of them with a
 * TaskWatchDog. initInstance then sets lastRun times from the store, the current config and the
 * clearing records. reinitInstance closes the scheduler log and repeats this. start, stop and
 * clearTasks run under the instance lock.
 */
package components.agent.manager;

import components.agent.schedulers.DeviceTracking;
import components.agent.schedulers.InTimeNotification;
import components.agent.schedulers.NetscanJobs;
import components.agent.schedulers.NotificationQueueHandler;
import components.agent.schedulers.RegularyJobs;
import components.agent.schedulers.RegularyNotification;
import components.base.log.LogManager;
import components.common.notifications.NotificationTypes;
import components.common.scheduler.TaskWatchDog;
import components.core.device.CounterClearing;
import components.core.device.enums.ClearingTypes;
import components.core.handler.LogHandler;
import components.core.manager.ConfigManager;
import components.core.notifications.AgentNotificationBase;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;

public class ScheduleManager
{
	private static ScheduleManager instance = null;
	
	private TaskWatchDog watchDog = null;
	private DeviceTracking deviceTracking = null;
	private InTimeNotification inTimeNotification = null;
	private RegularyNotification regularyNotification = null;
	private RegularyJobs regularyJobs = null;
	private NetscanJobs netscanJobs = null;
	/**
	 * This handler is created and started like the others but is not registered with the watch
	 * dog.
	 */
	private NotificationQueueHandler notificationQueue = null;

	private ScheduleManager()
	{
		// Level.parse reads the configured level name, and the scheduler log is initialised only
		// when that level is not OFF. Each scheduler below is then given whatever getLogScheduler
		// returns.
		if (Level.parse(ConfigManager.getCurrentConfig().getSystemConfig().getLogLevelScheduler()) != Level.OFF)
		{
			//create scheduler log
			LogHandler.getHandler(LogManager.logger).initLogScheduler();
		}
		
		//instantiate the scheduler classes
		deviceTracking = new DeviceTracking(LogHandler.getHandler(LogManager.logger).getLogScheduler());
		inTimeNotification = new InTimeNotification(LogHandler.getHandler(LogManager.logger).getLogScheduler());
		regularyNotification = new RegularyNotification(LogHandler.getHandler(LogManager.logger).getLogScheduler());
		regularyJobs = new RegularyJobs(LogHandler.getHandler(LogManager.logger).getLogScheduler());
		netscanJobs = new NetscanJobs(LogHandler.getHandler(LogManager.logger).getLogScheduler());
		notificationQueue = new NotificationQueueHandler(LogHandler.getHandler(LogManager.logger).getLogScheduler());

		// Five schedulers are registered: regularyJobs, netscanJobs, regularyNotification,
		// deviceTracking and inTimeNotification.
		watchDog = new TaskWatchDog();
		
		watchDog.addScheduler(regularyJobs);
		watchDog.addScheduler(netscanJobs);
		watchDog.addScheduler(regularyNotification);
		watchDog.addScheduler(deviceTracking);
		watchDog.addScheduler(inTimeNotification);
	}
	
	public static void initInstance() throws Exception
	{
		if (instance == null)
		{
			// lastRun seeding below happens only when a new instance is created, not on repeated
			// initInstance calls.
			instance = new ScheduleManager();
			//check if there are already some notifications in the database and set regulary schedulers to run after the last notifications times
			AgentNotificationBase notification = null;
			// For each type, the createDate of the newest stored notification becomes the lastRun
			// of the matching static task. When none is stored, that task's lastRun is left
			// unchanged. The tasks are static fields, so the values apply at class level rather
			// than to this instance.
			notification = AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).getLastNotification(NotificationTypes.counter);
			if (notification != null)
			{
				RegularyNotification.notifyCounter.setLastRun(notification.createDate);
			}
			notification = null;
			notification = AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).getLastNotification(NotificationTypes.suppliesLevel);
			if (notification != null)
			{
				RegularyNotification.notifySuppliesLevel.setLastRun(notification.createDate);
			}
			notification = null;
			notification = AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).getLastNotification(NotificationTypes.suppliesOrder);
			if (notification != null)
			{
				RegularyNotification.notifyOrders.setLastRun(notification.createDate);
			}
			notification = null;
			notification = AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).getLastNotification(NotificationTypes.suppliesChange);
			if (notification != null)
			{
				RegularyNotification.notifyChanges.setLastRun(notification.createDate);
			}
			notification = null;
			notification = AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).getLastNotification(NotificationTypes.contingent);
			if (notification != null)
			{
				RegularyNotification.notifyContingent.setLastRun(notification.createDate);
			}
			
			//netscanners
			NetscanJobs.scanDevices.setLastRun(ConfigManager.getCurrentConfig().getTasksRunned().getLastDeviceScan());
			NetscanJobs.scanGroups.setLastRun(ConfigManager.getCurrentConfig().getTasksRunned().getLastGroupScan());
			
			//clearingscheduler
			CounterClearing clearing = null;
			// getMaxId selects the clearing record of the counterPeriod type, and its clearingDate
			// seeds the counter clearing task. The contingentPeriod type is handled the same way
			// below.
			clearing = AgentManager.getInstance().getNotificationHandler(ConfigManager.getCurrentConfig().getAgentId()).getClearings().getMaxId(ClearingTypes.counterPeriod.getValue());
			if (clearing != null)
			{
				RegularyJobs.counterClearing.setLastRun(clearing.clearingDate);
			}
			clearing = null;
			clearing = AgentManager.getInstance().getNotificationHandler(ConfigManager.getCurrentConfig().getAgentId()).getClearings().getMaxId(ClearingTypes.contingentPeriod.getValue());
			if (clearing != null)
			{
				RegularyJobs.contingentClearing.setLastRun(clearing.clearingDate);
			}
		}
	}
	
	public static void reinitInstance() throws Exception
	{
		//close the scheduler log
		LogHandler.getHandler(LogManager.logger).closeLogScheduler();
		
		// Clearing the reference makes initInstance build new scheduler objects and seed them
		// again.
		instance = null;
		initInstance();
	}
	
	public static ScheduleManager getInstance()
	{
		return instance;
	}
	
	public synchronized DeviceTracking getDeviceTracking()
	{
		return deviceTracking;
	}

	public synchronized InTimeNotification getInTimeNotification()
	{
		return inTimeNotification;
	}

	public synchronized RegularyNotification getRegularyNotification()
	{
		return regularyNotification;
	}

	public synchronized RegularyJobs getRegularyJobs()
	{
		return regularyJobs;
	}

	public synchronized NetscanJobs getNetscanJobs()
	{
		return netscanJobs;
	}

	public synchronized NotificationQueueHandler getNotificationQueue()
	{
		return notificationQueue;
	}

	public synchronized void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException
	{
		// The watch dog starts first. The notification queue handler and device tracking start
		// last.
		watchDog.start();
		regularyNotification.start();
		regularyJobs.start();
		netscanJobs.start();
		inTimeNotification.start();
		notificationQueue.start();
		deviceTracking.start();
	}
	
	public synchronized void stop(boolean immediately)
	{
		// The same immediately flag is passed to every scheduler. The stop order differs from the
		// start order, with device tracking stopped right after the watch dog.
		watchDog.stop(immediately);
		deviceTracking.stop(immediately);
		regularyNotification.stop(immediately);
		regularyJobs.stop(immediately);
		netscanJobs.stop(immediately);
		inTimeNotification.stop(immediately);
		notificationQueue.stop(immediately);
	}
	
	public synchronized void clearTasks()
	{
		// The watch dog is left untouched here; only the six schedulers drop their tasks.
		deviceTracking.clearTasks();
		regularyNotification.clearTasks();
		regularyJobs.clearTasks();
		netscanJobs.clearTasks();
		inTimeNotification.clearTasks();
		notificationQueue.clearTasks();
	}
}
