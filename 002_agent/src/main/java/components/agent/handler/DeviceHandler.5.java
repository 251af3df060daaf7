package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.base.locking.ReadWriteLockObject;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.enums.FillingTypes;
import components.common.objects.StringValue;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerChangeRequest;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.device.list.SupplyPartList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.snmp.DeviceUnitTest;
import components.core.widget.WidgetBroker;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public class DeviceHandler implements IDeviceHandler {
	private ReadWriteLockObject filterMapLock = new ReadWriteLockObject();
	private Map<String, ArrayList<String>> filterMap;
	private ReadWriteLockObject supplyFilterMapLock = new ReadWriteLockObject();
	private Map<String, ArrayList<String>> supplyFilterMap;
	protected String agentId;
	private int lastClickFaktor = 60;				// last clicks to order new toner: set 60%
	private int partClickFaktor = 60;
	private int maxDiffClickFaktor = 25;
	private boolean useMaxDiffFaktor = false;
	private boolean useMonoCounters = false;
	private boolean useColorCounters = true;
	
	private TonerOrder buildTonerOrder(NetworkDevice device, Toner toner, boolean manualOrder, boolean packOrder, DeviceDefinition definition, Logger logger) 
			throws Exception {
		
		Logger orderLogger = LogHandler.getHandler(LogManager.logger).logSnmp;
		if (logger != null) orderLogger = logger;
		
		
		if (StringUtils.isNullOrEmpty0(device.deviceId)) return null;		// Device not managed -> nothing to do
		if ((device.inactive) && (!manualOrder)) return null; 				// Device inactive -> nothing to do
		
		PrintCounter maxCounter = device.printDevice.counters.getMaxCounter();
		if ((maxCounter.counterId == 0) && (device.printDevice.lastCounter != null)) {
			maxCounter = device.printDevice.lastCounter;
		}
		TonerLevel maxLevel = toner.tonerLevels.getMaxLevel();
		
		TonerChange maxUnChangedChange = toner.tonerChanges.getMaxUnChanged();
		TonerChange maxChangedChange = toner.tonerChanges.getMaxChanged();
		
		// Check order plausibility
		if (definition == null) definition = new DeviceDefinition();
       	if ((maxUnChangedChange != null) && (maxCounter != null) && (AgentManager.getInstance().getConfigHandler(this.agentId).getSnmpConfig().isCheckOrderPlausi()) 
				&& (!manualOrder) && (!packOrder) && (!toner.isSerialCheckAvailable()) && (!definition.isNoOrderPlausi())) {
			// Order plausibility check required
			if ((maxCounter.lifeCount != -99999L) && (maxCounter.lifeCount > 0)) {
				
				// Check state of suppliespart per Device to avoid unplausible order state
				boolean partCalcUsed = false;
				ClickCalculation partCalculation = null;
				ClickCalculation orderCalculation = null;
				
				int startLevel = 100;
				int endLevel = 0;
				long neededClicks = AgentManager.getInstance().getConfigHandler(this.agentId).getSnmpConfig().getLevelMinus3MinPages();	// Fallback
				if (toner.tonerFillingType == FillingTypes.getsFilled.getValue()) {
					// Filled units count upwards: double the fallback and swap start and end level
					neededClicks *=2;
					startLevel = 0;
					endLevel = 100;
				}

				SupplyPart suppliesPart = toner.getPart();

				if (suppliesPart != null) {
					if (suppliesPart.supplyPagesReach > 0) {
						// Supply Part Pages/level available, calculate Clicks -> base (without used part of clicks)
						long diffClicks = 0L;
						if (maxChangedChange == null) {
							diffClicks = maxUnChangedChange.insertLifecount % suppliesPart.supplyPagesReach;
						}
						partCalculation = new ClickCalculation(suppliesPart.supplyPagesReach - diffClicks, startLevel, endLevel, maxUnChangedChange.insertLevel, maxLevel.tonerPercentLevel, toner.tonerFillingType, partClickFaktor);
						neededClicks = partCalculation.calculate();
						partCalcUsed = true;
					} else if (suppliesPart.supplyPagesReach != -1) {
						// Supply Part Pages/level not available, try to calculate Clicks -> base (without used part of clicks)
						TonerUnitTypes tut = TonerUnitTypes.get(toner.tonerUnitType);
						if ((maxLevel.tonerMaxLevel > 100) && ((tut == TonerUnitTypes.sheets) || (tut == TonerUnitTypes.impressions)) && (!RuntimeUtils.getInstance().enableSNMPDataInjecting)){
							// Level counted in sheets or impressions: use the maximum level as page reach
							long diffClicks = 0L;
							if (maxChangedChange == null) {
								diffClicks = maxUnChangedChange.insertLifecount % maxLevel.tonerMaxLevel;
							}
							partCalculation = new ClickCalculation(maxLevel.tonerMaxLevel - diffClicks, startLevel, endLevel, maxUnChangedChange.insertLevel, maxLevel.tonerPercentLevel, toner.tonerFillingType, partClickFaktor);
							neededClicks = partCalculation.calculate();
							partCalcUsed = true;
						}
					}
					if (partCalcUsed == false) {
						// If no base calculation is available perform calculation of base from neededClicks
						long diffClicks = 0L;
						if (maxChangedChange == null) {
							diffClicks = maxUnChangedChange.insertLifecount % neededClicks;
						}
						partCalculation = new ClickCalculation(neededClicks - diffClicks, startLevel, endLevel, maxUnChangedChange.insertLevel, maxLevel.tonerPercentLevel, toner.tonerFillingType, partClickFaktor);
						neededClicks = partCalculation.calculate();
					}

				}
				
				
				long lastClicks = 0L;
				boolean monoCounterCalc = false;
				boolean colorCounterCalc = false;
				if (maxChangedChange != null) {
					if (toner.isMono() && (maxCounter.totalMono != -99999L) && (maxChangedChange.changeMonoCount != -99999L) 
							&& (maxChangedChange.insertMonoCount != -99999L) && (maxChangedChange.changeMonoCount > 0) && (useMonoCounters)){
						// Calculate lastClick by Mono-Counters, if toner is 'mono' relevant
						orderCalculation = new ClickCalculation(maxChangedChange.changeMonoCount - maxChangedChange.insertMonoCount, maxChangedChange.insertLevel, maxChangedChange.changeLevel, maxUnChangedChange.insertLevel, maxLevel.tonerPercentLevel, toner.tonerFillingType, lastClickFaktor, toner.tonerThreshold);
						lastClicks = orderCalculation.calculate();
						monoCounterCalc = true;
					} else if (toner.isColor() && (maxCounter.totalColor != -99999L) && (maxChangedChange.changeColorCount != -99999L) 
							&& (maxChangedChange.insertColorCount != -99999L) && (maxChangedChange.changeColorCount > 0) && (useColorCounters)){
						// Calculate lastClick by Color-Counters, if toner is 'colored' relevant
						orderCalculation = new ClickCalculation(maxChangedChange.changeColorCount - maxChangedChange.insertColorCount, maxChangedChange.insertLevel, maxChangedChange.changeLevel, maxUnChangedChange.insertLevel, maxLevel.tonerPercentLevel, toner.tonerFillingType, lastClickFaktor, toner.tonerThreshold);
						lastClicks = orderCalculation.calculate();
						colorCounterCalc = true;
					} else {
						// No Mono/color relevant toner, calculate lastClick by lifeCounters
						if (maxChangedChange.insertLifecount == -99999L) maxChangedChange.insertLifecount = 0L;
						if ((maxChangedChange.changeLifecount != -99999L) && (maxChangedChange.insertLifecount != -99999L) && (maxChangedChange.changeLifecount > 0)) {
							orderCalculation = new ClickCalculation(maxChangedChange.changeLifecount - maxChangedChange.insertLifecount, maxChangedChange.insertLevel, maxChangedChange.changeLevel, maxUnChangedChange.insertLevel, maxLevel.tonerPercentLevel, toner.tonerFillingType, lastClickFaktor, toner.tonerThreshold);
							lastClicks = orderCalculation.calculate();
						}
					}
				}
				
				long orderClicks = 0L;
				if (maxChangedChange != null) {
					if (monoCounterCalc) {
						orderClicks = maxCounter.totalMono - maxChangedChange.changeMonoCount;
					} else if (colorCounterCalc) {
						orderClicks = maxCounter.totalColor - maxChangedChange.changeColorCount;
					} else {
						if (maxChangedChange.changeLifecount == -99999L) maxChangedChange.changeLifecount = 0L;
						orderClicks = maxCounter.lifeCount - maxChangedChange.changeLifecount;
					}
				} else {
					if (monoCounterCalc) {
						orderClicks = maxCounter.totalMono - maxUnChangedChange.insertMonoCount;
					} else if (colorCounterCalc) {
						orderClicks = maxCounter.totalColor - maxUnChangedChange.insertColorCount;
					} else {
						if (maxUnChangedChange.insertLifecount == -99999L) maxUnChangedChange.insertLifecount = 0L;
						orderClicks = maxCounter.lifeCount - maxUnChangedChange.insertLifecount;
					}
				}
				
				try {
					// Generate ClickCalculation log info
					orderLogger.info("Order Clickcalculation for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription + "-> current clicks: " + orderClicks 
							+ ", needed part clicks: " + neededClicks + ", or needed last clicks:" + lastClicks + ", Level drop steps: " + toner.tonerThreshold);
					if (orderCalculation != null) {
						orderLogger.info("Order Clickcalculation result: " + orderCalculation.toString());
					}
					if (partCalculation != null) { 
						if ((partCalcUsed == false) && (lastClicks > 0)) {
							orderLogger.info("Order Partcalculation result (not used): " + partCalculation.toString());
						} else {
							orderLogger.info("Order Partcalculation result: " + partCalculation.toString());
						}
					}

				} catch (Exception e1) {
				}
				
				// Calculate actual needed last clicks and order clicks needed
				if ((partCalcUsed == false) && (lastClicks > 0)) {
					neededClicks = lastClicks;						// Use last Clicks from in use counter (single or mono/color) if no Part Pages/level available
				}
				if (lastClicks == 0) lastClicks = neededClicks;		// If no last clicks available, use neededClicks from above
				
				if (useMaxDiffFaktor) {
					if (lastClicks < (long) (neededClicks / 100.0f * (100 - maxDiffClickFaktor))) {
						lastClicks = neededClicks;
					}
				}
				
				if ((orderClicks < neededClicks) && (orderClicks < lastClicks) && (toner.tonerThreshold < getMinStepsDown(device, maxLevel))) {
					// Not enough clicks for an order
					boolean newEntry = false;
					if (device != null) {
						if (packOrder) {
							orderLogger.warning("!!! Supply Packorder suppressed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription 
									+ ". Current Clicks: " + orderClicks + " Needed Clicks: " + neededClicks + "/" + lastClicks);
						} else {
							orderLogger.warning("!!! Supply Order suppressed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription 
								 + ". Current Clicks: " + orderClicks + " Needed Clicks: " + neededClicks + "/" + lastClicks);
						}
						device.trackingWarningFlags |= TrackingWarningFlags.TonerOrderSupressed.getValue();
						device.updateTimestamp();
					}
					
					if (!toner.isOrderSupressed) newEntry = true;
					toner.isOrderSupressed = true;
					toner.isChangeSupressed = false;
					toner.isOrderCanceled = false;
					toner.updateTimestamp();
					maxLevel.orderSuppressed = true;
					maxLevel.changeSuppressed = false;
					maxLevel.updateTimestamp();
					// Update tonerlevel at store
					AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerLevel(device, toner, maxLevel);
					if (newEntry) {
						try {
							// Report the suppressed order as event
							AgentManager.getInstance().getEventHandler(this.agentId).addOrderSuppressed(device, toner, maxLevel, maxCounter, neededClicks, lastClicks, orderClicks, packOrder);
						} catch (Exception e) {
							AgentErrorHandler.handleException(e, device);
						}
					}
					return null;	// Order suppressed, no new order
				}
			}
		}
			
		// Put out the order
		TonerOrder tonerOrder = new TonerOrder();
		
		// Assign a toner level id if not yet assigned
		if ((maxLevel != null) && (maxLevel.tonerLevelId == 0)) {
			maxLevel.tonerLevelId = AgentManager.getInstance().getStoreHandler(this.agentId).getStore().getIdManager().getTonerLevelId();
		}
		
		// get last Levels and counters in the order ...
		if (!tonerOrder.prepareTonerOrder(device, toner, maxLevel, maxCounter)) {
			return null;	// No values available for the order
		}
		
		// Recognize unit testing
		if ((RuntimeUtils.getInstance().enableSNMPDataInjecting) && (DeviceUnitTest.orderRunDate != null)) {
			tonerOrder.tonerOrderDate = DeviceUnitTest.orderRunDate;
		}
		
		tonerOrder.manualOrder = manualOrder;
		tonerOrder.packOrder = packOrder;
		toner.tonerOrders.addTonerOrder(tonerOrder);
		AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerOrder(device, tonerOrder);
		
		toner.isTonerOrdered = true;
		toner.isPackOrder = packOrder;
		toner.isOrderSupressed = false;
		toner.isOrderCanceled = false;
		toner.isChangeSupressed = false;
		toner.isTonerChanged = false;
		toner.updateTimestamp();
		
		TonerChange changeOrderChange = toner.tonerChanges.getMaxUnChanged();
		if (changeOrderChange != null) {
			changeOrderChange.tonerOrderId = tonerOrder.tonerOrderId;		// link last change with tonerOrder befor put to store
			changeOrderChange.updateTimestamp();
			AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerChange(device, changeOrderChange);
		}
		
		if (maxLevel != null) {
			if ((maxLevel.orderSuppressed) || (maxLevel.changeInitiated)) {
				// create a new toner level entry for orderInitiated
				TonerLevel newLevel = new TonerLevel(this.agentId);
				maxLevel.copyTo(newLevel);
				newLevel.levelLifecount = maxCounter.lifeCount;
				newLevel.levelMonocount = maxCounter.totalMono;
				newLevel.levelColorcount = maxCounter.totalColor;
				newLevel.updateCheckDate();
				newLevel.updateLevelDate();
				newLevel.tonerLevelId = 0;
				newLevel.orderSuppressed = false;
				newLevel.changeSuppressed = false;
				newLevel.changeInitiated = false;
				toner.tonerLevels.clear();
				toner.tonerLevels.add(newLevel);
				toner.lastLevel = maxLevel;
				maxLevel = newLevel;
			}
			maxLevel.orderInitiated = true;						// Mark level for Change order initiated
			maxLevel.manual = manualOrder;
			maxLevel.updateTimestamp();
			AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerLevel(device, toner, maxLevel);
		}

		if (device != null) {
			if (!packOrder) {
				orderLogger.info("Supply ordered for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " 
						+ toner.tonerDescription + " with OrderId: " + tonerOrder.tonerOrderId);
			} else {
				orderLogger.info("Supply ordered as pack order for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " 
						+ toner.tonerDescription + " with OrderId: " + tonerOrder.tonerOrderId);
			}
			device.trackingWarningFlags &= ~TrackingWarningFlags.TonerChangeSupressed.getValue();
			device.trackingWarningFlags &= ~TrackingWarningFlags.TonerOrderSupressed.getValue();	
			device.updateTimestamp();
		}
		
		// Update supply widget status
		WidgetBroker.setSupplyWidgetStatus1(this.agentId, device, toner);

		return tonerOrder;
		
	}

	@Override
	public void buildTonerChangeRequest(NetworkDevice device, Toner toner) throws Exception {
		
		if (StringUtils.isNullOrEmpty0(device.deviceId)) return;					// Device not managed -> nothing to do

		PrintCounter maxCounter = device.printDevice.counters.getMaxCounter();
		TonerLevel maxLevel = toner.tonerLevels.getMaxLevel();

		TonerChangeRequest changeRequest = new TonerChangeRequest(device, toner, maxLevel, maxCounter);
		toner.tonerChangeRequests.addTonerChangeRequest(changeRequest);
		AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerChangeRequest(device, changeRequest);

		toner.isTonerChangeRequested = true;						// from now: stop sending change request
		toner.forceChangeRequest = false;
		toner.updateTimestamp();
		AgentManager.getInstance().getStoreHandler(this.agentId).persistToner(device, toner);

	}

	public ArrayList<StringValue> getManufacturers() throws Exception {
		try {
			if (filterMap == null) {
				buildFilterMap();
			}
			filterMapLock.getReadLock();
			ArrayList<StringValue> retFilter = new ArrayList<StringValue>();
			retFilter.add(new StringValue("",ThreadLocalizer.getRestLocalizer().allManufacturers));
			Iterator<String> iterator = filterMap.keySet().iterator();
			while (iterator.hasNext()) {
				retFilter.add(new StringValue(iterator.next()));
			}
			return retFilter;
		} finally {
			filterMapLock.releaseReadLock();
		}
	}
	
	@Override
	public ArrayList<StringValue> getManufacturers(UserLogin user) throws Exception {
		ArrayList<StringValue> retFilter = new ArrayList<StringValue>();
		retFilter.add(new StringValue("",ThreadLocalizer.getRestLocalizer().allManufacturers));
		Iterator<String> iterator = getDeviceFilterMap(user).keySet().iterator();
		while (iterator.hasNext()) {
			retFilter.add(new StringValue(iterator.next()));
		}
		return retFilter;
	}

	public ArrayList<StringValue> getModels(String manufaturer) throws Exception {
		try {
			if (filterMap == null) {
				buildFilterMap();
			}
			filterMapLock.getReadLock();
			if (manufaturer == null) manufaturer = "";
			ArrayList<StringValue> retFilter = new ArrayList<StringValue>();
			retFilter.add(new StringValue("",ThreadLocalizer.getRestLocalizer().allModels));
			Iterator<String> iterator = filterMap.get(manufaturer).iterator();
			while (iterator.hasNext()) {
				retFilter.add(new StringValue(iterator.next()));
			}
			return retFilter;
		} finally {
			filterMapLock.releaseReadLock();
		}
	}
	
	@Override
	public ArrayList<StringValue> getModels(String manufaturer, UserLogin user) throws Exception {
		if (manufaturer == null) manufaturer = "";
		ArrayList<StringValue> retFilter = new ArrayList<StringValue>();
		retFilter.add(new StringValue("",ThreadLocalizer.getRestLocalizer().allModels));
		Iterator<String> iterator = getDeviceFilterMap(user).get(manufaturer).iterator();
		while (iterator.hasNext()) {
			retFilter.add(new StringValue(iterator.next()));
		}
		return retFilter;
	}

	@Override
	public ArrayList<StringValue> getSupplyManufacturers() throws Exception {
		try {
			if (supplyFilterMap == null) {
				buildSupplyFilterMap();
			}
			supplyFilterMapLock.getReadLock();
			ArrayList<StringValue> retFilter = new ArrayList<StringValue>();
			retFilter.add(new StringValue("",ThreadLocalizer.getRestLocalizer().allManufacturers));
			Iterator<String> iterator = supplyFilterMap.keySet().iterator();
			while (iterator.hasNext()) {
				retFilter.add(new StringValue(iterator.next()));
			}
			return retFilter;
		} finally {
			supplyFilterMapLock.releaseReadLock();
		}
	}

	@Override
	public ArrayList<StringValue> getSupplyModels(String manufaturer)	throws Exception {
		try {
			if (supplyFilterMap == null) {
				buildSupplyFilterMap();
			}
			supplyFilterMapLock.getReadLock();
			if (manufaturer == null) manufaturer = "";
			ArrayList<StringValue> retFilter = new ArrayList<StringValue>();
			retFilter.add(new StringValue("",ThreadLocalizer.getRestLocalizer().allModels));
			Iterator<String> iterator = supplyFilterMap.get(manufaturer).iterator();
			while (iterator.hasNext()) {
				retFilter.add(new StringValue(iterator.next()));
			}
			return retFilter;
		} finally {
			supplyFilterMapLock.releaseReadLock();
		}
	}
	
	@Override
	public void buildFilterMap() throws Exception {
		try {
			filterMapLock.getWriteLock();
			Map<String,ArrayList<String>> _filterMap = new HashMap<String,ArrayList<String>>();
			_filterMap.put("",new ArrayList<String>());
			Iterator<NetworkDevice> iterator = this.getPrintDevices().iterator();
			while (iterator.hasNext()) {
				NetworkDevice netDev = iterator.next();
				if (!StringUtils.isNullOrEmpty(netDev.manufacturer)) {
					String manufaturer = new String(netDev.manufacturer.toUpperCase());
					if (!_filterMap.containsKey(manufaturer)) {
						DeviceList deviceList = getManagedDevices().getByManufacturer(netDev.manufacturer);
						ArrayList<String> models = new ArrayList<String>();
						Iterator<NetworkDevice> modelIterator = deviceList.iterator();
						while (modelIterator.hasNext()) {
							NetworkDevice dev = modelIterator.next();
							if (!models.contains(dev.model.toUpperCase())) models.add(dev.model.toUpperCase());
						}
						Collections.sort(models, new Comparator<String>() {
							@Override
							public int compare(String myPair1, String myPair2) {
								return myPair1.compareToIgnoreCase(myPair2);
							}
						});
						_filterMap.put(manufaturer, models);
						_filterMap.get("").addAll(models);
					}
				}
			}
			Collections.sort(_filterMap.get(""), new Comparator<String>() {
				@Override
				public int compare(String myPair1, String myPair2) {
					return myPair1.compareToIgnoreCase(myPair2);
				}
			});
			this.filterMap = new TreeMap<String,ArrayList<String>>(_filterMap);
		} finally {
			filterMapLock.releaseWriteLock();
		}
	}
	
	public Map<String,ArrayList<String>> getDeviceFilterMap(UserLogin user) throws Exception {
		Map<String,ArrayList<String>> _filterMap = new HashMap<String,ArrayList<String>>();
		_filterMap.put("",new ArrayList<String>());
		Iterator<NetworkDevice> iterator = this.getPrintDevices().getByUser(user).iterator();
		while (iterator.hasNext()) {
			NetworkDevice netDev = iterator.next();
			if (!StringUtils.isNullOrEmpty(netDev.manufacturer)) {
				String modelsManufaturer = new String(netDev.manufacturer.toUpperCase());
				if (!_filterMap.containsKey(modelsManufaturer)) {
					DeviceList deviceList = getManagedDevices().getByManufacturer(netDev.manufacturer);
					ArrayList<String> models = new ArrayList<String>();
					Iterator<NetworkDevice> modelIterator = deviceList.iterator();
					while (modelIterator.hasNext()) {
						NetworkDevice dev = modelIterator.next();
						if (!models.contains(dev.model.toUpperCase())) models.add(dev.model.toUpperCase());
					}
					Collections.sort(models, new Comparator<String>() {
						@Override
						public int compare(String myPair1, String myPair2) {
							return myPair1.compareToIgnoreCase(myPair2);
						}
					});
					_filterMap.put(modelsManufaturer, models);
					_filterMap.get("").addAll(models);
				}
			}
		}
		Collections.sort(_filterMap.get(""), new Comparator<String>() {
			@Override
			public int compare(String myPair1, String myPair2) {
				return myPair1.compareToIgnoreCase(myPair2);
			}
		});
		return _filterMap;
	}

	@Override
	public void buildSupplyFilterMap() throws Exception {
		try	{
			supplyFilterMapLock.getWriteLock();
			Map<String,ArrayList<String>> _supplyFilterMap = new HashMap<String,ArrayList<String>>();
			_supplyFilterMap.put("",new ArrayList<String>());
			SupplyPart[] supplyParts = getSupplyParts().toArray(new SupplyPart[getSupplyParts().size()]);
			for (SupplyPart supplyPart : supplyParts) {
				if (!StringUtils.isNullOrEmpty(supplyPart.manufacturer)) {
					String manufaturer = new String(supplyPart.manufacturer.toUpperCase());
					if (!_supplyFilterMap.containsKey(manufaturer)) {
						SupplyPartList supplyParts2 = getSupplyParts().getByManufacturer(supplyPart.manufacturer);
						ArrayList<String> models = new ArrayList<String>();
						Iterator<SupplyPart> iterator = supplyParts2.iterator();
						while (iterator.hasNext()) {
							SupplyPart part = iterator.next();
							if (!models.contains(part.model.toUpperCase())) models.add(part.model.toUpperCase());
						}
						Collections.sort(models, new Comparator<String>() {
							@Override
							public int compare(String myPair1, String myPair2) {
								return myPair1.compareToIgnoreCase(myPair2);
							}
						});
						_supplyFilterMap.put(manufaturer, models);
						_supplyFilterMap.get("").addAll(models);
					}
				}
			}
			Collections.sort(_supplyFilterMap.get(""), new Comparator<String>() {
				@Override
				public int compare(String myPair1, String myPair2) {
					return myPair1.compareToIgnoreCase(myPair2);
				}
			});
			this.supplyFilterMap = new TreeMap<String,ArrayList<String>>(_supplyFilterMap);
		} finally {
			supplyFilterMapLock.releaseWriteLock();
		}
	}
	
}
