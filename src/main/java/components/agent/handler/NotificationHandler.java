package components.agent.handler;

import components.agent.manager.AgentManager;
import components.agent.notifications.AlertNotification;
import components.agent.notifications.ContingentClearingNotification;
import components.agent.notifications.ContingentNotification;
import components.agent.notifications.ContingentWarning;
import components.agent.notifications.CounterClearingNotification;
import components.agent.notifications.CounterNotification;
import components.agent.notifications.DeviceEventNotification;
import components.agent.notifications.MibWalkNotification;
import components.agent.notifications.NewDeviceNotification;
import components.agent.notifications.SuppliesChangeNotification;
import components.agent.notifications.SuppliesChangeRequest;
import components.agent.notifications.SuppliesLevelNotification;
import components.agent.notifications.SuppliesOrder;
import components.agent.notifications.SuppliesOrderedNotification;
import components.agent.notifications.Ticket;
import components.agent.notifications.TrayLevelNotification;
import components.agent.sync.AgentSyncHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.events.FleetEventTypes;
import components.common.notifications.IQueueManager;
import components.common.templates.FieldReader;
import components.common.templates.FieldRenderer;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.RenderType;
import components.common.tplRenderer.XLSFile;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.device.Contract;
import components.core.device.CounterClearing;
import components.core.device.DeviceAlert;
import components.core.device.DeviceGroup;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.OrderRun;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.enums.ClearingTypes;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.SupplyEventLevels;
import components.core.device.list.ClearingList;
import components.core.device.list.DeviceList;
import components.core.device.list.OrderRunList;
import components.core.device.list.PrintCounterList;
import components.core.device.tickets.AlertTicket;
import components.core.device.tickets.ManualTicket;
import components.core.error.AgentErrorHandler;
import components.core.events.DeviceEvent;
import components.core.interfaces.INotificationHandler;
import components.core.locale.ThreadLocalizer;
import components.core.snmp.DeviceUnitTest;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Builds the agent's notifications per recipient group and hands them to the queue manager. Every
 * notification is saved first and then queued. The handler also keeps the clearings, the toner
 * order runs and the global contingent counters of one agent.
 */
public class NotificationHandler  implements INotificationHandler {
	
    protected String agentId;	
	
	private NotificationHandler() {		
	}
	
	/**
	 * List of clearings that is maintained by the handler
	 */
	private ClearingList clearings = new ClearingList();
	
	/**
	 * List of toner order runs that is maintained by the handler
	 */
	private OrderRunList orderRuns = new OrderRunList();
	
	/**
	 * Counters for system wide contingents
	 */
	private PrintCounter systemContingentCounter = new PrintCounter();
	
	/**
	 * Counters for group wide contingents 
	 */
	private Map<String, PrintCounter> groupContingentCounters = new HashMap<String, PrintCounter>();	
	
	/**
	 * Handler to the broker that queue's the notifications for sending
	 */
	private IQueueManager queueManager;
	
	/**
	 * Loads the clearings and running order runs from the store. Outside the server site it then
	 * checks every managed device's contingent and the global contingents, so the contract flags
	 * are current before the first notifications run. Without a managed device list, both checks
	 * are skipped.
	 */
	public static INotificationHandler getNewInstance(String agentId, IQueueManager queueManager) throws Exception {
		NotificationHandler newInstance = new NotificationHandler();
		newInstance.agentId = agentId;
		newInstance.queueManager = queueManager;
		newInstance.loadClearings();
		newInstance.loadOrderRuns();
		if (!AgentManager.getInstance().isServerSite()) {
			DeviceList devices = AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices(false);
			if (devices != null) {
				for (Iterator<NetworkDevice> iterator = devices.iterator(); iterator.hasNext();) {
					NetworkDevice device = iterator.next();
					newInstance.checkDeviceContingent(device);
				}
				// Runs after the per-device checks and recalculates the system and group counters
				// from all managed devices.
				newInstance.checkGlobalContingents();
			}
		}
		return newInstance;
	}
	
	/**
	 * Getter for orderRuns. (synchronized for usage while running Toner Order handling)
	 * @return list of order runs
	 */
	public synchronized OrderRunList getOrderRuns() {
		return orderRuns;
	}	
	
	/**
	 * Setter for orderRuns. (synchronized for usage while running Toner Order handling)
	 * @param orderRuns list of order runs
	 */
	public synchronized void setOrderRuns(OrderRunList orderRuns) {
		this.orderRuns = orderRuns;
	}
	
	/**
	 * Loads all clearings into the clearings list
	 * @throws Exception e
	 */
	public void loadClearings() throws Exception {
		// Cleared first, so that a reload replaces the list instead of adding to it.
		clearings.clear();
		AgentManager.getInstance().getStoreHandler(agentId).loadClearings(clearings);
	}
	
	/**
	 * Loads all running order runs into the order runs list
	 * @throws Exception e
	 */
	public void loadOrderRuns() throws Exception {
		orderRuns.clear();
		AgentManager.getInstance().getStoreHandler(agentId).loadOrderRuns(orderRuns);
	}

	/**
	 * Sends notification for new added device to all configured recipients
	 * @param networkDevice device
	 */
	 @Override
	public void notifyNewDevice(NetworkDevice networkDevice) {
		try {
			// Both maps are keyed by deviceId but only ever hold the one device passed in. They
			// collect its service groups that have new-device recipients.
			Map<String, RecipientGroupList> deviceGroups = new HashMap<String, RecipientGroupList>();
			Map<String, NetworkDevice> saveDevices = new HashMap<String, NetworkDevice>();
			// Check if we have recipient groups for new device events
            for (Iterator<RecipientGroup> serviceGroupsIterator = networkDevice.getServiceGroups().iterator(); serviceGroupsIterator.hasNext();) {
                RecipientGroup serviceGroup = serviceGroupsIterator.next();
                if (serviceGroup.getRecipientsNewDevice().size() > 0) {
                	if (!saveDevices.containsKey(networkDevice.deviceId)) {
                		saveDevices.put(networkDevice.deviceId, networkDevice);
                		deviceGroups.put(networkDevice.deviceId, new RecipientGroupList());
                	}
               		deviceGroups.get(networkDevice.deviceId).add(serviceGroup);
                }
            } 	            
            // OK we found at least one device for which we have a valid group
            if (saveDevices.size() > 0) {
                LogManager.logger.getLog().info("Running new Device Notification");
                for (NetworkDevice device : saveDevices.values()) {
                	List<NetworkDevice> devices = new ArrayList<NetworkDevice>();
                	devices.add(device);
                	for (Iterator<RecipientGroup> deviceGroupsIterator = deviceGroups.get(device.deviceId).iterator(); deviceGroupsIterator.hasNext();) {
                		RecipientGroup deviceGroup = deviceGroupsIterator.next();
                        LogManager.logger.getLog().info("Building new Device Notification for device: " + device.deviceId + " Group: " + deviceGroup.groupName);
                        NewDeviceNotification newDeviceNotification = new NewDeviceNotification(agentId);
                        newDeviceNotification.build(deviceGroup, devices);
                        // One notification per recipient group, each built for a list holding just
                        // this device.
                        queueManager.saveNotification(newDeviceNotification);
                        queueManager.queueAdd(newDeviceNotification);
                	}
                }
            }			
		} catch (Exception ex) {
			AgentErrorHandler.handleException(ex);
		}
	}
	    
	/**
	 * Sends notification for a given device event to all configured recipients
	 * @param deviceEvent event
	 * @param networkDevice device
	 * @param toner toner
	 */
	 @Override
	public void notifyEvent(DeviceEvent deviceEvent, NetworkDevice networkDevice, Toner toner) {
		// Exceptions are passed to AgentErrorHandler and not rethrown, so a failing event
		// notification never reaches the caller.
		try {
			// On which events do we want to create a notification:
			switch (FleetEventTypes.get(deviceEvent.eventType)) {
				// Notification config based events
				case deviceAdded:
				case deviceDeleted:
					if (!AgentManager.getInstance().getConfigHandler(agentId).getEventConfig().isDeviceEvents()) {
						return;
					}
					break;
					
				case changeSuppressed:
				case orderSuppressed:
					if (!AgentManager.getInstance().getConfigHandler(agentId).getEventConfig().isSuppressedEvents()) {
						return;
					}
					// For suppressed and inconsistent-level events the toner must not be null. The
					// device's configured level decides whether this toner's events are reported.
					if (!toner.isDoSupplyEvents(SupplyEventLevels.get(networkDevice.suppressedEventsLevel))) {
						return;
					}
					break;
					
				case deviceNotAccessible:
					if (!AgentManager.getInstance().getConfigHandler(agentId).getEventConfig().isNotAccessibleEvents()) {									
						return;
					}
					break;
					
				case deviceValidation:
					if (!AgentManager.getInstance().getConfigHandler(agentId).getEventConfig().isValidationEvents()) {
						return;
					}
					break;
															
				case inconsistentLevelDown:
				case inconsistentLevelUp:
					if (!AgentManager.getInstance().getConfigHandler(agentId).getEventConfig().isInconsistentEvents()) {
						return;
					}
					if (!toner.isDoSupplyEvents(SupplyEventLevels.get(networkDevice.inconsistentEventsLevel))) {
						return;
					}
					break;
					
				// Events that don't create notifications
				case mailBounced:
				case mailTransportError:
				case supplyChanged:
				case supplyOrdered:							
				case syncError:
				case generalError:									
				case unknownEvent:
					return;
				// Every event type not listed above creates no notification, including types
				// without a case of their own.
				default:
					return;
			}
			
			Map<String, RecipientGroupList> deviceGroups = new HashMap<String, RecipientGroupList>();
			Map<String, NetworkDevice> saveDevices = new HashMap<String, NetworkDevice>();
			// Check if we have recipient groups for supply groups if supplies are involved in the event
            for (Iterator<RecipientGroup> supplyGroupsIterator = networkDevice.getSupplyGroups().iterator(); supplyGroupsIterator.hasNext();) {
                RecipientGroup supplyGroup = supplyGroupsIterator.next();
                if (supplyGroup.getRecipientsEvents().size() > 0) {
                	if (!saveDevices.containsKey(networkDevice.deviceId)) {
                		saveDevices.put(networkDevice.deviceId, networkDevice);
                		deviceGroups.put(networkDevice.deviceId, new RecipientGroupList());
                	}
               		deviceGroups.get(networkDevice.deviceId).add(supplyGroup);
                }
            } 	            
            // OK we found at least one device for which we have a valid group
            if (saveDevices.size() > 0) {
                LogManager.logger.getLog().info("Running Device Event Notification");
                for (NetworkDevice device : saveDevices.values()) {
                	List<NetworkDevice> devices = new ArrayList<NetworkDevice>();
                	devices.add(device);
                	for (Iterator<RecipientGroup> deviceGroupsIterator = deviceGroups.get(device.deviceId).iterator(); deviceGroupsIterator.hasNext();) {
                		RecipientGroup deviceGroup = deviceGroupsIterator.next();
                        LogManager.logger.getLog().info("Building Device Event Notification for device: " + device.deviceId + " Group: " + deviceGroup.groupName);
                        DeviceEventNotification deviceEventNotification = new DeviceEventNotification(agentId, deviceEvent, toner);
                        deviceEventNotification.build(deviceGroup, devices);
                        queueManager.saveNotification(deviceEventNotification);
                        queueManager.queueAdd(deviceEventNotification);
                        // Marked as sent right after being queued, once per group.
                        deviceEventNotification.setSend(null, null);
                	}
                }
            }			
		} catch (Exception ex) {
			AgentErrorHandler.handleException(ex);
		}
	}
	
	/**
	 * Runs counter clearing operations for all devices
	 */
	@Override
	public void runCounterClearing() {
		LogManager.logger.getLog().info("Running Counter Clearing");
		try {
			// Create new counter clearing
			CounterClearing clearing = new CounterClearing(ClearingTypes.counterPeriod);
			clearing.clearingDate = new Timestamp(new Date().getTime());
			// Stored before the devices are processed, so its clearingId can tag every counter
			// cleared below. It is stored again at the end with the period range.
			AgentManager.getInstance().getStoreHandler(agentId).persistClearing(clearing);						
			// Set default values for period start (oldest found check date) and end (youngest found check date)
			Timestamp periodStart = new Timestamp(new Date().getTime());
			// The period starts at now and only moves earlier. It ends at 01-01-2012 and only
			// moves later. If no device has all three counters, the clearing keeps start now and
			// end 01-01-2012.
			Timestamp periodEnd = new Timestamp(new SimpleDateFormat("dd-MM-yyyy").parse("01-01-2012").getTime());
			// Check all managed device
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
			try {
				// Iterates over an array copy of the managed devices while the list's read lock is
				// held. Each device is write-locked inside, always after the list lock.
				for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
					try {
						device.getWriteLock();
						// If we have a printer so far
						if (device.isPrinter() && device.printDevice != null) {
							// Create a new PrintCounterList to store the clearing save counters
							PrintCounterList clearingCounters = new PrintCounterList(device);								
							PrintCounter periodSum   = device.printDevice.counters.getPeriodSum();
							PrintCounter periodStartCounter = device.printDevice.counters.getPeriodStart();
							// A clearing needs the period sum, the period start and the max
							// counter; a device missing any of them is left untouched. The check
							// below uses a non-short-circuit "|", so both null tests always run.
							PrintCounter periodEnd2  = device.printDevice.counters.getMaxCounter();
							// When we have all counters in our list we can create a new clearing
							if (periodSum != null && ! (periodStartCounter == null | periodEnd2 == null)) {
								//because we want to store the current counter into the CounterPeriod
								PrintCounter newPeriodStart = new PrintCounter(periodEnd2, CounterTypes.PeriodEnd.getValue());
								//Avoid duplicated counters not count into the summary and delete it from the device storage
								device.printDevice.counters.remove(periodStartCounter);
								device.printDevice.counters.remove(periodSum);
								// Start the "new" summary
								device.printDevice.counters.calculatePeriodSum(periodEnd2);
								// Save the counter summary
								AgentManager.getInstance().getStoreHandler(agentId).persistCounters(device);
								// Add counters to cleared counter list
								periodSum.setCleared(clearing.clearingId);
								// The old sum, the old start and a PeriodEnd copy of the max
								// counter are tagged with this clearing and stored as cleared
								// counters. This happens after the device's own counters were
								// saved without them.
								periodStartCounter.setCleared(clearing.clearingId);
								newPeriodStart.setCleared(clearing.clearingId);
								clearingCounters.addClearedCounter(periodSum);
								clearingCounters.addClearedCounter(periodStartCounter);
								clearingCounters.addClearedCounter(newPeriodStart);
								// Save the cleared counters
								AgentManager.getInstance().getStoreHandler(agentId).persistCounters(clearingCounters);
								// Adjust start and end of period
								if (periodStartCounter.counterDate.before(periodStart)) {
									periodStart = periodStartCounter.counterDate;										
								}
								if (periodEnd2.counterCheckDate.after(periodEnd)) {
									periodEnd = periodEnd2.counterCheckDate;
								}
							}
						}
					} catch (Exception ex) {
						// A failing device is logged and skipped, and the others are still
						// cleared. Its write lock is released in the finally block.
						AgentErrorHandler.handleException(ex);
					} finally {
						device.releaseWriteLock();
					}						
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			}
			// Save clearing			
			clearing.periodStart = periodStart;
			clearing.periodEnd = periodEnd;
			// The period range covers only the devices that were cleared.
			clearing.updateTimestamp();
			AgentManager.getInstance().getStoreHandler(agentId).persistClearing(clearing);
			// Add clearing to the list
			clearings.add(clearing);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
		LogManager.logger.getLog().info("Finished Counter Clearing");
	}
	
	/**
	 * Runs contingent clearing operations for all devices
	 */
	@Override
	public void runContingentClearing() {
		LogManager.logger.getLog().info("Running Contingent Clearing");
		try {
			// Create new contingent clearing
			CounterClearing clearing = new CounterClearing(ClearingTypes.contingentPeriod);
			clearing.clearingDate = new Timestamp(new Date().getTime());
			AgentManager.getInstance().getStoreHandler(agentId).persistClearing(clearing);	
			// Set default values for period start (oldest found check date) and end (youngest found check date)
			Timestamp periodStart = new Timestamp(new Date().getTime());
			// Same period defaults as the counter clearing.
			Timestamp periodEnd = new Timestamp(new SimpleDateFormat("dd-MM-yyyy").parse("01-01-2012").getTime());
			// Check all managed device 
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
			try {
				for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
					try {
						device.getWriteLock();
						// If we have a printer so far
						if (device.isPrinter() && device.hasContract()) {
							// Create a new PrintCounterList to store the clearing save counters
							PrintCounterList clearingCounters = new PrintCounterList(device);
							// Only printers with a contract take part. Their contingent sum,
							// contingent start and max counter must all exist.
							PrintCounter contingentSum   = device.printDevice.counters.getContingentSum();
							PrintCounter contingentStart = device.printDevice.counters.getContingentStart();
							PrintCounter maxCounter  = device.printDevice.counters.getMaxCounter();
							// When we have all counters in our list we can create a new clearing
							if (contingentSum != null && ! (contingentStart == null | maxCounter == null)) {
								//because we want to store the current counter into the ContingentPeriod	and renew the next contingent clearing (next run)
								PrintCounter newContingentStart = new PrintCounter(maxCounter, CounterTypes.ContingentEnd.getValue());
								//Avoid duplicated counters not count into the summary and delete it from the device storage
								device.printDevice.counters.remove(contingentStart);
								device.printDevice.counters.remove(contingentSum);
								// Start the "new" summary
								device.printDevice.counters.calculatePeriodSum(maxCounter);
								// Save the counter summary
								AgentManager.getInstance().getStoreHandler(agentId).persistCounters(device);
								// Add counters to cleared counter list
								contingentSum.setCleared(clearing.clearingId);
								// Tagged like the counter clearing, with a ContingentEnd copy of
								// the max counter. The contract states are cleared only after the
								// counters are stored, and the contract is stored right after
								// that.
								contingentStart.setCleared(clearing.clearingId);
								newContingentStart.setCleared(clearing.clearingId);
								clearingCounters.addClearedCounter(contingentSum);
								clearingCounters.addClearedCounter(contingentStart);
								clearingCounters.addClearedCounter(newContingentStart);
								// Save the cleared counters
								AgentManager.getInstance().getStoreHandler(agentId).persistCounters(clearingCounters);
								// Clear contract states of the device contract
								device.printDevice.contract.clearStates();
								//Save the Contract!
								AgentManager.getInstance().getStoreHandler(agentId).persistContract(device.printDevice.contract);
								// Adjust start and end of period
								if (contingentStart.counterDate.before(periodStart)) {
									periodStart = contingentStart.counterDate;										
								}
								if (maxCounter.counterCheckDate.after(periodEnd)) {
									periodEnd = maxCounter.counterCheckDate;
								}
							}					
						}
					} catch (Exception ex) {
						AgentErrorHandler.handleException(ex);
					} finally {
						device.releaseWriteLock();
					}						
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			}
			// Save clearing			
			clearing.periodStart = periodStart;
			clearing.periodEnd = periodEnd;
			clearing.updateTimestamp();
			AgentManager.getInstance().getStoreHandler(agentId).persistClearing(clearing);
			// Add clearing to the list
			clearings.add(clearing);			
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
		LogManager.logger.getLog().info("Finished Contingent Clearing");
	}
		
	/**
	 * Calculates global contingent counters for the handler
	 * @throws Exception e
	 */
	private void calculateGlobalContingentCounters() throws Exception {
				
		// Init counters to hold global contingent numbers
		systemContingentCounter = new PrintCounter();
		// Clear and init group counters
		groupContingentCounters.clear();
		// Every device group gets a fresh counter, so a group without contract devices still has a
		// zero counter with dates.
		for (DeviceGroup deviceGroup : AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups()) {
			groupContingentCounters.put(deviceGroup.groupId, new PrintCounter());
		}
		
		// Init date range
		Timestamp periodStart = new Timestamp(new Date().getTime());
		Timestamp periodEnd = null; 
		try {
			periodEnd = new Timestamp(new SimpleDateFormat("dd-MM-yyyy").parse("01-01-2012").getTime());
		}catch (Exception ex){			
		}

		// Check all managed device 
		AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
		
		try {
			for (Iterator<NetworkDevice> iterator = AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().iterator(); iterator.hasNext();) {
				NetworkDevice device = iterator.next();
				device.getWriteLock();
				try {
					// Check for a valid contract					
					Contract deviceContract = device.getContract();
					if (deviceContract != null) {
						// Get the contingent counter
						PrintCounter contingentSum = device.printDevice.counters.getContingentSum();
						// Check this sum to which counter is belongs
						switch (deviceContract.getType()) {
							case groupGlobal:
								// Null when the device's groupId is not among the device groups;
								// such a device adds to no counter.
								PrintCounter groupContingentCounter = groupContingentCounters.get(device.groupId);
								if (contingentSum != null && groupContingentCounter != null) {
									groupContingentCounter.add(contingentSum);
									// Adjust min and max for group wide counter
									if (contingentSum.counterDate.before(periodStart)) {
										periodStart = contingentSum.counterDate;										
									}
									// One range is kept for all counters together, not one per
									// group.
									if (contingentSum.counterCheckDate.after(periodEnd)) {
										periodEnd = contingentSum.counterCheckDate;
									}
								}
								break;
								
							case systemGlobal:
								if (contingentSum != null) {	
									systemContingentCounter.add(contingentSum);
									// Adjust min and max for system wide counter
									if (contingentSum.counterDate.before(periodStart)) {
										periodStart = contingentSum.counterDate;										
									}
									if (contingentSum.counterCheckDate.after(periodEnd)) {
										periodEnd = contingentSum.counterCheckDate;
									}
								}
								break;
						}
					}
				} finally {
					device.releaseWriteLock();
				}
			}
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
		}
		
		// The system counter and, below, every group counter get the same range: the oldest and
		// newest dates over all contributing devices.
		systemContingentCounter.counterDate = periodStart;
		systemContingentCounter.counterCheckDate = periodEnd;
		
		// Set min and max for group wide counters
		AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().getReadLock();
		try {
			for (DeviceGroup deviceGroup : AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups()) {
				PrintCounter groupContingentCounter = groupContingentCounters.get(deviceGroup.groupId);							
				groupContingentCounter.counterDate = periodStart;
				groupContingentCounter.counterCheckDate = periodEnd;
			}
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().releaseReadLock();
		}
	}

	/**
	 * Same sums as calculateGlobalContingentCounters, but taken from the counters cleared in the
	 * given clearing and written into the clearing instead of this handler.
	 */
	public void calculateGlobalContingentClearingCounters(CounterClearing clearing) throws Exception {
		
		// Init counters to hold global contingent numbers
		clearing.systemContingentCounter = new PrintCounter();

		// Clear and init group counters
		clearing.groupContingentCounters.clear();
		for (DeviceGroup deviceGroup : AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups()) {
			clearing.groupContingentCounters.put(deviceGroup.groupId, new PrintCounter());
		}
		
		// Init date range
		Timestamp periodStart = new Timestamp(new Date().getTime());
		Timestamp periodEnd = null; 
		try {
			periodEnd = new Timestamp(new SimpleDateFormat("dd-MM-yyyy").parse("01-01-2012").getTime());
		}catch (Exception ex){			
		}

		// Check all managed device 
		AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
		
		try {
			for (Iterator<NetworkDevice> iterator = AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().iterator(); iterator.hasNext();) {
				NetworkDevice device = iterator.next();
				device.getWriteLock();
				try {
					// Check for a valid contract					
					Contract deviceContract = device.getContract();
					// Uses the device's current contract type, read while the device is
					// write-locked.
					if (deviceContract != null) {
						// Get the cleared contingent counter
						PrintCounter contingentSum = AgentManager.getInstance().getStoreHandler(agentId).getClearedCounters(device, clearing.clearingId).getContingentSum();
						// Check this sum to which counter is belongs
						switch (deviceContract.getType()) {
							case groupGlobal:
								PrintCounter groupContingentCounter = (PrintCounter) clearing.groupContingentCounters.get(device.groupId);
								if (contingentSum != null && groupContingentCounter != null) {
									groupContingentCounter.add(contingentSum);
									// Adjust min and max for group wide counter
									if (contingentSum.counterDate.before(periodStart)) {
										periodStart = contingentSum.counterDate;										
									}
									if (contingentSum.counterCheckDate.after(periodEnd)) {
										periodEnd = contingentSum.counterCheckDate;
									}
								}
								break;
								
							case systemGlobal:
								if (contingentSum != null) {	
									clearing.systemContingentCounter.add(contingentSum);
									// Adjust min and max for system wide counter
									if (contingentSum.counterDate.before(periodStart)) {
										periodStart = contingentSum.counterDate;										
									}
									if (contingentSum.counterCheckDate.after(periodEnd)) {
										periodEnd = contingentSum.counterCheckDate;
									}
								}
								break;
						}
					}
				} finally {
					device.releaseWriteLock();
				}
			}
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
		}
		

		clearing.systemContingentCounter.counterDate = periodStart;
		clearing.systemContingentCounter.counterCheckDate = periodEnd;
		
		// Set min and max for group wide counters
		AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().getReadLock();
		try {
			for (DeviceGroup deviceGroup : AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups()) {
				PrintCounter groupContingentCounter = (PrintCounter) clearing.groupContingentCounters.get(deviceGroup.groupId);							
				groupContingentCounter.counterDate = periodStart;
				groupContingentCounter.counterCheckDate = periodEnd;
			}
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().releaseReadLock();
		}
	}
	
	
	/**
	 * Checks all global contingents for changed status
	 * @throws Exception e
	 */
	@Override
	public void checkGlobalContingents() throws Exception {
		boolean changed = false;
		
		// Calculate contingent counters
		calculateGlobalContingentCounters();
		
		// First the global counter
		Contract contract = AgentManager.getInstance().getDeviceHandler(agentId).getContract();
		// The previous flag is kept so the timestamp only changes when the low state flips. The
		// contract is stored either way.
		boolean lastCheck = contract.contingentLow;
		contract.contingentLow = contract.checkContingentLow(systemContingentCounter);
		if (lastCheck != contract.contingentLow){
			contract.updateTimestamp();
		}
		AgentManager.getInstance().getStoreHandler(agentId).persistContract(contract);
		
		// Then the groups
		AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().getReadLock();
		try {
			for (Iterator<DeviceGroup> iterator = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().iterator(); iterator.hasNext();) {
				DeviceGroup group = iterator.next();
				lastCheck = group.contract.contingentLow;
				// The group counters come from the calculation at the start of this method, which
				// created one for every group.
				group.contract.contingentLow = group.contract.checkContingentLow(groupContingentCounters.get(group.groupId));
				if (lastCheck != group.contract.contingentLow){
					group.contract.updateTimestamp();
				}
				AgentManager.getInstance().getStoreHandler(agentId).persistContract(group.contract);
			}
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().releaseReadLock();
		}
	}
	
	/**
	 * Check device contingents and update the contract state
	 * @param networkDevice device
	 * @throws Exception e
	 */
	@Override
	public void checkDeviceContingent(NetworkDevice networkDevice) throws Exception {
		networkDevice.getWriteLock();
		try {
			Contract deviceContract = networkDevice.getContract();
			//Check for a valid contract
			if (deviceContract != null) {
				// Only device-level contract types are checked here. The global types are handled
				// in checkGlobalContingents.
				switch (deviceContract.getType()) {
					case groupDevice:
					case systemDevice:
					case device:
						//as there can be 0 or only one contract per device, we can do it only for the current...
						boolean changed = false;
						boolean lastCheck = deviceContract.contingentLow;
						deviceContract.contingentLow = deviceContract.checkContingentLow(networkDevice.printDevice.counters.getContingentSum());
						if (lastCheck != deviceContract.contingentLow){
							deviceContract.updateTimestamp();
						}
						// Stored even when the low flag did not change.
						AgentManager.getInstance().getStoreHandler(agentId).persistContract(deviceContract);
					break;
				}
			}
		} finally {
			networkDevice.releaseWriteLock();
		}
	}

	/**
	 * Check all toners in all managed devices for toners that need ordering and build ordering run for them<br />
	 * Will only allow one run at a time
	 * @param throwOnError throw an exception if an error occurs
	 * @return Bolean value if an run was generated
	 * @throws Exception if something goes wrong
	 */
	@Override
	public synchronized boolean runTonerOrderRun(boolean throwOnError) throws Exception {
		// Create flag that will be returned and indicate that we have generated a new order run
		boolean newOrderRun = false;
		// Create a dictionary for supply ordering by contact
		Map<String, List<TonerOrder>> contactOrders = new HashMap<String, List<TonerOrder>>();
		// Run on all managed devices
		for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
			// No list read lock is held in this loop. It walks an array copy and read-locks each
			// device on its own.
			try {
				device.getReadLock();
				if (device.isPrinter()) {
					// Orders are grouped by the device's contact id, so one list may hold orders
					// from several devices.
					String contactId = device.getContact().contactId;
					// Check for toners that need ordering
					for (Iterator<Toner> iterator = device.printDevice.toners.iterator(); iterator.hasNext();) {
						Toner toner = iterator.next();
						// Run on all orders
						for (Iterator<TonerOrder> ordersIterator = toner.tonerOrders.iterator(); ordersIterator.hasNext();) {
							TonerOrder order = ordersIterator.next();
							// Check orders that haven't been run yet
							if (StringUtils.isNullOrEmpty(order.orderRunId)) {
								// A contact's list is created on its first unassigned order, and
								// each order takes the device's contract type.
								List<TonerOrder> contactOrderList = contactOrders.get(contactId);
								if (contactOrderList == null) {
									contactOrderList = new ArrayList<TonerOrder>();							
									contactOrders.put(contactId, contactOrderList);
								}
								// Set the device contract type for order
								order.contractType = device.contractType;
								// Add the order to the list
								contactOrderList.add(order);
							}
							else {
                                // If the app config is set, run the order pack list on the order
                                if (AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesPackOrdering() && order.orderRunDate != null) {									
									// If an order was done today
									// Get calendar for order date
									Calendar orderDate = Calendar.getInstance();
									// With pack ordering on, a contact with an order already run
									// today gets an empty list. Pack ordering then still runs for
									// its devices, and a run is started even without new orders.
									orderDate.setTime(order.orderRunDate);
									// Get calendar for now
									Calendar actualDate = Calendar.getInstance();
									// Both day of year and year must match, so the same calendar
									// day a year ago does not count.
									actualDate.setTime(new Date());
									// Compare day and year
									if (orderDate.get(Calendar.DAY_OF_YEAR) == actualDate.get(Calendar.DAY_OF_YEAR) && orderDate.get(Calendar.YEAR) == actualDate.get(Calendar.YEAR)) {
										// Check if there is already a list for that contact id in the dictionary
										if (contactOrders.get(contactId) == null) {
											// If not add a new list to collect orders
											contactOrders.put(contactId, new ArrayList<TonerOrder>());
										}
									}
                                }
							}
						}
					}
				}
			} catch (Exception ex) {
				// With throwOnError, the first failing device ends the call before any order is
				// assigned. Otherwise the device is skipped.
				AgentErrorHandler.handleException(ex, device);
				if (throwOnError) {
					throw ex;
				}
			} finally {
				device.releaseReadLock();
			}
		}
		// After a loop over all active devices
		if (contactOrders.size() > 0) {
			// Set newOrderRun return flag to true
			newOrderRun = true;

			// First we need to create the new OrderRun
			OrderRun orderRun = new OrderRun();
			
			// Unit test only
			if (RuntimeUtils.getInstance().enableSNMPDataInjecting && DeviceUnitTest.orderRunDate != null) {
				// Only when SNMP data injection is enabled and a test date is set. Otherwise the
				// run keeps its own date.
				orderRun.orderRunDate = DeviceUnitTest.orderRunDate;
		    }
			
			// The run id is taken before pack ordering, and is drawn even if no order ends up
			// assigned.
			orderRun.orderRunId = AgentManager.getInstance().getStoreHandler(agentId).getStore().getIdManager().getOrderRunId();
			LogManager.logger.getLog().info("Running Supply Orders with OrderRunId:" + orderRun.orderRunId);
			// Run order pack list on all "new" supply orders (without order run id, all orders that have been deleted in this case would never run and will be automatically excluded)
			if (AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesPackOrdering()) {				
	            for (String contactId : contactOrders.keySet()) {
	                // Execute pack orders for all devices of the contact
		            for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getByLocationId(contactId).toArray(
		            		new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getByLocationId(contactId).size()])) {
		                // Pack ordering runs for every managed device at that contact, all sharing
		                // the contact's order list.
		                AgentManager.getInstance().getDeviceHandler(agentId).checkForTonerPackOrder(device, contactOrders.get(contactId));
		            }
	            }
			}									
			// Indicator that we set an order (required because toner order list may be empty if pack order set this information back)
			boolean orderRecord = false;
			// Then we run through the list of orders and add the Id of the order run
			for (Iterator<List<TonerOrder>> ordersByContactIterator = contactOrders.values().iterator(); ordersByContactIterator.hasNext();) {
				List<TonerOrder> orders = ordersByContactIterator.next();
				for (Iterator<TonerOrder> iterator = orders.iterator(); iterator.hasNext();) {
					TonerOrder order = iterator.next();
					// Add order run informations
					order.orderRunId = orderRun.orderRunId;
					order.orderRunDate = orderRun.orderRunDate;
					// Save the order
					order.updateTimestamp();
					AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(order, false);
					// Add information to device and toner
					NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getById(order.deviceId);
					if (device != null) {
						device.updateTimestamp();
						AgentManager.getInstance().getStoreHandler(agentId).persistDevice(device);
						Toner toner = device.printDevice.toners.getById(order.tonerId);
						if (toner != null) {
							toner.updateTimestamp();
							AgentManager.getInstance().getStoreHandler(agentId).persistToner(device, toner);
						}
					}
					// Register order assigned
					orderRecord = true;
					LogManager.logger.getLog().info("Assigned Supply Order with OrderId: " + order.tonerOrderId + " to OrderRunId: " + orderRun.orderRunId);
				}
			}
			// Register new toners has been ordered
			if (orderRecord) {
				// Set order run dates informations
				orderRun.updateTimestamp();				
				// Save the order run
				AgentManager.getInstance().getStoreHandler(agentId).persistOrderRun(orderRun);
				// Add order run to list of orderRuns maintained by the handler
				getOrderRuns().add(orderRun);
				// Waits 5000 ms after a new run is stored. The monitor stays held meanwhile, so
				// the other synchronized methods of this handler wait too.
				Thread.sleep(5000);
			}
		}
		return newOrderRun;		
	}
	
	/**
	 * Build notifications for running order runs
	 * @param throwOnError throw an exception if an error occurs
	 * @return boolean value if at least one notification was build and queued
	 * @throws Exception if something goes wrong
	 */
	@Override
	public synchronized boolean buildTonerOrderNotifications(boolean throwOnError) throws Exception {		
		// Flag that indicates if this order has produced orders
		boolean newNotifications = false;
		// Run on all order runs handled by the handler
		for (Iterator<OrderRun> orderRunsIterator = getOrderRuns().iterator(); orderRunsIterator.hasNext();) {
			// Each pass over an unbuilt run raises its tries counter, whether or not notifications
			// get built.
			OrderRun orderRun = orderRunsIterator.next();
			// Check if this order still runs, if order notifications have been build continue
			if (!orderRun.orderNotificationsBuild) {
				// Increase build tries counter
				orderRun.orderNotificationsBuildTries++;
				// Initialize dictionary for devices per recipient group
				Map<String, RecipientGroup> groupList = new HashMap<String, RecipientGroup>();
				Map<String, DeviceList> deviceGroupList = new HashMap<String, DeviceList>();
				// Run on all managed devices
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
				try {
					for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
						try {
							device.getReadLock();
							// Run for printer devices only
							if (device.isPrinter() ) {
								// Run on all toners of the device
								boolean createList = false;
								for (Iterator<Toner> tonerIterator = device.printDevice.toners.iterator(); tonerIterator.hasNext();) {
									Toner toner = tonerIterator.next();
									// A device is included as soon as one toner has not been sent
									// for this run.
									if (!toner.checkOrderSend(orderRun.orderRunId)) {
										createList |= true;
									}
								}
								// Did we find at least one toner element? If yes add device to dictionary
								if (createList) {
									for (Iterator<RecipientGroup> recipientGroupIterator = device.getSupplyGroups().iterator(); recipientGroupIterator.hasNext();) {
										RecipientGroup recipientGroup = recipientGroupIterator.next();
										if (recipientGroup.getRecipientsSuppliesOrders().size() > 0) {
											if (!groupList.containsKey(recipientGroup.groupId)) {
												groupList.put(recipientGroup.groupId, recipientGroup);
												deviceGroupList.put(recipientGroup.groupId, new DeviceList());
											}
											deviceGroupList.get(recipientGroup.groupId).add(device);
										} else {
											LogManager.logger.getLog().info("No order recipients found for Device: " + device.deviceId + " in Group: " + recipientGroup.groupName + " OrderRun: " + orderRun.orderRunId);	
										}
									}
								}
							}
						} catch (Exception e) {
							// With throwOnError, a failing device ends the call. The run keeps the
							// tries counter already raised.
							AgentErrorHandler.handleException(e, device);
							if (throwOnError) {
								throw e;
							}
						} finally {
							device.releaseReadLock();
						}
					}
				} finally {
					AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
				}
				// After run over all devices
				if (deviceGroupList.size() > 0) {
					// Register new notification
					List<SuppliesOrder> notifications = new ArrayList<SuppliesOrder>();
					// Reported as new even when building fails below and nothing gets queued.
					newNotifications = true;
					LogManager.logger.getLog().info("Building Supply Order Notifications for OrderRun: " + orderRun.orderRunId);
					// After we added all devices to the order notification we can run through the list and create the notifications
					try {
						for (Iterator<RecipientGroup> recipientGroupListIterator = groupList.values().iterator(); recipientGroupListIterator.hasNext();) {
							RecipientGroup recipientGroup = recipientGroupListIterator.next();
							LogManager.logger.getLog().info("Building Supply Order Notification for group: " + recipientGroup.groupName);
							SuppliesOrder supplyOrderNotification = new SuppliesOrder(agentId);
							// Added OrderRunId to attach it to the notification
							supplyOrderNotification.run = orderRun;
							// Build the message
							supplyOrderNotification.build(recipientGroup, deviceGroupList.get(recipientGroup.groupId));
							// Save notifications
							notifications.add(supplyOrderNotification);
						}
					} catch (Exception ex) {
						AgentErrorHandler.handleException(ex);
						if (throwOnError) {
							throw ex;
						}
					}
					// After building all notifications
					try {
						// All or nothing: the notifications are queued only if one was built for
						// every group. Otherwise nothing is queued or marked, the run stays
						// unbuilt, and the next call tries again.
						if (notifications.size() == groupList.size()) {
							for (Iterator<SuppliesOrder> notificationsIterator = notifications.iterator(); notificationsIterator.hasNext();) {
								SuppliesOrder notification = notificationsIterator.next();
								queueManager.saveNotification(notification);
								queueManager.queueAdd(notification);
							}
							// Mark as send in the toner
							for (Iterator<RecipientGroup> recipientGroupIterator = groupList.values().iterator(); recipientGroupIterator.hasNext();) {
								RecipientGroup recipientGroup = recipientGroupIterator.next();				
								// The toners of each group's devices are marked as sent for this
								// run only after everything was queued.
								new SuppliesOrder(agentId).setSend(deviceGroupList.get(recipientGroup.groupId), orderRun.orderRunId);
							}
							// Mark orderRun notification as successfully build
							orderRun.orderNotificationsBuild = true;
							orderRun.updateTimestamp();
							AgentManager.getInstance().getStoreHandler(agentId).persistOrderRun(orderRun);
						}
					} catch (Exception ex) {
						AgentErrorHandler.handleException(ex);
						if (throwOnError) {
							throw ex;
						}
					}				
				} else {
					// Check for a number of tries that prevents us from running in an endless loop (order list stucked in order run)
					if (orderRun.orderNotificationsBuildTries >= 3) {
						// Mark orderRun notification as successfully build
						orderRun.orderNotificationsBuild = true;
						// With no device left to notify, the run is closed once its tries counter
						// has reached 3, e.g. on the third pass. This keeps a run with nothing to
						// send from staying open.
						orderRun.updateTimestamp();
						AgentManager.getInstance().getStoreHandler(agentId).persistOrderRun(orderRun);
						LogManager.logger.getLog().warning("Max Order Notification Build tries has been reached for OrderRunId: " + orderRun.orderRunId);
					}
				}
			}
		}
		return newNotifications;
	}
	
	/**
	 * Build notifications for toners that have been successfully ordered for their order run
	 * @param throwOnError throw an exception if an error occurs
	 * @return boolean value if at least one notification was build and queued
	 * @throws Exception if something goes wrong
	 */
	@Override
	public synchronized boolean buildTonerOrderedNotification(boolean throwOnError) throws Exception {
		boolean newNotifications = false;
		// Run on all order runs handled by the handler
		for (Iterator<OrderRun> orderRunsIterator = getOrderRuns().iterator(); orderRunsIterator.hasNext();) {
			// Ordered notifications go to manager groups, one notification per device.
			OrderRun orderRun = orderRunsIterator.next();
			// Check if this order still runs, if ordered notifications have been build continue
			if (!orderRun.orderedNotificationsBuild) {
				// Initialize dictionary for devices per recipient group
				Map<String, RecipientGroup> groupList = new HashMap<String, RecipientGroup>();
				Map<String, DeviceList> deviceGroupList = new HashMap<String, DeviceList>();
				// Run on all managed devices
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
				try {				
					for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
						try {
							device.getReadLock();
							// Run on printer devices with flag for ordered notifications enabled
							if (device.isPrinter() && device.isDoSuppliesOrderNotification()) {
								// Don't filter to have the loop running for all toners
								boolean createList = false;
								for (Iterator<Toner> tonerIterator = device.printDevice.toners.iterator(); tonerIterator.hasNext();) {
									Toner toner = tonerIterator.next();
									// Check for toners that have been successfully order notified (if we found a toner with has ordered but not notified field set to true we trigger ordered notification for that device
									if (!toner.checkOrderNotified(orderRun.orderRunId)) {
										createList |= true;
									}
								}
								// Did we find at least one toner element? If yes add device to dictionary
								if (createList) {
									// Only devices with the ordered-notification flag and at least
									// one toner not yet notified for this run are taken.
									for (Iterator<RecipientGroup> recipientGroupIterator = device.getManagerGroups().iterator(); recipientGroupIterator.hasNext();) {
										RecipientGroup recipientGroup = recipientGroupIterator.next();
										if (recipientGroup.getRecipientsSuppliesOrderNotifications().size() > 0) {
											if (!groupList.containsKey(recipientGroup.groupId)) {
												groupList.put(recipientGroup.groupId, recipientGroup);
												deviceGroupList.put(recipientGroup.groupId, new DeviceList());
											}											
											deviceGroupList.get(recipientGroup.groupId).add(device);
										}
									}
								}
							}
						} catch (Exception e) {
							AgentErrorHandler.handleException(e, device);
							if (throwOnError) {
								throw e;
							}
						} finally {
							device.releaseReadLock();
						}
					}
				} finally {
					AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
				}
				// After run over all devices
				if (deviceGroupList.size() > 0) {
					List<SuppliesOrderedNotification> notifications = new ArrayList<SuppliesOrderedNotification>();
					// Register new notification
					newNotifications = true;
					LogManager.logger.getLog().info("Running Supply Ordered Notifications for OrderRun: " + orderRun.orderRunId);
					// After we added all devices to the order notification we can run through the list and create the notifications
					try {
						for (Iterator<RecipientGroup> recipientGroupListIterator = groupList.values().iterator(); recipientGroupListIterator.hasNext();) {
							RecipientGroup recipientGroup = recipientGroupListIterator.next();
							// The list is emptied for each group, so every group is queued all or
							// nothing on its own.
							notifications.clear();
							try {
								LogManager.logger.getLog().info("Building Supply Ordered Notification for group: " + recipientGroup.groupName);
								// In this notification we can have different Ordered notifications per device in the group (because we can have different counter details, paper mode, dot mode, etc.)
								for (Iterator<NetworkDevice> deviceIterator = deviceGroupList.get(recipientGroup.groupId).iterator(); deviceIterator.hasNext();) {
									NetworkDevice device = deviceIterator.next();
									SuppliesOrderedNotification supplyOrderedNotification = new SuppliesOrderedNotification(agentId);
									// Added OrderRunId to attach it to the notification
									supplyOrderedNotification.run = orderRun;
									// Build a list with one device
									List<NetworkDevice> listDevices = new ArrayList<NetworkDevice>();
									listDevices.add(device);									
									// Build the message
									supplyOrderedNotification.build(recipientGroup, listDevices);
									// Save notifications
									notifications.add(supplyOrderedNotification);
								}
							} catch (Exception e) {
								AgentErrorHandler.handleException(e);
								if (throwOnError) {
									throw e;
								}
							}
							// After building all notifications
							if (notifications.size() == deviceGroupList.get(recipientGroup.groupId).size()) {
								for (Iterator<SuppliesOrderedNotification> notificationsIterator = notifications.iterator(); notificationsIterator.hasNext();) {
									SuppliesOrderedNotification notification = notificationsIterator.next();
									queueManager.saveNotification(notification);
									queueManager.queueAdd(notification);
								}							
								new SuppliesOrderedNotification(agentId).setSend(deviceGroupList.get(recipientGroup.groupId), orderRun.orderRunId);
							}
						}							
						// The run is closed after all groups were tried, also when a group was
						// skipped above.
						orderRun.orderedNotificationsBuild = true;
						orderRun.updateTimestamp();
						AgentManager.getInstance().getStoreHandler(agentId).persistOrderRun(orderRun);
					} catch (Exception ex) {
						AgentErrorHandler.handleException(ex);
						if (throwOnError) {
							throw ex;
						}
					}					
				} else {
					// With no device to notify, the run is closed only once its order
					// notifications are built. Before that it stays open.
					if (orderRun.orderNotificationsBuild) {
						// Mark orderRun ordered notification as successfully build
						orderRun.orderedNotificationsBuild = true;
						orderRun.updateTimestamp();
						AgentManager.getInstance().getStoreHandler(agentId).persistOrderRun(orderRun);
						LogManager.logger.getLog().warning("Max Ordered Notification Build tries has been reached for OrderRunId: " + orderRun.orderRunId);
					}
				}
			}
		}
		return newNotifications;
	}
	
	/**
	 * Marks all fully build order runs as handled and clears their orders
	 * @param throwOnError throw an exception if an error occurs
	 * @return always false
	 * @throws Exception if something goes wrong
	 */
	@Override
	public synchronized boolean clearFinishedOrderRuns(boolean throwOnError) throws Exception {
		// Always returns false, since the flag is never set.
		boolean newNotifications = false;
		// Run on all order runs handled by the handler
		for (Iterator<OrderRun> orderRunsIterator = getOrderRuns().iterator(); orderRunsIterator.hasNext();) {
			// Only runs with both order and ordered notifications built are handled. The orders of
			// other runs stay untouched.
			OrderRun orderRun = orderRunsIterator.next();
			// Check if this order run has notifications built
			if (orderRun.orderedNotificationsBuild && orderRun.orderNotificationsBuild) {
				// Set handled and clear devices and toners
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
				try {
					for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
						try {
							// Every toner of every managed device is visited, and clearHandled
							// runs on each of them, not only on toners of this run.
							device.getReadLock();
							for (Iterator<Toner> tonerIterator = device.printDevice.toners.iterator(); tonerIterator.hasNext();) {
								Toner toner = tonerIterator.next();									
								// Mark the orders of this order run as handled
								toner.setOrderHandled(orderRun.orderRunId);
								// Clear all handled (order runs check only for locked orders)
								toner.tonerOrders.clearHandled(true);
							}
						} catch (Exception e) {
							AgentErrorHandler.handleException(e, device);
							if (throwOnError) {
								throw e;
							}
						} finally {
							device.releaseReadLock();
						}
					}
				} finally {
					AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
				}
			}
		}
		// Clear list
		getOrderRuns().clearFinished();		
		// Return flag
		return newNotifications;
	}	
	
	/**
	 * Builds the change request notifications to tell about devices that need toners changed in some time
	 */
	@Override
	public void buildTonerChangeRequest() {
		// Errors are logged and never thrown to the caller.
		try {
			Map<String, RecipientGroupList> deviceGroupList = new HashMap<String, RecipientGroupList>();
			Map<String, NetworkDevice> devices = new HashMap<String, NetworkDevice>();
			// Run on all managed devices
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
			try {
				for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
					try {
						device.getReadLock();
						if (device.isPrinter() && device.isDoSuppliesChangeRequests()) {
							// Don't filter to have the loop running for all toners
							boolean createList = false;
							for (Iterator<Toner> iterator = device.printDevice.toners.iterator(); iterator.hasNext();) {
								Toner toner = iterator.next();
								// Check for toners whose change request has not been sent yet
								if (!toner.checkChangeRequestSend()) {
									createList |= true;
								}
							}
							// Did we find at least one toner element? If yes add device to dictionary
							if (createList) {
								// Change requests go to manager groups that have change-request
								// recipients.
								for (Iterator<RecipientGroup> iterator = device.getManagerGroups().iterator(); iterator.hasNext();) {
									RecipientGroup recipientGroup = iterator.next();
									if (recipientGroup.getRecipientsSuppliesChangeRequests().size() > 0) {											
										if (!devices.containsKey(device.deviceId)) {
											devices.put(device.deviceId, device);
											deviceGroupList.put(device.deviceId, new RecipientGroupList());
										}
										deviceGroupList.get(device.deviceId).add(recipientGroup);
									}
								}
							}
						}
					} catch (Exception ex) {
						AgentErrorHandler.handleException(ex);
					} finally {
						device.releaseReadLock();
					}
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			}

			// After run over all devices
			if (devices.size() > 0) {
				LogManager.logger.getLog().info("Running Supply Change Requests");
				for (NetworkDevice device : devices.values()) {
					List<NetworkDevice> listDevices = new ArrayList<NetworkDevice>();
					listDevices.add(device);
					for (Iterator<RecipientGroup> recipientGroupListIterator = deviceGroupList.get(device.deviceId).iterator(); recipientGroupListIterator.hasNext();) {
						RecipientGroup recipientGroup = recipientGroupListIterator.next();
						LogManager.logger.getLog().info("Building Supply Change Requests for group: " + recipientGroup.groupName);
						SuppliesChangeRequest supplyChangeRequest = new SuppliesChangeRequest(agentId);
						supplyChangeRequest.build(recipientGroup, listDevices);
						queueManager.saveNotification(supplyChangeRequest);
						queueManager.queueAdd(supplyChangeRequest);
					}
				}
				
				List<NetworkDevice> listDevices = new ArrayList<NetworkDevice>();
				for (NetworkDevice networkDevice : devices.values()) {
					listDevices.add(networkDevice);
				}
				// The devices are marked once, after all requests are queued. If queueing throws,
				// none are marked.
				new SuppliesChangeRequest(agentId).setSend(listDevices, null);

			}

		} catch (Exception ex) {
			AgentErrorHandler.handleException(ex);
		}
	}

	/**
	 * Builds the supply change notifications if supplies have been changed for devices
	 */
	@Override
	public void buildTonerChangeNotification() throws Exception {
		// Register reports for all existing devices
		Map<String, RecipientGroup> groupList = new HashMap<String, RecipientGroup>();
		// Unlike the change requests, errors in the build and queue steps are thrown to the
		// caller. Only per-device errors while collecting are logged.
		Map<String, DeviceList> deviceGroupList = new HashMap<String, DeviceList>();
		// Run on all managed devices
		AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
		try {
			for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
				try {
					device.getReadLock();
					if (device.isPrinter() && device.isDoSuppliesChangeNotification()) {
						// Don't filter to have the loop running for all toners
						boolean createList = false;
						for (Iterator<Toner> tonerIterator = device.printDevice.toners.iterator(); tonerIterator.hasNext();) {
							Toner toner = tonerIterator.next();
							// Check for toners whose change notification has not been sent yet
							if (!toner.checkChangeSend()) {
								createList |= true;
							}
						}
						// Did we find at least one toner element? If yes add device to dictionary
						if (createList) {
							for (Iterator<RecipientGroup> recipientGroupIterator = device.getSupplyGroups().iterator(); recipientGroupIterator.hasNext();) {
								RecipientGroup recipientGroup = recipientGroupIterator.next();
								if (recipientGroup.getRecipientsSuppliesChanges().size() > 0) {											
									if (!groupList.containsKey(recipientGroup.groupId)) {
										groupList.put(recipientGroup.groupId, recipientGroup);
										deviceGroupList.put(recipientGroup.groupId, new DeviceList());
									}
									deviceGroupList.get(recipientGroup.groupId).add(device);
								}
							}
						}
					}
				} catch (Exception e) {
					AgentErrorHandler.handleException(e);
				} finally {
					device.releaseReadLock();
				}
			}
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
		}
		// After run over all devices
		if (deviceGroupList.size() > 0) {
			LogManager.logger.getLog().info("Running Change Notifications");
			for (Iterator<RecipientGroup> recipientGroupListIterator = groupList.values().iterator(); recipientGroupListIterator.hasNext();) {
				RecipientGroup recipientGroup = recipientGroupListIterator.next();
				LogManager.logger.getLog().info("Building Change Notification for group: " + recipientGroup.groupName);
				SuppliesChangeNotification supplyChangeNotification = new SuppliesChangeNotification(agentId);
				supplyChangeNotification.build(recipientGroup, deviceGroupList.get(recipientGroup.groupId));
				queueManager.saveNotification(supplyChangeNotification);
				queueManager.queueAdd(supplyChangeNotification);
			}
			for (Iterator<RecipientGroup> recipientGroupListIterator = groupList.values().iterator(); recipientGroupListIterator.hasNext();) {
				RecipientGroup recipientGroup = recipientGroupListIterator.next();
				// Marked per group, after all groups were queued.
				new SuppliesChangeNotification(agentId).setSend(deviceGroupList.get(recipientGroup.groupId), null);
			}
		}
	}

	/**
	 * Builds the supply notifications
	 * @param throwOnError throw an exception if an error occurs
	 * @throws Exception if something goes wrong
	 */
	@Override
	public void buildSuppliesLevelNotifications(boolean throwOnError) throws Exception {
		// Nothing is marked as sent here, so every call reports all devices of the matching groups
		// again.
		Map<String, RecipientGroup> groupList = new HashMap<String, RecipientGroup>();
		Map<String, DeviceList> deviceGroupList = new HashMap<String, DeviceList>();
		// Run on all managed devices
		AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
		try {
			for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
				try {
					device.getReadLock();
					// The groups come from the device's supplies notification recipient groups.
					if (device.isPrinter() && device.isDoSuppliesNotification()) {							
						// On all found NetworkDevices run to create groups involved
						for (Iterator<RecipientGroup> tonerGroupIterator = device.getSuppliesNotificationRecipientGroups().iterator(); tonerGroupIterator.hasNext();) {
							RecipientGroup tonerGroup = tonerGroupIterator.next();
							if (tonerGroup.getRecipientsSuppliesNotifications().size() > 0) {											
								if (!groupList.containsKey(tonerGroup.groupId)) {
									groupList.put(tonerGroup.groupId, tonerGroup);
									deviceGroupList.put(tonerGroup.groupId, new DeviceList());
								}
								deviceGroupList.get(tonerGroup.groupId).add(device);
							}
						}
					}
				} catch (Exception e) {
					AgentErrorHandler.handleException(e);
					if (throwOnError) {
						throw e;
					}
				} finally {
					device.releaseReadLock();
				}
			}
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
		}
		// After run over all devices
		if (deviceGroupList.size() > 0) {
			LogManager.logger.getLog().info("Running Supplies Notifications");
			for (Iterator<RecipientGroup> deviceGroupListIterator = groupList.values().iterator(); deviceGroupListIterator.hasNext();) {
				RecipientGroup deviceGroup = deviceGroupListIterator.next();
				LogManager.logger.getLog().info("Building Supplies Notification for group: " + deviceGroup.groupName);
				SuppliesLevelNotification supplyLevelNotification = new SuppliesLevelNotification(agentId);
				supplyLevelNotification.build(deviceGroup, deviceGroupList.get(deviceGroup.groupId));
				queueManager.saveNotification(supplyLevelNotification);
				queueManager.queueAdd(supplyLevelNotification);						
			}
		} else {
			// With throwOnError, an empty result is an error, reported with the localized
			// noSuppliesNotification text.
			if (throwOnError) {
				throw new Exception(ThreadLocalizer.getRestLocalizer().noSuppliesNotification);
			}
		}

	}
	
	/**
	 * Creates counter clearing notifications for all counter clearings that haven't been sent yet
	 */
	@Override
	public void buildCounterClearingNotifications() {
		try {
			// Get all counter clearing that haven't been sent yet (no limits)
			for (Iterator<CounterClearing> iterator = clearings.getByType(ClearingTypes.counterPeriod.getValue()).iterator(); iterator.hasNext();) {
				// Each unsent clearing is handled on its own, with its own group maps.
				CounterClearing clearing = iterator.next();
				if (!clearing.clearingSend) {					
					// Initialize dictionary that holds the device groups
					Map<String, RecipientGroup> groupList = new HashMap<String, RecipientGroup>();
					Map<String, DeviceList> deviceGroupList = new HashMap<String, DeviceList>();
					// No list read lock is taken here, only each device's own read lock.
					for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
						try {
							device.getReadLock();
							if (device.isPrinter() && device.isDoCounterClearing()) {							
								// On all devices where we have a valid group add the devices handled and the group
								for (Iterator<RecipientGroup> recipientGroupIterator = device.getCounterClearingRecipientGroups().iterator(); recipientGroupIterator.hasNext();) {
									RecipientGroup recipientGroup = recipientGroupIterator.next();
									if (recipientGroup.getRecipientsCounterClearings().size() > 0) {											
										if (!groupList.containsKey(recipientGroup.groupId)) {
											groupList.put(recipientGroup.groupId, recipientGroup);
											deviceGroupList.put(recipientGroup.groupId, new DeviceList());
										}
										deviceGroupList.get(recipientGroup.groupId).add(device);
									}
								}
							}
						} catch (Exception ex) {
							AgentErrorHandler.handleException(ex);
						} finally {
							device.releaseReadLock();
						}
					}
					// After run over all devices
					if (deviceGroupList.size() > 0) {
						LogManager.logger.getLog().info("Running Counter Clearing Notification for clearingId: " + clearing.clearingId);
						for (Iterator<RecipientGroup> recipientGroupListIterator = groupList.values().iterator(); recipientGroupListIterator.hasNext();) {
							RecipientGroup recipientGroup = recipientGroupListIterator.next();
							LogManager.logger.getLog().info("Building Counter Clearing Notification for group: " + recipientGroup.groupName);
							CounterClearingNotification counterClearingNotification = new CounterClearingNotification(agentId);
							counterClearingNotification.clearing = clearing;
							counterClearingNotification.build(recipientGroup, deviceGroupList.get(recipientGroup.groupId));
							queueManager.saveNotification(counterClearingNotification);
							queueManager.queueAdd(counterClearingNotification);	
						}
					}
					// Mark clearing as send (even if we didn't find devices that need counter clearing notfications)
					CounterClearingNotification counterClearingNotification = new CounterClearingNotification(agentId);
					// Properties required to mark the correct clearing
					counterClearingNotification.clearing = clearing;
					if (deviceGroupList.size() > 0) {
						// Mark the clearing as send with notifications built
						counterClearingNotification.setSend(null, "1");
					} else {
						// Mark the clearing as handled without any notification built
						counterClearingNotification.setSend(null, "0");
					}
				}
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	/**
	 * Builds the counter notifications for existing and configured device
	 * @throws Exception if something goes wrong
	 */
	@Override
	public void buildCounterNotifications() throws Exception {
		// Register reports for all existing devices
		Map<String, RecipientGroup> groupList = new HashMap<String, RecipientGroup>();
		Map<String, DeviceList> deviceGroupList = new HashMap<String, DeviceList>();
		// Run on all managed devices
		AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
		try {
			for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
				try {
					device.getReadLock();
					if (device.isPrinter() && device.isDoCounterNotification()) {							
						// On all found NetworkDevices run to create groups involved
						for (Iterator<RecipientGroup> counterGroupIterator = device.getCounterNotificationRecipientGroups().iterator(); counterGroupIterator.hasNext();) {
							RecipientGroup counterGroup = counterGroupIterator.next();
							
							// A group with a null recipients list is logged and skipped. The
							// device's other groups still count.
							if (counterGroup.getRecipientsCounterNotifications() != null) {
								if (counterGroup.getRecipientsCounterNotifications().size() > 0) {											
									if (!groupList.containsKey(counterGroup.groupId)) {
										groupList.put(counterGroup.groupId, counterGroup);
										deviceGroupList.put(counterGroup.groupId, new DeviceList());
									}
									deviceGroupList.get(counterGroup.groupId).add(device);
								}
							}
							else{
								LogManager.logger.getLog().warning("Counter Notifications no valid recipient group found!!! Please check your configuration.");
							}
						}
					}
				} catch (Exception ex) {
					AgentErrorHandler.handleException(ex);
				} finally {
					device.releaseReadLock();
				}
			}
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
		}
		// After run over all devices
		if (deviceGroupList.size() > 0) {
			LogManager.logger.getLog().info("Running Counter Notifications");
			for (Iterator<RecipientGroup> recipientGroupListIterator = groupList.values().iterator(); recipientGroupListIterator.hasNext();) {
				RecipientGroup recipientGroup = recipientGroupListIterator.next();
				LogManager.logger.getLog().info("Building Counter Notification for group: " + recipientGroup.groupName);
				CounterNotification counterNotification = new CounterNotification(agentId);
				counterNotification.build(recipientGroup, deviceGroupList.get(recipientGroup.groupId));
				queueManager.saveNotification(counterNotification);
				queueManager.queueAdd(counterNotification);
			}
		}
	}

	/**
	 * Builds all contingent notifications for all existing and configured device
	 */
	@Override
	public void buildContingentNotifications() {
		try {
			// Register reports for all existing devices
			Map<String, RecipientGroup> groupList = new HashMap<String, RecipientGroup>();
			Map<String, DeviceList> deviceGroupList = new HashMap<String, DeviceList>();
			// Run on all managed devices
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
			try {
				for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
					try {
						device.getReadLock();
						// Contingent notifications need a contract on the device.
						if (device.isPrinter() && device.isDoContingentNotification() && device.getContract() != null) {							
							// On all found NetworkDevices run to create groups involved
							for (Iterator<RecipientGroup> counterGroupIterator = device.getContingentNotificationRecipientGroups().iterator(); counterGroupIterator.hasNext();) {
								RecipientGroup counterGroup = counterGroupIterator.next();
								
								if(counterGroup.getRecipientsContingentNotifications() != null){
									if (counterGroup.getRecipientsContingentNotifications().size() > 0) {											
										if (!groupList.containsKey(counterGroup.groupId)) {
											groupList.put(counterGroup.groupId, counterGroup);
											deviceGroupList.put(counterGroup.groupId, new DeviceList());
										}
										deviceGroupList.get(counterGroup.groupId).add(device);
									}							
								}
								else{
									LogManager.logger.getLog().warning("Contingent Notifications no valid recipient group found!!! Please check your configuration.");
								}	
							}
						}
					} catch (Exception ex) {
						AgentErrorHandler.handleException(ex);
					} finally {
						device.releaseReadLock();
					}
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			}
			// After run over all devices
			if (deviceGroupList.size() > 0) {
				LogManager.logger.getLog().info("Running Contingent Notifications");
				for (Iterator<RecipientGroup> recipientGroupListIterator = groupList.values().iterator(); recipientGroupListIterator.hasNext();) {
					RecipientGroup recipientGroup = recipientGroupListIterator.next();
					LogManager.logger.getLog().info("Building Contingent Notification for group: " + recipientGroup.groupName);
					ContingentNotification contingentNotification = new ContingentNotification(agentId);
					contingentNotification.build(recipientGroup, deviceGroupList.get(recipientGroup.groupId));
					queueManager.saveNotification(contingentNotification);
					queueManager.queueAdd(contingentNotification);
				}
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}
	
	
	/**
	 * Creates contingent clearing notifications for all contingent clearings that haven't been sent yet
	 */
	@Override
	public void buildContingentClearingNotifications() {
		try {
			// Get all contingent clearing that haven't been sent yet (no limits)
			for (Iterator<CounterClearing> iterator = clearings.getByType(ClearingTypes.contingentPeriod.getValue()).iterator(); iterator.hasNext();) {
				CounterClearing clearing = iterator.next();
				if (!clearing.clearingSend) {					
					// Initialize dictionary that holds the device groups
					Map<String, RecipientGroup> groupList = new HashMap<String, RecipientGroup>();
					Map<String, DeviceList> deviceGroupList = new HashMap<String, DeviceList>();
					for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
						try {
							device.getReadLock();
							if (device.isPrinter() && device.isDoContingentClearingNotification() && device.getContract() != null) {							
								// On all devices where we have a valid group add the devices handled and the group
								for (Iterator<RecipientGroup> recipientGroupIterator = device.getContingentClearingNotificationRecipientGroups().iterator(); recipientGroupIterator.hasNext();) {
									RecipientGroup recipientGroup = recipientGroupIterator.next();
									
									if(recipientGroup.getRecipientsContingentClearingNotifications() != null){
										if (recipientGroup.getRecipientsContingentClearingNotifications().size() > 0) {											
											if (!groupList.containsKey(recipientGroup.groupId)) {
												groupList.put(recipientGroup.groupId, recipientGroup);
												deviceGroupList.put(recipientGroup.groupId, new DeviceList());
											}	
											deviceGroupList.get(recipientGroup.groupId).add(device);
										}								
									}
									else{
										LogManager.logger.getLog().warning("Contingent Clearing Notifications no valid recipient group found!!! Please check your configuration.");
									}
									
								}
							}
						} catch (Exception ex) {
							AgentErrorHandler.handleException(ex);
						} finally {
							device.releaseReadLock();
						}
					}
					// After run over all devices
					if (deviceGroupList.size() > 0) {
						LogManager.logger.getLog().info("Running Contingent Clearing Notifications");
						for (Iterator<RecipientGroup> recipientGroupListIterator = groupList.values().iterator(); recipientGroupListIterator.hasNext();) {
							RecipientGroup recipientGroup = recipientGroupListIterator.next();
							LogManager.logger.getLog().info("Building Contingent Clearing Notification for group: " + recipientGroup.groupName);
							ContingentClearingNotification contingentClearingNotification = new ContingentClearingNotification(agentId);
							contingentClearingNotification.clearing = clearing;
							contingentClearingNotification.build(recipientGroup, deviceGroupList.get(recipientGroup.groupId));
							queueManager.saveNotification(contingentClearingNotification);
							queueManager.queueAdd(contingentClearingNotification);	
						}
					}
					// Mark clearing as send (even if we didn't find devices that need contingent clearing notfications)
					ContingentClearingNotification contingentClearingNotification = new ContingentClearingNotification(agentId);
					// Properties required to mark the correct clearing
					contingentClearingNotification.clearing = clearing;
					if (deviceGroupList.size() > 0) {
						// Mark the clearing as send with notifications built
						contingentClearingNotification.setSend(null, "1");
					} else {
						// Mark the clearing as handled without any notification built
						contingentClearingNotification.setSend(null, "0");
					}
				}
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}	
	
	/**
	 * Sends a warnings about low contingents
	 */
	@Override
	public void buildContingentWarnings() {
		try {
			// Register reports for all existing devices
			Map<String, RecipientGroup> groupList = new HashMap<String, RecipientGroup>();
			Map<String, DeviceList> deviceGroupList = new HashMap<String, DeviceList>();
			// Run on all managed devices
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
			try {
				for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
					try {
						device.getReadLock();
						if (device.isPrinter() && device.isDoContingentWarning()) {							
							// Check for a valid contract
							Contract deviceContract = device.getContract();
							// Only a low contingent not yet notified counts. contingentLow is set
							// by the contingent checks above.
							if (deviceContract != null) {
								// Is the contingent low?
								if (deviceContract.contingentLow && !deviceContract.contingentLowNotified) {
									// Run to create groups involved
									for (Iterator<RecipientGroup> warningGroupIterator = device.getContingentWarningRecipientGroups().iterator(); warningGroupIterator.hasNext();) {
										RecipientGroup warningGroup = warningGroupIterator.next();
										if (warningGroup.getRecipientsContingentWarnings().size() > 0) {											
											if (!groupList.containsKey(warningGroup.groupId)) {
												groupList.put(warningGroup.groupId, warningGroup);
												deviceGroupList.put(warningGroup.groupId, new DeviceList());
											}
											deviceGroupList.get(warningGroup.groupId).add(device);
										}
									}
								}
							}
						}
					} catch (Exception ex) {
						AgentErrorHandler.handleException(ex);
					} finally {
						device.releaseReadLock();
					}
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			}
			// After run over all devices
			if (deviceGroupList.size() > 0) {
				LogManager.logger.getLog().info("Running Contingent Warnings");
				for (Iterator<RecipientGroup> recipientGroupListIterator = groupList.values().iterator(); recipientGroupListIterator.hasNext();) {
					RecipientGroup recipientGroup = recipientGroupListIterator.next();
					LogManager.logger.getLog().info("Building Contingent Warnings for group: " + recipientGroup.groupName);
					ContingentWarning contingentWarning = new ContingentWarning(agentId);
					contingentWarning.build(recipientGroup, deviceGroupList.get(recipientGroup.groupId));
					queueManager.saveNotification(contingentWarning);
					queueManager.queueAdd(contingentWarning);	
				}
				for (Iterator<RecipientGroup> recipientGroupListIterator = groupList.values().iterator(); recipientGroupListIterator.hasNext();) {
					RecipientGroup recipientGroup = recipientGroupListIterator.next();
					// Each group's devices are marked once all warnings are queued.
					new ContingentWarning(agentId).setSend(deviceGroupList.get(recipientGroup.groupId), null);					
				}
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}
	
	/**
	 * Build a new ticket/ticket notification for an alert of a device and registers it as send with alert
	 * @param networkDevice device
	 * @param deviceAlert alert
	 * @throws Exception e
	 */
	public void buildAlertTicket(NetworkDevice networkDevice, DeviceAlert deviceAlert) throws Exception {
		// Create ticket
		AlertTicket alertTicket = new AlertTicket(deviceAlert);
		// The ticket id is taken from the store before the recipient groups are checked. An id is
		// therefore drawn even when no group is found and the method throws.
		alertTicket.ticketSender = AgentManager.getInstance().getConfigHandler(agentId).getSmtpConfig().getSenderAddress();
		alertTicket.updateTimestamp();
		alertTicket.ticketDate = new Timestamp(new Date().getTime()); 
		alertTicket.updateTicketId(AgentManager.getInstance().getStoreHandler(agentId).getStore().getIdManager().getTicketId());
		// Create notification
		AlertNotification alertNotification = new AlertNotification(agentId);
		// Get the recipient group
		RecipientGroupList recipientGroupList = networkDevice.getServiceGroups();
		// If we don't have a group we use the default
		if (recipientGroupList == null) {
			// A device without service groups (null) falls back to the groups of id "-1". An empty
			// list is not replaced.
			recipientGroupList = AgentManager.getInstance().getContactHandler(agentId).getServiceGroups(String.valueOf(-1), false);
		}
		// Run to create/find groups involved
		if (recipientGroupList.size() > 0) {
			// Get the group
			RecipientGroup recipientGroup = recipientGroupList.get(0);	
			// Create list of devices for that groups
			DeviceList deviceList = new DeviceList();
			// Only the first group of the list gets the ticket notification.
			deviceList.add(networkDevice);
			// Assign the ticket id to alert and notification
			deviceAlert.ticketId = alertTicket.ticketId;
			alertNotification.ticketId = alertTicket.ticketId;
			// Do the build of attachments etc. 
			alertNotification.build(recipientGroup, deviceList);
			// Store report variables into the ticket
			alertTicket.ticketFile = FileUtils.getFileName(alertNotification.bodyFile);
			// The ticket keeps only the file name of the notification body.
			alertTicket.updateTimestamp();
			deviceAlert.updateTimestamp();
			// Store the alert
			AgentManager.getInstance().getStoreHandler(agentId).persistAlert(networkDevice, deviceAlert);
			// Store ticket into the store
			AgentManager.getInstance().getStoreHandler(agentId).persistTicket(alertTicket, true);
			
			// when synchronization is enabled, send the ticket and files to the server now
			if (AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().isSyncOnTicket()) {
				// Sent together with all alerts of the device.
				AgentSyncHandler.sendTicket(agentId, alertTicket, networkDevice.printDevice.alerts);
			}
		} else {
			throw new Exception("No ServiceGroup available for Device: " + networkDevice.ipAddress + ". Unable to generate Ticket.");
		}
	}
	
	/**
	 * Builds the alert notifications
	 */
	@Override
	public void buildAlertNotifications() {
		try {
			// Register reports for all existing devices
			Map<String, NetworkDevice> devices = new HashMap<String, NetworkDevice>();
			Map<String, RecipientGroupList> deviceGroupList = new HashMap<String, RecipientGroupList>();
			// Run on all managed devices
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
			try {
				for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
					try {
						device.getReadLock();
						// Tickets are built first for uncleared alerts without one, then the alert
						// notifications are collected.
						if (device.isPrinter() && device.isDoTicketNotification()) {								
							// Run on all active alerts
							for (Iterator<DeviceAlert> alertIterator = device.printDevice.alerts.iterator(); alertIterator.hasNext();) {
								DeviceAlert deviceAlert = alertIterator.next();
								// Check if the alert is not cleared and doesn't have a ticket yet
								if (!deviceAlert.alertCleared && (!deviceAlert.checkTicketCreated())) {
									// Release read lock while building the ticket
									device.releaseReadLock();
									// The device read lock is dropped while the ticket is built
									// and stored, and taken again in the finally below. The
									// release at the end of the device loop therefore always
									// matches a held lock. The managed devices' read lock stays
									// held throughout.
									try {
										// Build ticket
										buildAlertTicket(device, deviceAlert);
									} finally {
										// Re-acquire the read lock
										device.getReadLock();
									}
								}
								if (!deviceAlert.alertCleared && ((!deviceAlert.checkAlertSend()))) {
									// 0 and 1 mean service groups, 2 manager groups, 3 supply
									// groups, and 4 service and manager groups. Any other value
									// adds no group.
									switch (deviceAlert.getHandlingEntry().ticketRecipient) {
										// Service groups
										case 0:										
										case 1:
											// Run to create/find groups involved
											for (Iterator<RecipientGroup> iterator = device.getServiceGroups().iterator(); iterator.hasNext();) {
												RecipientGroup recipientGroup = iterator.next();
												if (recipientGroup.getRecipientsTicket().size() > 0) {											
													if (!devices.containsKey(device.deviceId)) {
														devices.put(device.deviceId, device);
														deviceGroupList.put(device.deviceId, new RecipientGroupList());
													}
													deviceGroupList.get(device.deviceId).add(recipientGroup);
												}
											}
											break;
										// Manager groups
										case 2:
											// Run to create/find groups involved
											for (Iterator<RecipientGroup> iterator = device.getManagerGroups().iterator(); iterator.hasNext();) {
												RecipientGroup recipientGroup = iterator.next();
												if (recipientGroup.getRecipientsTicket().size() > 0) {											
													if (!devices.containsKey(device.deviceId)) {
														devices.put(device.deviceId, device);
														deviceGroupList.put(device.deviceId, new RecipientGroupList());
													}										
													deviceGroupList.get(device.deviceId).add(recipientGroup);
												}
											}
											break;
										// Supply groups
										case 3:
											// Run to create/find groups involved
											for (Iterator<RecipientGroup> iterator = device.getSupplyGroups().iterator(); iterator.hasNext();) {
												RecipientGroup recipientGroup = iterator.next();
												if (recipientGroup.getRecipientsTicket().size() > 0) {											
													if (!devices.containsKey(device.deviceId)) {
														devices.put(device.deviceId, device);
														deviceGroupList.put(device.deviceId, new RecipientGroupList());
													}
													deviceGroupList.get(device.deviceId).add(recipientGroup);
												}
											}
											break;
										// Service and manager groups
										case 4:
											// Run to create/find groups involved
											for (Iterator<RecipientGroup> iterator = device.getServiceGroups().iterator(); iterator.hasNext();) {
												RecipientGroup recipientGroup = iterator.next();
												if (recipientGroup.getRecipientsTicket().size() > 0) {											
													if (!devices.containsKey(device.deviceId)) {
														devices.put(device.deviceId, device);
														deviceGroupList.put(device.deviceId, new RecipientGroupList());
													}										
													deviceGroupList.get(device.deviceId).add(recipientGroup);
												}
											}											
											// Run to create/find groups involved
											for (Iterator<RecipientGroup> iterator = device.getManagerGroups().iterator(); iterator.hasNext();) {
												RecipientGroup recipientGroup = iterator.next();
												if (recipientGroup.getRecipientsTicket().size() > 0) {											
													if (!devices.containsKey(device.deviceId)) {
														devices.put(device.deviceId, device);
														deviceGroupList.put(device.deviceId, new RecipientGroupList());
													}										
													deviceGroupList.get(device.deviceId).add(recipientGroup);
												}
											}
											break;
									}
								}
							}
						}
					} catch (Exception e) {
						AgentErrorHandler.handleException(e);
					} finally {
						device.releaseReadLock();
					}
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			}
			// After run over all devices
			if (devices.size() > 0) {
				LogManager.logger.getLog().info("Running Alert Notifications");
				for (NetworkDevice device : devices.values()) {
					List<NetworkDevice> listDevices = new ArrayList<NetworkDevice>();
					listDevices.add(device);
					for (Iterator<RecipientGroup> recipientGroupListIterator = deviceGroupList.get(device.deviceId).iterator(); recipientGroupListIterator.hasNext();) {
						RecipientGroup recipientGroup = recipientGroupListIterator.next();
						LogManager.logger.getLog().info("Building Alert Notification for device: " + device.deviceId + " Group: " + recipientGroup.groupName);
						AlertNotification alertNotification = new AlertNotification(agentId);
						alertNotification.build(recipientGroup, listDevices);
						queueManager.saveNotification(alertNotification);
						queueManager.queueAdd(alertNotification);					
					}
				}
				
				List<NetworkDevice> listDevices = new ArrayList<NetworkDevice>();
				for (NetworkDevice networkDevice : devices.values()) {
					listDevices.add(networkDevice);
				}
				
				// All collected devices are marked once, after every notification is queued.
				new AlertNotification(agentId).setSend(listDevices, null);
				
			}
		} catch (Exception ex) {
			AgentErrorHandler.handleException(ex);
		}
	}	
	
	/**
	 * Builds the tray level notifications
	 * @param throwOnError throw an exception if an error occurs
	 * @return boolean value if at least one notification was build and queued
	 */
	@Override
	public boolean buildTrayLevelNotifications(boolean throwOnError) {
		// Flag that indicates if notifications have been produced
		boolean newNotifications = false;
		try {	
			// Run on all managed devices
			Map<String, RecipientGroup> groupList = new HashMap<String, RecipientGroup>();
			Map<String, DeviceList> deviceGroupList = new HashMap<String, DeviceList>();
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
			try {
				for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
					try {
						device.getReadLock();
						// Run on printer devices with flag for tray level notifications enabled
						if (device.isPrinter() && device.isDoTrayLevelNotification()) {
							// Don't filter to have the loop running for all trays
							boolean lowTray = false;
							boolean emptyTray = false;							
							for (Iterator<InputTray> inputTrayIterator = device.printDevice.inputTrays.iterator(); inputTrayIterator.hasNext();) {
								InputTray inputTray = inputTrayIterator.next();
								// Check for trays that need a low or empty level notification
								lowTray |= inputTray.needsLowLevelNotify();
								emptyTray |= inputTray.needsEmptyLevelNotify();
							}
							// Did we find at least one tray? If yes add device to dictionary
							if (lowTray || emptyTray) {
								// Recipients come from the group configured for tray level
								// notifications, not from the device's own groups.
								for (Iterator<RecipientGroup> iterator = AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups(AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTrayLevelNotificationRecipientGroupId()).iterator(); iterator.hasNext();) {									
									RecipientGroup recipientGroup = iterator.next();
									if (recipientGroup.getRecipientsTrayLevelNotifications().size() > 0) {
										if (!groupList.containsKey(recipientGroup.groupId)) {
											groupList.put(recipientGroup.groupId, recipientGroup);
											deviceGroupList.put(recipientGroup.groupId, new DeviceList());
										}	
										deviceGroupList.get(recipientGroup.groupId).add(device);
									}	
								}
							}
						}
					} catch (Exception e) {
						// With throwOnError, the first failing device ends the call before
						// anything is queued.
						AgentErrorHandler.handleException(e, device);
						if (throwOnError) {
							throw e;
						}
					} finally {
						device.releaseReadLock();
					}
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			}
			// After loop over all devices
			if (deviceGroupList.size() > 0) {
				// Register new notification
				newNotifications = true;
				// Initialize list for notifications
				List<TrayLevelNotification> notifications = new ArrayList<TrayLevelNotification>();
				LogManager.logger.getLog().info("Running Tray Level Notifications");
				// After we added all devices to the tray level notification we can run through the list and create the notifications
				try {
					for (Iterator<RecipientGroup> groupListIterator = groupList.values().iterator(); groupListIterator.hasNext();) {
						RecipientGroup recipientGroup = groupListIterator.next();
						notifications.clear();
						try {
							LogManager.logger.getLog().info("Building Tray Level Notification for group: " + recipientGroup.groupName);
							// One notification per device in the group
							for (Iterator<NetworkDevice> deviceIterator = deviceGroupList.get(recipientGroup.groupId).iterator(); deviceIterator.hasNext();) {
								NetworkDevice device = deviceIterator.next();
								TrayLevelNotification trayLevelNotification = new TrayLevelNotification(agentId);
								// Build a list with one device
								List<NetworkDevice> listDevices = new ArrayList<NetworkDevice>();
								listDevices.add(device);									
								// Build the message
								trayLevelNotification.build(recipientGroup, listDevices);
								// Save notifications
								notifications.add(trayLevelNotification);
							}
						} catch (Exception ex) {
							AgentErrorHandler.handleException(ex);
							if (throwOnError) {
								throw ex;
							}
						}
						// After building all notifications
						if (notifications.size() == deviceGroupList.get(recipientGroup.groupId).size()) {
							// Queued and marked only if every device of the group got its
							// notification. Each group is handled on its own.
							for (Iterator<TrayLevelNotification> notificationsIterator = notifications.iterator(); notificationsIterator.hasNext();) {
								TrayLevelNotification notification = notificationsIterator.next();
								queueManager.saveNotification(notification);
								queueManager.queueAdd(notification);
							}							
							// Marked with an empty id, since tray levels belong to no order run.
							new TrayLevelNotification(agentId).setSend(deviceGroupList.get(recipientGroup.groupId), "");
						}
					}
				} catch (Exception ex) {
					AgentErrorHandler.handleException(ex);
					if (throwOnError) {
						throw ex;
					}
				}
			}			
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
		return newNotifications;
	}


	/**
	 * Builds a manual ticket/ticket notification for console display of a device and queues it for the service groups
	 * @param manualTicket ticket
	 * @throws Exception e
	 */
	@Override
	public void sendManualTicket(ManualTicket manualTicket) throws Exception {
		try {
			// Get the device via device id
			NetworkDevice networkDevice = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(manualTicket.deviceId);
			boolean send = false;
			// Set the sender, display text and dates of the ticket
			manualTicket.ticketSender = manualTicket.ticketEmail;
			manualTicket.ticketDisplayText = networkDevice.printDevice.console.displayText();
			manualTicket.updateTimestamp();
			manualTicket.ticketDate = new Timestamp(new Date().getTime());
			RecipientGroup firstGroup = null;
			// Stored once before any notification is built, and again with the file name once one
			// is built.
			AgentManager.getInstance().getStoreHandler(agentId).persistTicket(manualTicket, false);
			for (Iterator<RecipientGroup> iterator = networkDevice.getServiceGroups().iterator(); iterator.hasNext();) {
				RecipientGroup recipientGroup = iterator.next();
				if (firstGroup == null) {
					firstGroup = recipientGroup;
				}
				try {
					if (recipientGroup.getRecipientsTicket().size() > 0) {
						// Create notification
						Ticket ticketNotification = new Ticket(agentId);
						ticketNotification.buildManualTicket(recipientGroup, manualTicket);
						queueManager.saveNotification(ticketNotification);
						queueManager.queueAdd(ticketNotification);
						// Store the ticket file of the first built notification
						if (!send) {
							// The ticket keeps the file of the first notification built; later
							// groups do not replace it.
							manualTicket.ticketFile = FileUtils.getFileName(ticketNotification.bodyFile);
							manualTicket.updateTimestamp();
							AgentManager.getInstance().getStoreHandler(agentId).persistTicket(manualTicket, true);
						}
						send = true;
					}
				} catch (Exception ex) {
					AgentErrorHandler.handleException(ex, networkDevice);
					// One failing group ends the whole send. Notifications already queued for
					// earlier groups stay queued.
					throw new LoggedException(ex);
				}
			}
			// Sending to nobody is allowed only when synchronization is enabled.
			if (!send && !AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().isSyncEnabled()) {
				throw new Exception(ThreadLocalizer.getRestLocalizer().noRecipients);
			}
			// Without recipients build the ticket file only, for synchronization
			if (!send) {
				// Without recipients, the ticket file is still built from the first service group,
				// for synchronization.
				Ticket ticketNotification = new Ticket(agentId);
				ticketNotification.buildManualTicket(firstGroup, manualTicket);
				manualTicket.ticketFile = FileUtils.getFileName(ticketNotification.bodyFile);
				manualTicket.updateTimestamp();
				AgentManager.getInstance().getStoreHandler(agentId).persistTicket(manualTicket, true);
			}
			// when synchronization is enabled, send the ticket to the server now
			if (AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().isSyncOnTicket()) {
				AgentSyncHandler.sendTicket(agentId, manualTicket, networkDevice.printDevice.alerts);
			}
		} catch (Exception ex) {
			AgentErrorHandler.handleException(ex);
			throw new LoggedException(ex);
		}
	}

	/**
	 * Generates the mib walk notification and queues it for sending by email
	 * @param attachment1 file to attach
	 * @param recipients recipients of the mail
	 * @param subject subject of the mail
	 * @throws Exception e
	 */
	@Override
	public void sendMibWalk(String attachment1, String recipients, String subject) throws Exception {
		try {
			// Create notification
			MibWalkNotification mibWalkNotification = new MibWalkNotification(agentId);
			// Not tied to a recipient group: the group id is "0" and the recipients are given
			// directly.
			mibWalkNotification.recipientGroupId = String.valueOf(0);
			mibWalkNotification.subject = subject;
			mibWalkNotification.recipients = recipients;
			mibWalkNotification.updateTimestamp();
			mibWalkNotification.attachment1 = attachment1;
			mibWalkNotification.attachment1Name = FileUtils.getFileName(attachment1);
			queueManager.saveNotification(mibWalkNotification);
			queueManager.queueAdd(mibWalkNotification);
		} catch (Exception ex) {
			AgentErrorHandler.handleException(ex);
			throw new LoggedException(ex);
		}
	}

	// ======================= Getter and Setters ================================================
	
	/**
	 * Getter for counter clearings (synchronized for external usage)
	 * @return clearings
	 */
	@Override
	public synchronized ClearingList getClearings() {
		// The list itself is returned, not a copy; the monitor covers only this read of the field.
		return clearings;
	}

	/**
	 * Getter for system contingent counter (synchronized for external usage)
	 * @return system contingent counter
	 */
	@Override
	public synchronized PrintCounter getSystemContingentCounter() {
		return systemContingentCounter;
	}

	/**
	 * Getter for group contingent counters (synchronized for external usage)
	 * @return list of group counters
	 */
	@Override
	public synchronized Map<String, PrintCounter> getGroupContingentCounters() {
		return groupContingentCounters;
	}

	@Override
	public FieldRenderer loadRendererTemplate(String name, String variant, RenderType type) throws XMLStreamException, Exception {		
		return loadRendererTemplate(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath(), name, variant, type);
	}
	
	/**
	 * Loads the renderer tpl and template files into the object.
	 * @param templatePath path of the templates
	 * @param name name of the renderer template
	 * @param variant variant of the renderer template 
	 * @param type type of the renderer
	 * @return renderer, or null for other types
	 * @throws Exception 
	 * @throws XMLStreamException 
	 */
	public static FieldRenderer loadRendererTemplate(String templatePath, String name, String variant, RenderType type) throws XMLStreamException, Exception {
		FieldReader result = null;
		// Types other than csv and excel give null.
		if (type == RenderType.csv) {
            // Load rptCSVFileTemplate
            result = loadCSVFileTemplate(templatePath, name, variant);
		} else if (type == RenderType.excel) {
            // Load rptXLSFileTemplate
            result = loadXLSFileTemplate(templatePath, name, variant);
		}
		return result;
	}
	
	/**
	 * Loads the tpl file for a CSVFile with given name and variant from server location
	 * 
	 * @param templatePath path of the templates
	 * @param name name of the template
	 * @param variant variant of the template
	 * @return result CSVFile
	 * @throws XMLStreamException e
	 * @throws Exception e 
	 */
	public static CSVFile loadCSVFileTemplate(String templatePath, String name, String variant) throws XMLStreamException, Exception {		
		CSVFile result = null;
		
		// The variant file "<name>_<variant>.xml" comes first. Otherwise the default "<name>.xml"
		// is loaded without checking that it exists.
		if (new File(templatePath + "/csvFiles/" + name + "_" + variant + ".xml").isFile()) {
            // Standard type template are written under the template folder
			result = CSVFile.loadDefinition(templatePath + "/csvFiles/" + name + "_" + variant + ".xml");
		} else {                
            // Fallback to default template
			result = CSVFile.loadDefinition(templatePath + "/csvFiles/" + name + ".xml");
		}
		if (result != null) {
			NotificationHandler.validateRenderTpl(result);
		}
		return result;
	}
	
	/**
	 * Loads the tpl file for a XLSFile with given name and variant from server location
	 * @param templatePath path of the templates
	 * @param name name of the template
	 * @param variant variant of the template
	 * @return XLSFile template
	 * @throws XMLStreamException e
	 * @throws IOException e
	 */
	public static XLSFile loadXLSFileTemplate(String templatePath, String name, String variant) throws XMLStreamException, IOException {
		XLSFile result = null;
		// Lookup order, e.g. for name "counters" and variant "v2": xlsFiles/counters_v2.xml,
		// xlsFiles/counters.xml, csvFiles/counters_v2.xml, csvFiles/counters.xml. The result is
		// null if none exists.
		if (new File(templatePath + "/xlsFiles/" + name + "_" + variant + ".xml").isFile()) {
            // standard type template are written under the template folder
			result = XLSFile.loadDefinition(templatePath + "/xlsFiles/" + name + "_" + variant + ".xml");
		} else if (new File(templatePath + "/xlsFiles/" + name + ".xml").isFile()) {
            // Fallback to default template
			result = XLSFile.loadDefinition(templatePath + "/xlsFiles/" + name + ".xml");
		} else if (new File(templatePath + "/csvFiles/" + name + "_" + variant + ".xml").isFile()) {
			// when we have a csv export for the variant
			result = XLSFile.loadDefinition(templatePath + "/csvFiles/" + name + "_" + variant + ".xml");
		} else if (new File(templatePath + "/csvFiles/" + name + ".xml").isFile()) {
			// when there is a default csv export
			result = XLSFile.loadDefinition(templatePath + "/csvFiles/" + name + ".xml");
		}
		if (result != null) {
			NotificationHandler.validateRenderTpl(result);
			// The body is looked up only under xlsFiles, variant first, even when the definition
			// came from csvFiles. Without either file, no body is loaded.
			if (new File(templatePath + "/xlsFiles/" + name + "_" + variant + ".xlsx").isFile()) {
				result.loadTemplateBody(templatePath + "/xlsFiles/" + name + "_" + variant + ".xlsx");
			} else if (new File(templatePath + "/xlsFiles/" + name + ".xlsx").isFile()) {
				result.loadTemplateBody(templatePath + "/xlsFiles/" + name + ".xlsx");
			} 
		}
		return result;
	}
	
	 /**
     * validate the renderer template, set the correct fields type list and store it into the template path for the next import
     * @param rptTpl tpl
     * @throws XMLStreamException 
     * @throws IOException 
     */
    public static void validateRenderTpl(FieldRenderer rptTpl) throws XMLStreamException, IOException {
    	// Any version other than "1.0", including none, gets its id fields retyped to String. The
    	// template is then written back to its own path, so the next load finds "1.0" and skips
    	// this step.
    	boolean save = false;
        // check if the template is saved with the current tpl version
        String version = rptTpl.getTplVersion();
        if (StringUtils.isNullOrEmpty(version)) {
            save = true;
        }
        else if (!version.equals("1.0")) {
            save = true;
        }
        // if the version of this template is wrong, renew here all types if needed
        if (save) {
            // Don't forget to save and update the version
            rptTpl.setTplVersion("1.0");
            // Raw cast of the field list to RenderField.
            for (Iterator<RenderField> iterator = ((List<RenderField>) (List) rptTpl.getFieldList()).iterator(); iterator.hasNext();) {
            	RenderField renderField = iterator.next();
                // Change types from integer to string required
                if (renderField.getSourceField().equalsIgnoreCase("deviceId")) {
                	renderField.setType(FieldTypes.String);
                }
                if (renderField.getSourceField().equalsIgnoreCase("groupId")) {
                	renderField.setType(FieldTypes.String);
                }
                if (renderField.getSourceField().equalsIgnoreCase("partId")) {
                	renderField.setType(FieldTypes.String);
                }                   
                if (renderField.getSourceField().equalsIgnoreCase("tonerId")) {
                	renderField.setType(FieldTypes.String);
                }
                if (renderField.getSourceField().equalsIgnoreCase("contactId")) {
                	renderField.setType(FieldTypes.String);
                }
            }
            // Written over the template file it was loaded from.
            rptTpl.saveDefinition(rptTpl.getTplPath());
        }
    }
	 
}
