/*
 * Keeps one agent's in-memory device model (managed, unmanaged and scan-found device lists, device
 * groups, supply parts, counter names and the system contract) and writes every change through to
 * the agent's store handler. initData loads these collections in a fixed order; most getters also
 * load a missing collection on first use and refresh lastAccess. Fetched SNMP or local-agent data
 * goes through persistFetchedDeviceData, which stores the readings and then runs the supply
 * checks. Those checks use the inner ClickCalculation to decide whether a toner change or toner
 * order is plausible, and suppress it when too few pages were printed. The class also imports and
 * exports device and supply lists, assigns devices to groups, and swaps a device onto new
 * hardware.
 */
package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.LoggedException;
import components.base.locking.ReadWriteLockObject;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.base.xml.XMLReaderFilter;
import components.core.changedItems.DeviceChangesTracker;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.device.Contract;
import components.core.device.DeviceGroup;
import components.core.device.DeviceUpdateOptions;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.device.enums.DeviceTypes;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.localagent.LocalAgentCore;
import components.core.localagent.LocalAgentDeviceUpdater;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.snmp.SnmpCore;
import components.core.snmp.SnmpDeviceUpdater;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;
import components.base.error.ErrorHandler;
import components.base.utils.RuntimeUtils;
import components.common.events.FleetEventTypes;
import components.common.tplRenderer.XMLFile;
import components.core.contacts.Customer;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TrackingWarningFlags;
import components.core.locale.ThreadLocalizer;
import components.core.netscan.ScanGroupHandling;
import components.core.netscan.ScanModes;
import components.core.netscan.ScanSettings;
import java.util.Calendar;
import java.util.logging.Logger;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.snmp.SnmpException;
import components.snmp.SnmpRequest;
import java.util.List;
import components.common.enums.FillingTypes;
import components.core.device.SupplyPart;
import components.core.device.enums.TonerUnitTypes;
import components.core.snmp.DeviceUnitTest;
import components.common.backend.login.UserLogin;
import components.common.objects.StringValue;
import components.core.device.TonerChangeRequest;
import components.core.widget.WidgetBroker;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import components.agent.store.AgentStore;
import components.agent.thinagent.ThinAgentCore;
import components.base.utils.PathUtils;
import components.common.contacts.Contact;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.store.DbEngineTypes;
import components.common.templates.FieldReader;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.XLSFile;
import components.core.interfaces.CommandEnum;
import components.core.netscan.ScanResult;
import java.net.InetAddress;
import components.core.device.PrintDevice;
import components.core.device.enums.DeviceContractTypes;
import components.base.utils.BeanUtils;
import components.common.contacts.ContactTypes;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.device.DeviceSwapProperty;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance serves exactly one agent, given by agentId. Most collections start as null and are
 * filled by initData or by the first getter call. The getters hand out the shared DeviceList and
 * GroupList objects themselves, so callers are expected to use each list's own read/write lock
 * around iteration and changes.
 */
public class DeviceHandler implements IDeviceHandler {

	/**
	 * Guards filterMap. buildFilterMap takes the write side, and the manufacturer and model
	 * lookups take the read side.
	 */
	private ReadWriteLockObject filterMapLock = new ReadWriteLockObject();
	/**
	 * Guards supplyFilterMap in the same way that filterMapLock guards filterMap.
	 */
	private ReadWriteLockObject supplyFilterMapLock = new ReadWriteLockObject();
	
	/**
	 * Serializes the bulk supply-part operations (import, needed-part import and unused-part
	 * cleanup) so that two of them never rewrite the supply part list at the same time.
	 */
	private ReadWriteLockObject supplyUpdateLock = new ReadWriteLockObject();


	/**
	 * Key for every AgentManager lookup in this class. Store, config, license, event and contact
	 * handlers are all fetched per call with this id.
	 */
	protected String agentId;
	/**
	 * Stamped with the current time by updateLastAccess, which every lazy getter calls.
	 */
	protected Date lastAccess;
	/**
	 * Set to true only after initData has finished loading every collection without an exception.
	 */
	protected boolean dataLoaded = false;
	
	/**
	 * Copied from the managed device list each time loadManagedDevices runs. It can also be
	 * changed through its synchronized setter.
	 */
	private boolean colorLevelCounterEnabled = false;
	/**
	 * Like colorLevelCounterEnabled, refreshed from the managed device list on every load.
	 */
	private boolean extendedCounterEnabled = false;

	/**
	 * Private so that instances come only from getNewInstance, which sets agentId and the
	 * counter-name list before anyone else can use the handler.
	 */
	private DeviceHandler() {}

	/**
	 * Parses a device XML file. If the plain stream fails with XMLStreamException, the file is
	 * opened a second time through XMLReaderFilter and parsed again. Any other exception, or a
	 * failure on the second attempt, goes to the caller.
	 */
	public NetworkDevice loadDeviceFile(String fileName) throws XMLStreamException, IOException, JAXBException{
		InputStream in = null;
		try
		{
			in =  new FileInputStream(fileName);
			return (NetworkDevice)XMLMapper.fromXMLStream(in, NetworkDevice.class);
			
		}catch (XMLStreamException e)
		{
			in =  new XMLReaderFilter(new FileInputStream(fileName));
			return (NetworkDevice)XMLMapper.fromXMLStream(in, NetworkDevice.class);
		}
		finally{
			// Runs for success and failure alike; in is null only if the first FileInputStream
			// could not be opened.
			if (in != null){
				in.close();
				in = null;
			}	
		}
	}

	@Override
	public void saveDeviceFile(NetworkDevice device, String fileName) throws XMLStreamException, IOException, JAXBException{
		String tempFileName = fileName;
		OutputStream out = null;
		
		try
		{
			out =  new FileOutputStream(tempFileName);
			XMLMapper.toXMLStreamBuffered(device, out, true);
			out.flush();
			
		}
		finally
		{
			if (out != null)
			{
				out.close();
				out = null;
			}
				
		}
	}
	
	public void updateLastAccess(){
		// Stores a Timestamp of the current time. Every lazy getter calls this, so lastAccess
		// records the most recent read of handler data.
		lastAccess = new Timestamp(new Date().getTime());
	}

	/**
	 * Factory for a handler bound to agentId. The counter-name list is created here, so
	 * getTCounterNames never returns null, even before initData runs.
	 */
	public static IDeviceHandler getNewInstance(String agentId) throws Exception {
		DeviceHandler handler;

		handler = new DeviceHandler();
		handler.agentId = agentId;

		handler.tCounterNames = new TCounterList(agentId);

		return handler;
	}

	@Override
	public void initData() throws Exception {

		LogManager.logger.getLog().info("Loading device data for agent: " + agentId + " ...");
		
		Thread.sleep(1);

		//Contract
		try
		{
			// The contract comes first. loadSystemContract creates and stores a default contract
			// when none exists, so later steps can rely on one being present.
			this.loadSystemContract();
		}
		catch (Exception e)
		{
			LogManager.logger.getLog().severe("Unable get System Contract from Database.");
			throw new LoggedException(e);
		}
		
		//SupplyPartList
		try
		{
			// Supply parts load before the devices. Device loading may reassign parts, which needs
			// the part list to be present.
			this.loadSupplyParts();
		}
		catch (Exception e)
		{
			LogManager.logger.getLog().severe("Unable get SupplyParts from Database.");
			throw new LoggedException(e);
		}

		//DeviceGroups
		try
		{
			this.loadDeviceGroups();
		}
		catch (Exception e)
		{
			LogManager.logger.getLog().severe("Unable get DeviceGroups from Database.");
			throw new LoggedException(e);
		}

		//TCounterNames
		try
		{
			this.loadTCounterNames();
		}
		catch (Exception e)
		{
			LogManager.logger.getLog().severe("Unable get TCounterNames from Database.");
			throw new LoggedException(e);
		}

		//ManagedDevices
		try
		{
			// loadManagedDevices also applies license data and refreshes the two counter flags, so
			// a failure here leaves those flags at their previous values.
			this.loadManagedDevices();
		}
		catch (Exception e)
		{
			LogManager.logger.getLog().severe("Unable get ManagedDevices from Database.");
			throw new LoggedException(e);
		}
		
		//UnmanagedDevices
		try
		{
			this.loadUnmanagedDevices();
		}
		catch (Exception e)
		{
			LogManager.logger.getLog().severe("Unable get unmanaged Devices from Database. ");
			throw new LoggedException(e);
		}
		
		// Tracked device changes are loaded only on the server site. A failure here is logged but
		// not rethrown, so initialization still completes.
		try {
			if(AgentManager.getInstance().isServerSite())
				AgentManager.getInstance().getStoreHandler(agentId).getStore().loadDeviceChangedItems();
		} catch (Exception e) {		
			LogManager.logger.getLog().severe("Unable get tracked DeviceChanges from Database. ");
		}
		

		// Set only after every required collection has loaded, so dataLoaded=true means the full
		// data set is in memory.
		dataLoaded = true;
		this.updateLastAccess();
		LogManager.logger.getLog().info("--> Finished loading Device data for agent: " + agentId + "!");
	}
	
	
	@Override
	public DeviceGroup createGroupFromLocation(Location location, String groupId, String groupName, String ipRangeList) throws Exception{
		if(StringUtils.isNullOrEmpty(groupName))
			groupName = location.buildGroupName();	
		
		DeviceGroup deviceGroup = null;
		
		// groupId wins over groupName. With both empty and a location that builds an empty name,
		// no lookup happens and a new group is created.
		if(!StringUtils.isNullOrEmpty(groupId))
			deviceGroup = getDeviceGroups().getById(groupId);
		else if(!StringUtils.isNullOrEmpty(groupName))
			deviceGroup = getDeviceGroups().getByNameCI(groupName);
		
		// A new group takes the location's contactId and is added to the in-memory list. An
		// existing group only gets the new name; its contact and ranges stay unless ipRangeList
		// replaces them below.
		if(deviceGroup == null){
			deviceGroup = new DeviceGroup(this.agentId);
			deviceGroup.agentId = this.agentId;
			deviceGroup.groupName = groupName;
			deviceGroup.contactId = location.contactId;
			deviceGroups.add(deviceGroup);
		}else
			deviceGroup.groupName = groupName; //update only groupName
		
		// Persisted before the ranges are built, because each IpRange takes deviceGroup.groupId as
		// its owner.
		AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(deviceGroup);
		
		// A non-empty ipRangeList replaces all existing ranges. The list is split on commas, and
		// getByRange skips repeats within the new list. For example "r1,r2,r1" yields two ranges.
		// persistGroupRanges runs only if at least one range was added.
		if(!StringUtils.isNullOrEmpty(ipRangeList)){
			deviceGroup.ipRanges.clear();
			String[] rangeTokens = ipRangeList.split(",");
			boolean rangesAdded = false;
			for(String ipRange : rangeTokens){
				IpRange ipRangeObj = new IpRange(ipRange);
				ipRangeObj.groupId = deviceGroup.groupId; //Owner: Group
				if(deviceGroup.ipRanges.getByRange(ipRangeObj) == null){
					deviceGroup.ipRanges.add(ipRangeObj);
					rangesAdded = true;
				}
			}
			if(rangesAdded)
				AgentManager.getInstance().getStoreHandler(agentId).getStore().persistGroupRanges(deviceGroup);
		}
		
		return deviceGroup;
	}
	
	@Override
	public DeviceGroup createGroupFromLocation(Location location, String groupId, String groupName) throws Exception{
		if(StringUtils.isNullOrEmpty(groupName))
			groupName = location.buildGroupName();	
		
		DeviceGroup deviceGroup = null;
		
		if(!StringUtils.isNullOrEmpty(groupId))
			deviceGroup = getDeviceGroups().getById(groupId);
		else if(!StringUtils.isNullOrEmpty(groupName))
			deviceGroup = getDeviceGroups().getByNameCI(groupName);
		
		if(deviceGroup == null){
			deviceGroup = new DeviceGroup(this.agentId);
			deviceGroup.agentId = this.agentId;
			deviceGroup.groupName = groupName;
			deviceGroup.contactId = location.contactId;
		}
		return deviceGroup;
	}
	
	@Override
	public void createGroupsFromLocations(LocationList locations) throws Exception{
		
		deviceGroups.getWriteLock();
		try{
			DeviceGroup tmpDevGroup;
			
			for(Location location: locations){
				tmpDevGroup = createGroupFromLocation(location, null, null);
				if(tmpDevGroup != null && StringUtils.isNullOrEmpty0(tmpDevGroup.groupId)){
					deviceGroups.add(tmpDevGroup);
					AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(tmpDevGroup);
				}
			}
			deviceGroups.sortByName();
		}
		finally{
			deviceGroups.releaseWriteLock();
		}
	}
	
	@Override
	public void deleteGroup(DeviceGroup deviceGroup, String agentId) throws Exception{
		//Remove devicegroup from assinged devices
		for(NetworkDevice device: getGroupDevices(deviceGroup.groupId)){
			// The group's devices are re-homed first, so that no stored device still points at the
			// deleted group.
			device.groupId = "0";
			device.updateTimestamp();
			AgentManager.getInstance().getStoreHandler(this.agentId).persistDevice(device);
		}
		AgentManager.getInstance().getStoreHandler(this.agentId).deleteDeviceGroup(deviceGroup, agentId);
		getDeviceGroups().removeById(deviceGroup.groupId);
	}

	@Override
	public DeviceList getPrintDevices() throws Exception{
		DeviceList printerList = new DeviceList();
		printerList.addAll(getManagedDevices());
		printerList.addAll(getUnmanagedDevices());
		return printerList;
	}

	/**
	 * Collects the devices of one group from both lists into a new DeviceList, managed devices
	 * first.
	 */
	public DeviceList getGroupDevices(String groupId) throws Exception{
		DeviceList printerList = new DeviceList();
		printerList.addAll(getManagedDevices().getByGroupId(groupId));
		printerList.addAll(getUnmanagedDevices().getByGroupId(groupId));
		return printerList;
	}
	
	@Override
	public DeviceList getManagedDevices() throws Exception{
		return getManagedDevices(true);
	}
	
	@Override
	public DeviceList getManagedDevices(boolean loadOnDemand) throws Exception{
		// Uses the non-short-circuit &, so loadOnDemand is evaluated even when managedDevices is
		// already set. Loading still happens only when both operands are true.
		if(managedDevices == null & loadOnDemand)
			loadManagedDevices();
		updateLastAccess();

		return managedDevices;
	}
	
	@Override
	public DeviceList getUnmanagedDevices() throws Exception{
		// Loads unmanaged devices on first use; unlike the managed list, there is no way to skip
		// loading.
		if(unmanagedDevices == null)
			loadUnmanagedDevices();
		updateLastAccess();

		return unmanagedDevices;
	}

	@Override
	public synchronized DeviceList getFoundPrintDevices() {
		if(foundPrintDevices == null)
			loadScanResult(null);
		updateLastAccess();

		return foundPrintDevices;
	}
	public synchronized void setFoundPrintDevices(DeviceList foundPrintDevices) {
		this.foundPrintDevices = foundPrintDevices;
	}

	@Override
	public synchronized DeviceList getFoundOtherDevices() {
		if(foundOtherDevices == null)
			loadScanResult(null);
		updateLastAccess();

		return foundOtherDevices;
	}
	public synchronized void setFoundOtherDevices(DeviceList foundOtherDevices) {
		this.foundOtherDevices = foundOtherDevices;
	}

	@Override
	public synchronized DeviceList getMissingPrintDevices() {
		if(missingPrintDevices == null)
			loadScanResult(null);
		updateLastAccess();

		return missingPrintDevices;
	}
	public synchronized void setMissingPrintDevices(DeviceList missingPrintDevices) {
		this.missingPrintDevices = missingPrintDevices;
	}

	@Override
	public synchronized GroupList getDeviceGroups() throws Exception{
		if(deviceGroups == null)
			loadDeviceGroups();
		updateLastAccess();

		return deviceGroups;
	}
	
	@Override
	public synchronized GroupList getDeviceGroups(String manufacturer, boolean includeUnassigend) throws Exception{
		if(deviceGroups == null)
			loadDeviceGroups();
		updateLastAccess();

		GroupList manufDeviceGroups = new GroupList();
				
		for(DeviceGroup devGroup : deviceGroups)
			if(!StringUtils.isNullOrEmpty(devGroup.assignManufacturer) && !StringUtils.isNullOrEmpty(manufacturer))
			{
				if(devGroup.isManufacturerMatch(manufacturer))
					manufDeviceGroups.add(devGroup);
			}
			else if(StringUtils.isNullOrEmpty(manufacturer) && StringUtils.isNullOrEmpty(devGroup.assignManufacturer) && includeUnassigend)
				manufDeviceGroups.add(devGroup);
		

		return manufDeviceGroups;
	}
	
	@Override
	public synchronized GroupList getDeviceGroupsWithCounter() throws Exception{
		if(deviceGroups == null)
			loadDeviceGroups();
		updateLastAccess();
		
		//Update counter
		for(DeviceGroup devGroup: deviceGroups){
			devGroup.noOfDevices = getGroupDevices(devGroup.groupId).size();
			
		}
		
		return deviceGroups;
	}
	

	@Override
	public synchronized SupplyPartList getSupplyParts() throws Exception{
		if(supplyParts == null)
			loadSupplyParts();
		this.updateLastAccess();

		return supplyParts;
	}

	/**
	 * Replaces the managed list with a new one, then fills it from the store under its write lock
	 * and applies license data. The two counter flags are taken from the freshly loaded list
	 * before the lock is released.
	 */
	public void loadManagedDevices() throws Exception{
		managedDevices = new DeviceList();
		try
		{
			managedDevices.getWriteLock();
			AgentManager.getInstance().getStoreHandler(agentId).loadManagedDevices(managedDevices);

			//apply license info to managed devices
			AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(managedDevices);
			
			// These flags are taken from the loaded list, so they change whenever managed devices
			// are reloaded.
			colorLevelCounterEnabled = managedDevices.isFetchColorLevelCountersEnabled();
			extendedCounterEnabled = managedDevices.isFetchExtendedCountersEnabled();
		}
		finally
		{
			managedDevices.releaseWriteLock();
		}
	}

	/**
	 * Replaces the unmanaged list and fills it from the store under its write lock.
	 */
	public void loadUnmanagedDevices() throws Exception{
		unmanagedDevices = new DeviceList();
		try
		{
			unmanagedDevices.getWriteLock();
			AgentManager.getInstance().getStoreHandler(agentId).loadUnmanagedDevices(unmanagedDevices);
		}
		finally
		{
			unmanagedDevices.releaseWriteLock();
		}
	}

	@Override
	public void loadDeviceGroups() throws Exception{
		// Replaces the group list, loads it from the store and sorts it by name under the list's
		// write lock, so readers that wait on the lock see it sorted.
		deviceGroups = new GroupList();
		try
		{
			deviceGroups.getWriteLock();
			AgentManager.getInstance().getStoreHandler(agentId).loadDeviceGroups(deviceGroups);
			deviceGroups.sortByName();
		}
		finally
		{
			deviceGroups.releaseWriteLock();
		}

	}

	/**
	 * Loads counter names into a new list. A failure in updateTCounterNames is handled and does
	 * not stop the load; the list is still sorted and installed.
	 */
	public void loadTCounterNames() throws Exception{
		tCounterNames = new TCounterList(agentId);
		try
		{
			tCounterNames.getWriteLock();
			AgentManager.getInstance().getStoreHandler(agentId).loadTCounterNames(tCounterNames);
			try
			{
				tCounterNames.updateTCounterNames();
			}
			catch (Exception e)
			{
				AgentErrorHandler.handleException(e);
			}

			tCounterNames.sortByName();
		}
		finally
		{
			tCounterNames.releaseWriteLock();
		}
	}

	public void loadSupplyParts() throws Exception{
		supplyParts = new SupplyPartList();
		try
		{
			supplyParts.getWriteLock();
			AgentManager.getInstance().getStoreHandler(agentId).loadSupplyParts(supplyParts);
		}
		finally{
			supplyParts.releaseWriteLock();
		}	
	}

	/**
	 * Reads the system contract stored under the keys "0","0". When none exists, a default with
	 * both contingent thresholds at 5 is created and persisted, so later calls find it in the
	 * store.
	 */
	public synchronized void loadSystemContract() throws Exception{
		contract = AgentManager.getInstance().getStoreHandler(agentId).getContract("0", "0");
		//Create a default system contract if none is stored
		if(contract == null){
			contract = new Contract();
			contract.contingentThresholdMono = 5;
			contract.contingentThresholdColor = 5;
			AgentManager.getInstance().getStoreHandler(agentId).persistContract(contract);
		}
	}

	/**
	 * Holds tracked device changes. It can be replaced through setDeviceChangesTracker.
	 */
	private DeviceChangesTracker deviceChangesTracker = new DeviceChangesTracker();
	private GroupList deviceGroups;
	/**
	 * Null until loaded. clearData sets it back to null, which makes the next getter reload it
	 * from the store.
	 */
	private DeviceList managedDevices;
	private DeviceList unmanagedDevices;
	private DeviceList missingPrintDevices;
	private DeviceList foundPrintDevices;
	private DeviceList foundOtherDevices;

	private TCounterList tCounterNames;
	private SupplyPartList supplyParts;

	/**
	 * Percentage that ClickCalculation.calculate applies to clicks derived from the last completed
	 * change. For example, 6000 calculated clicks become 6000/100*60 = 3600 needed clicks.
	 */
	private int lastClickFaktor = 60;
	/**
	 * Same percentage reduction, applied to clicks derived from the supply part's page reach or
	 * from the configured fallback page count.
	 */
	private int partClickFaktor = 60;
	/**
	 * When useMaxDiffFaktor is true, lastCount is replaced by partCount if it falls below
	 * partCount*(100-25)/100. For example, with partCount 4000 the floor is 3000, so a lastCount
	 * of 2500 becomes 4000.
	 */
	private int maxDiffClickFaktor = 25;
	private boolean useMaxDiffFaktor = false;
	/**
	 * Default number of level-drop steps (toner.tonerThreshold) below which a change or order can
	 * be suppressed. getMinStepsDown may lower it per device.
	 */
	private int minStepsDown = 20;
	/**
	 * When true, toners for which isMono() holds use mono counters for the last-change click math
	 * instead of the life count.
	 */
	private boolean useMonoCounters = false;
	/**
	 * When true, toners for which isColor() holds use color counters for the last-change click
	 * math.
	 */
	private boolean useColorCounters = true;

	/**
	 * Rebuilds the found-printer and found-other lists from a scan file, or from the last saved
	 * scan when scanFile is null or empty. Printers (isPrinter) go to the first list and
	 * everything else to the second. The missing list is then rebuilt by NetworkManager when it
	 * exists. Returns false, after handling the exception, if anything fails.
	 */
	public synchronized boolean loadScanResult(String scanFile){
		try
		{
			if(foundPrintDevices == null)
				foundPrintDevices = new DeviceList();
			else
				foundPrintDevices.clear();

			if(foundOtherDevices == null)
				foundOtherDevices = new DeviceList();
			else
				foundOtherDevices.clear();

			// The scan file is read before the write locks are taken, so a read failure happens
			// without holding either lock.
			DeviceList scanDevices = StringUtils.isNullOrEmpty(scanFile)?
					DeviceList.loadLastDeviceList(this.agentId)
					:DeviceList.loadDeviceList(scanFile, this.agentId);

			foundPrintDevices.getWriteLock();
			foundOtherDevices.getWriteLock();

			for(NetworkDevice scanDev : scanDevices)
			{
				scanDev.setParent(scanDev);
				if(scanDev.isPrinter())
					foundPrintDevices.add(scanDev);
				else
					foundOtherDevices.add(scanDev);
			}

			// Without a NetworkManager instance the missing list keeps its previous value, which
			// may be null.
			if(NetworkManager.getInstance() != null)
				missingPrintDevices = NetworkManager.getInstance().buildMissingPrintDevices();

			return true;
		}
		catch (Exception e)
		{
			AgentErrorHandler.handleException(e);
			return false;
		}
		finally
		{
			foundPrintDevices.releaseWriteLock();
			foundOtherDevices.releaseWriteLock();
		}
	}
	
	/**
	 * Pushes management data (setManagement) to the given devices over SNMP while holding the
	 * global SNMP lock, and waits for all updates to finish. An interruption is handled and
	 * reported as false; other exceptions are rethrown. The lock is freed in every case.
	 */
	public boolean setDeviceData(DeviceList devices, String agentId) throws InterruptedException{
		SnmpDeviceUpdater snmpDeviceUpdater;
		try
		{
			snmpDeviceUpdater = new SnmpDeviceUpdater(SnmpCore.getInstance());
			LockManager.getInstance().getSnmpLock();
			DeviceUpdateOptions updateOptions = new DeviceUpdateOptions();
			updateOptions.setManagement = true;
			snmpDeviceUpdater.updateDevices(devices, updateOptions, agentId, -1);
			snmpDeviceUpdater.waitFinished();
			
		}
		catch (InterruptedException e)
		{
			AgentErrorHandler.handleException(e);
			return false;
		} catch (Exception e) {
			throw e;
		}
		finally
		{
			LockManager.getInstance().freeSnmpLock();
		}
		
		return true;
	}

	@Override
	public boolean fetchDeviceData(DeviceList devices, String agentId) throws Exception
	{
		//Start SNMP
		if(SnmpCore.getInstance() == null)
			SnmpCore.initInstance(true);

		SnmpDeviceUpdater snmpDeviceUpdater = new SnmpDeviceUpdater(SnmpCore.getInstance());
		LocalAgentDeviceUpdater localAgentDeviceUpdater = new LocalAgentDeviceUpdater(LocalAgentCore.getInstance(this.agentId));

		DeviceList snmpDevices = new DeviceList();
		DeviceList localAgentDevices = new DeviceList();

		//Lock SNMP and local agent access
		LockManager.getInstance().getSnmpLock();
		LockManager.getInstance().getLocalAgentLock();
		// The read lock covers only the sorting step. The updaters then work on the two private
		// lists, so the caller's list is not locked during the slow SNMP round-trips.
		devices.getReadLock();
		try
		{
			for(NetworkDevice devFromList : devices){
				//skip devices with external service type 5
				if(devFromList.extServiceTypes == 5)
					continue;
				if(devFromList.deviceType == DeviceTypes.SCLocalAgent.getValue())
					localAgentDevices.add(devFromList);
				else if(devFromList.deviceType != DeviceTypes.SCPushLocalAgent.getValue())
					snmpDevices.add(devFromList);
			}
		}
		finally{
			devices.releaseReadLock();
		}

		// Both updaters are started before either one is waited on, so SNMP and local-agent
		// polling run in parallel.
		try {
			if (snmpDevices.count() > 0)
				snmpDeviceUpdater.updateDevices(snmpDevices, null, agentId, -1);
			if (localAgentDevices.count() > 0)
				localAgentDeviceUpdater.updateDevices(localAgentDevices, null, agentId, -1);

			if (snmpDevices.count() > 0)
				snmpDeviceUpdater.waitFinished();

			if (localAgentDevices.count() > 0)
				localAgentDeviceUpdater.waitFinished();
								
			//Write device status into a file
			if(AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().isWriteDeviceStatus())
				try{ writeDeviceStatus(); } 
				catch (Exception ex) { AgentErrorHandler.logError("Failed to write Devicestatus file.", null); }
			
			return true;
		}
		catch (InterruptedException e)
		{
			AgentErrorHandler.handleException(e);
			return false;
		}
		finally
		{
			//Unlock local agent and SNMP access
			LockManager.getInstance().freeLocalAgentLock();
			LockManager.getInstance().freeSnmpLock();
		}
	}

	@Override
	public boolean fetchDeviceData(NetworkDevice device, String agentId) throws Exception
	{
		DeviceList tempDevices = new DeviceList();
		tempDevices.add(device);
		return fetchDeviceData(tempDevices, agentId);
	}

	@Override
	public void persistFetchedDeviceData(NetworkDevice device) throws SQLException
	{
		persistFetchedDeviceData(device,
				device.updateOptions.tonerLevels,
				device.updateOptions.counters,
				device.updateOptions.inputtrayLevels|
				device.updateOptions.outputtrayLevels,
				device.updateOptions.coverStatus,
				device.updateOptions.alerts,
				device.updateOptions.console,
				device.updateOptions.status);
	}
	
	/**
	 * Persists every device of the list while holding its read lock. Each device goes through the
	 * single-device overload with the same flags.
	 */
	public void persistFetchedDeviceData(DeviceList devices, boolean isTonerLevel, boolean isCounter,
			boolean isMediaPath, boolean isCover, boolean isAlert, boolean isConsole, boolean isStatus)
			throws SQLException, InterruptedException
	{
		devices.getReadLock();
		try
		{
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Persisting fetched devices data");
			for (NetworkDevice device : devices)
			{
				persistFetchedDeviceData(device, isTonerLevel, isCounter, isMediaPath, isCover, isAlert, isConsole, isStatus);
			}
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished persisting fetched device data");
		}
		finally
		{
			devices.releaseReadLock();
		}
	}
	
	@Override
	public void persistFetchedDeviceData(NetworkDevice device, 
			boolean isTonerLevel, 
			boolean isCounter,
			boolean isMediaPath, 
			boolean isCover, 
			boolean isAlert, 
			boolean isConsole, 
			boolean isStatus) throws SQLException
	{
		persistFetchedDeviceData(device, isTonerLevel, isCounter, isMediaPath, isCover, isAlert, isConsole, isStatus, true);
	}

	/**
	 * Maps an upper-case manufacturer to its sorted upper-case model names. The key "" holds the
	 * models of all manufacturers. It is null until buildFilterMap runs.
	 */
	private Map<String, ArrayList<String>> filterMap;
	/**
	 * Same layout as filterMap, built from supply parts by buildSupplyFilterMap.
	 */
	private Map<String, ArrayList<String>> supplyFilterMap;

	/**
	 * System contract; null until loaded. loadSystemContract never leaves it null, because it
	 * creates a default.
	 */
	private Contract contract;

   @Override
   public void persistFetchedDeviceData(
         NetworkDevice targetDevice,
         boolean fetchedToners,
         boolean fetchedCounters,
         boolean fetchedTrays,
         boolean fetchedCovers,
         boolean fetchedAlerts,
         boolean fetchedConsole,
         boolean fetchedExtendedScan,
         boolean checkSupplies)
            throws SQLException {

      if (targetDevice.deleted) {
         return;
      }

      // Pending alerts on the print device force the alert section to be stored even when the
      // fetch did not request alerts.
      if (targetDevice.printDevice != null && targetDevice.printDevice.alerts.size() > 0) {
         fetchedAlerts = true;
      }

      // Runs before the device row is persisted, so a change to eventState made here is saved in
      // the same write.
      checkEvents(targetDevice);

      // The device row and its timestamp are written only if at least one section was fetched. The
      // section writes below check their own flags.
      if (fetchedToners || fetchedCounters || fetchedTrays || fetchedCovers
            || fetchedAlerts || fetchedConsole || fetchedExtendedScan) {
         targetDevice.updateTimestamp();
         try {
            AgentManager.getInstance().getStoreHandler(agentId).persistDevice(targetDevice);
         } catch (Exception e) {
            AgentErrorHandler.logError("Failed to save Device.", targetDevice);
         }
      }

      // The toners are stored before their levels and last levels, in three separate steps that
      // can each fail alone.
      if (fetchedToners) {
         try {
            AgentManager.getInstance().getStoreHandler(agentId).persistToners(targetDevice);
         } catch (Exception e) {
            AgentErrorHandler.logError("Failed to save Toners.", targetDevice);

         }
         try {
            AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevels(targetDevice);
         } catch (Exception e) {
            AgentErrorHandler.logError("Failed to save Tonerlevels.", targetDevice);
         }
         try {
            AgentManager.getInstance().getStoreHandler(agentId).persistLastTonerLevels(targetDevice);
         } catch (Exception e) {
            AgentErrorHandler.logError("Failed to save Last Tonerlevels.", targetDevice);
         }
      }

      if (fetchedCounters) {
         try {
            AgentManager.getInstance().getStoreHandler(agentId).persistCounters(targetDevice);
         } catch (Exception e) {
            AgentErrorHandler.logError("Failed to save Counters.", targetDevice);
         }
         try {
            AgentManager.getInstance().getStoreHandler(agentId).persistLastCounters(targetDevice);
         } catch (Exception e) {
            AgentErrorHandler.logError("Failed to save Last Counter.", targetDevice);
         }
      }

      try {
         if (fetchedTrays) {
            AgentManager.getInstance().getStoreHandler(agentId).persistInputTrays(targetDevice);
         }
      } catch (Exception e) {
         AgentErrorHandler.logError("Failed to save Input Trays.", targetDevice);
      }

      try {
         if (fetchedTrays) {
            AgentManager.getInstance().getStoreHandler(agentId).persistOutputTrays(targetDevice);
         }
      } catch (Exception e) {
         AgentErrorHandler.logError("Failed to save Output Trays.", targetDevice);
      }

      try {
         if (fetchedCovers) {
            AgentManager.getInstance().getStoreHandler(agentId).persistCovers(targetDevice);
         }
      } catch (Exception e) {
         AgentErrorHandler.logError("Failed to save Covers.", targetDevice);
      }

      try {
         if (fetchedAlerts) {
            AgentManager.getInstance().getStoreHandler(agentId).persistAlerts(targetDevice, true);
         }
      } catch (Exception e) {
         AgentErrorHandler.logError("Failed to save Alerts.", targetDevice);
      }

      try {
         if (fetchedConsole) {
            AgentManager.getInstance().getStoreHandler(agentId).persistConsole(targetDevice);
         }
      } catch (Exception e) {
         AgentErrorHandler.logError("Failed to save Console.", targetDevice);
      }

      // The supply checks run after the new levels and counters are stored, so the order and
      // change logic reads and writes on top of the fresh data.
      if (checkSupplies) {
         checkSupplies(targetDevice);
      }

      // Counter contingents are checked only when counters were actually fetched.
      if (fetchedCounters) {
         checkCounters(targetDevice);
      }

      // Records and saves the time of the last device update, flushes the disk and clears the
      // cached store handler. Any failure here goes to ErrorHandler without undoing the stored
      // data.
      try {
         AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().updateLastDevicesUpdate();
         AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().save(
               AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath(), true, true);
         RuntimeUtils.getInstance().flushDisk();
         AgentManager.getInstance().getAgentHandlerHolder(agentId).clearStoreHandler();
      } catch (Exception e) {
         ErrorHandler.handleException(e);
      }
   }

   /**
    * Maintains the device-not-accessible bit of eventState. A reachable device without the
    * DeviceValidate warning has the bit cleared. An unreachable device gets an event and the bit
    * once its last status update is older than the configured number of days. For example, with 3
    * configured days and a last update 5 days ago, eventTime lies 2 days in the past, so the event
    * fires.
    */
   public void checkEvents(NetworkDevice targetDevice) {
      if (targetDevice.isReachable
            && ((targetDevice.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue())
               != TrackingWarningFlags.DeviceValidate.getValue())) {
         targetDevice.eventState &= ~FleetEventTypes.deviceNotAccessible.getFlag();
      } else if (!targetDevice.isReachable) {
         if ((targetDevice.eventState & FleetEventTypes.deviceNotAccessible.getFlag())
               == FleetEventTypes.deviceNotAccessible.getFlag()) {
            // The bit is already set, so the event has already been raised and is not raised again
            // until the device becomes reachable.
            return;
         }
         // Without a last status update time there is nothing to measure against, so no event is
         // raised.
         if (targetDevice.printDevice.lastDeviceStatusUpdate != null) {
            Calendar eventTime = Calendar.getInstance();
            eventTime.setTime(new Date(targetDevice.printDevice.lastDeviceStatusUpdate.getTime()));
            eventTime.add(Calendar.DAY_OF_YEAR,
                  AgentManager.getInstance().getConfigHandler(agentId).getEventConfig().getNotAccessibleDays());
            Calendar nTime = Calendar.getInstance();
            nTime.setTime(new Date());
            if (eventTime.before(nTime) == true) {
               try {
                  AgentManager.getInstance().getEventHandler(agentId).addDeviceNotAccessible(targetDevice,
                        targetDevice.printDevice.lastDeviceStatusUpdate);
                  targetDevice.eventState |= FleetEventTypes.deviceNotAccessible.getFlag();
               } catch (Exception e) {
                  AgentErrorHandler.handleException(e, targetDevice);
               }
            }
         }
      }

   }

   /**
    * Renders the DeviceStatus.xml template into the configured status path. There is one line per
    * managed device, with fields filled first from the device and then from its print device. The
    * managed list's read lock is held while iterating.
    */
   public void writeDeviceStatus() throws Exception {
      XMLFile deviceStatus = (XMLFile)
            XMLFile.loadDefinition(AgentManager.getInstance().
                  getConfigHandler(agentId).getSystemConfig().getTemplatePath() +
                  "/xmlFiles/DeviceStatus.xml",
                  XMLFile.class);
      deviceStatus.openOut(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceStatusPath() + "/DeviceStatus.xml");
      getManagedDevices().getReadLock();
      try {
         for (NetworkDevice device : getManagedDevices()) {
            deviceStatus.fillFieldValues(device, "");
            deviceStatus.fillFieldValues(device.printDevice, "");
            deviceStatus.renderLine();
         }
      } finally {
         getManagedDevices().releaseReadLock();
      }
      deviceStatus.closeOut();
   }

   /**
    * Adds a device as managed and maps the outcome to a code. 1 means managed and licensed; 3
    * means managed (or manufacturer group) without a license; 2 means added unmanaged; 5 means a
    * manufacturer group was created and the device is licensed; 4 means ignored. handleFoundDevice
    * translates these codes further.
    */
   public int addManagedDevice(NetworkDevice device, ScanSettings settings) throws SQLException {
      ScanGroupHandling result = ScanGroupHandling.addManaged;
      // If addDevice throws, result keeps its addManaged default, so the license is still applied
      // and checked for the device.
      try {
         result = addDevice(device, true, settings);
      } catch (Exception e) {
         AgentErrorHandler.handleException(e, device);
      }

      if (result == ScanGroupHandling.addManaged) {
         AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(device);
         if (AgentManager.getInstance().getLicenseHandler(agentId).checkLicense(device)) {
            return 1;
         } else {
            return 3;
         }
      } else if (result == ScanGroupHandling.addUnmanaged) {
         return 2;
      } else if (result == ScanGroupHandling.createManufacturerGroup) {
         AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(device);
         if (AgentManager.getInstance().getLicenseHandler(agentId).checkLicense(device)) {
            return 5;
         } else {
            return 3;
         }
      } else {
         return 4;
      }
   }


   /**
    * Adds the device through the unmanaged path and always returns true. Exceptions from addDevice
    * reach the caller.
    */
   public boolean addUnmanagedDevice(NetworkDevice device, ScanSettings settings) throws Exception {
      addDevice(device, false, settings);

      return true;
   }


   /**
    * Copies the agent's customer number and company name onto one device, without persisting it.
    */
   public void updateDeviceCustomer(NetworkDevice device) throws Exception {
      Customer info = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
      device.customerNo = info.contactNo;
      device.customerName = info.company;
   }

   @Override
   public void updateDevicesCustomer() throws Exception {
      Customer info = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
      for (NetworkDevice device : getManagedDevices()) {
         device.customerNo = info.contactNo;
         device.customerName = info.company;
      }
      for (NetworkDevice device : getUnmanagedDevices()) {
         device.customerNo = info.contactNo;
         device.customerName = info.company;
      }
   }

   /**
    * Central add path. The device is first assigned a group. If no group results,
    * settings.scanGroupHandling decides whether the device becomes unmanaged, is ignored, gets a
    * new manufacturer group or is added as managed. Every outcome except ignore stores the full
    * device and raises an added event after the first scan.
    */
   private ScanGroupHandling addDevice(NetworkDevice device,
                                       boolean managed, ScanSettings settings) throws Exception {

      ScanGroupHandling result = ScanGroupHandling.addUnmanaged;
      if (managed) {
         result = ScanGroupHandling.addManaged;
      }
      // Group assignment comes first because its result, device.getGroup(), decides whether the
      // scan group handling setting applies at all.
      assignDeviceGroup(device, settings, true);

      if (device.getGroup() == null) {
         result = ScanGroupHandling.get(settings.scanGroupHandling);
      }

      switch (result) {
         case addUnmanaged:
            try {
               device.managed = false;
               getUnmanagedDevices().getWriteLock();
               getUnmanagedDevices().add(device);
               Customer info = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
               device.customerNo = info.contactNo;
               device.customerName = info.company;
            } finally {
               getUnmanagedDevices().releaseWriteLock();
            }
            break;
         // Ignored devices join neither list and are never persisted. Only their managed flag is
         // cleared.
         case ignore:
            device.managed = false;
            break;
         // Creates a group named after the upper-cased manufacturer, restricted to that
         // manufacturer, and persists it. Group assignment is then repeated so that the device can
         // join the new group. Without a manufacturer the result becomes addManaged, and in both
         // cases the switch falls through to the managed branch.
         case createManufacturerGroup:
            if (!StringUtils.isNullOrEmpty(device.manufacturer)) {

               DeviceGroup group = new DeviceGroup(agentId);
               group.groupName = device.manufacturer.toUpperCase();
               group.assignManufacturer = device.manufacturer.toUpperCase();
               deviceGroups.add(group);
               AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(group);

               assignDeviceGroup(device, settings, true);
            } else {
               result = ScanGroupHandling.addManaged;
            }
            // falls through: the device is added as managed
         default:
            try {
               device.managed = true;
               getManagedDevices().getWriteLock();
               getManagedDevices().add(device);
               Customer info = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
               device.customerNo = info.contactNo;
               device.customerName = info.company;
            } finally {
               getManagedDevices().releaseWriteLock();
            }
            break;
      }
      // Stamps deviceAdded with the current time and stores the full device for every outcome
      // except ignore.
      if (result != ScanGroupHandling.ignore) {
         device.deviceAdded = new Timestamp(new Date().getTime());
         AgentManager.getInstance().getStoreHandler(agentId).persistDeviceFull(device);

         // Only the client side runs supply and counter checks and new-device notifications.
         // Notifications also need either the network config flag or the scan setting, and never
         // fire during the first scan.
         if (!AgentManager.getInstance().isServerSite()) {
            checkSupplies(device);
            checkCounters(device);

            if ((AgentManager.getInstance().
                  getConfigHandler(agentId).getNetworkConfig().isNotifyNewDevices() == true) ||
                  settings.notifyNewDevices == true) {
               if (settings.firstTime == false) {
                  AgentManager.getInstance().getNotificationHandler(agentId).notifyNewDevice(device);
               }
            }

         }

         try {
            // The first scan (firstTime) raises no added events, so the initial inventory does not
            // flood the event log.
            if (settings.firstTime == false) { // not in first scan
               AgentManager.getInstance().getEventHandler(agentId).addDeviceAdded(device);
            }
         } catch (Exception e) {
            AgentErrorHandler.handleException(e, device);
         }
      }

      return result;
   }

   /**
    * just check the supplies
    *
    * @param device device to check
    */
   public void checkSupplies(NetworkDevice device) {
      try {
         buildInitialTonerChanges(device);
      } catch (Exception e) {
         AgentErrorHandler.handleException(e, device);
      }

      if (!device.managed) {
         return;
      }
      DeviceDefinition curDef = null;
      try {
         curDef = DefinitionCache.getInstance(agentId).getDeviceDefinition(device);
      } catch (Exception e) {
         AgentErrorHandler.handleException(e, device);
      }

      try {
         checkForTonerChange(device, curDef);
      } catch (Exception e) {
         AgentErrorHandler.handleException(e, device);
      }

      try {
         checkForTonerOrder(device, curDef);
      } catch (Exception e) {
         AgentErrorHandler.handleException(e, device);
      }

      try {
         checkForTonerChangeRequest(device);
      } catch (Exception e) {
         AgentErrorHandler.handleException(e, device);
      }
   }

   /**
    * Checks the counter contingent of a managed device.
    *
    * @param device device to check
    */
   public void checkCounters(NetworkDevice device) {
      if (!device.managed) {
         return;
      }

      if (!AgentManager.getInstance().isServerSite()) {

         try {
            AgentManager.getInstance().getNotificationHandler(agentId).checkDeviceContingent(device);
         } catch (Exception e) {
            AgentErrorHandler.handleException(e, device);
         }
      }
   }

   /**
    * @param device             identified device
    * @param settings           scan settings
    * @param assignNewToDefault true if the device was newly found
    * @throws Exception
    */
   @Override
   public void assignDeviceGroup(NetworkDevice device,
                                 ScanSettings settings, boolean assignNewToDefault) throws Exception {
      String deviceGroupId = "0";
      boolean assigned = false;

      // On the server site, all messages go to the main log. On the client side they go to the
      // scan's own log when one is given, otherwise to the scan log.
      Logger log = null;
      if (!AgentManager.getInstance().isServerSite()) {
         if (settings.log != null) {
            log = settings.log;
         } else {
            log = LogHandler.getHandler(LogManager.logger).logScan;
         }
      } else {
         log = LogManager.logger.getLog();
      }

      // An empty new-devices group is normalized to "0", which the branches below treat as "no
      // specific group".
      if (StringUtils.isNullOrEmpty(settings.newDevicesGroup)) {
         settings.newDevicesGroup = "0";
      }

      // A newly found device (assignNewToDefault) with assignNewToGroup enabled is sent to the
      // new-devices group, and assigned=true bypasses the autoAssign check of that group.
      if (settings.assignNewToGroup && assignNewToDefault) {
         deviceGroupId = settings.newDevicesGroup;
         assigned = true;
      } else if (settings.assignNewToGroup && !assignNewToDefault) {
         if (!StringUtils.isNullOrEmpty(device.groupId)) {
            if (device.groupId.equals(settings.newDevicesGroup)) {
               deviceGroupId = settings.newDevicesGroup;
            } else {
               deviceGroupId = "";
            }
         }
      } else if (!StringUtils.isNullOrEmpty0(settings.deviceGroupId)) {
         deviceGroupId = settings.deviceGroupId;
      }

      // The device's current group, if any, decides whether it may be moved. Devices without a
      // known group can always be moved.
      boolean allowReAssign = true;
      DeviceGroup curDeviceGroup = getDeviceGroups().getById(device.groupId);
      if (curDeviceGroup != null) {
         allowReAssign = curDeviceGroup.allowReAssign;
      }

      // Explicit-target branch. The target group must exist, and must either allow autoAssign or
      // have been chosen through assigned. A group restricted to one manufacturer rejects devices
      // of other manufacturers.
      if (!StringUtils.isNullOrEmpty0(deviceGroupId)) {
         DeviceGroup deviceGroup = getDeviceGroups().getById(deviceGroupId);
         if (deviceGroup != null) {
            if (deviceGroup.autoAssign || assigned) {
               if (!device.groupId.equals(deviceGroup.groupId)) {
                  boolean doAssign = true;

                  if (!StringUtils.isNullOrEmpty(deviceGroup.assignManufacturer)) {
                     if (!deviceGroup.isManufacturerMatch(device.manufacturer)) {
                        doAssign = false;
                     }
                  }
                  if (doAssign) {
                     if (allowReAssign) {
                        device.groupId = deviceGroup.groupId;
                     } else {
                        if (device.groupId.equals("0")) {
                           device.groupId = deviceGroup.groupId;
                        }
                     }
                     if (log != null) {
                        log.info(String.format(ThreadLocalizer.getRestLocalizer().assignGroup,
                              device.name, device.ipAddress, device.manufacturer, device.model,
                              deviceGroup.groupName));
                     }
                  }
               }
            }
         } else {
            if (log != null) {
               log.warning(String.format("Invalid Device GroupId: %s specified for Printdevice: %s Model: %s - %s.",
                     deviceGroupId, device.hostName, device.manufacturer, device.model));
            }
         }
      } else if ((deviceGroupId.equals("0")) && settings.assignNewToGroup && settings.newDevicesGroup.equals("0")) {
         device.groupId = deviceGroupId;
      } else {
         // Automatic matching. Manufacturer-restricted groups are tried first. A matching group
         // without IP ranges is remembered while the loop continues, and the first group whose
         // range also contains the device's IP wins at once. For example, a range-less group A
         // followed by a range-matching group B gives B.
         getDeviceGroups().getReadLock();
         try {
            DeviceGroup group = null;
            // A null manufacturer is normalized to "" so that the manufacturer comparisons below
            // have a string to work with.
            if (device.manufacturer == null) {
               device.manufacturer = "";
            }

            for (DeviceGroup deviceGroup : getDeviceGroups(device.manufacturer, false)) {
               if (deviceGroup.autoAssign) {
                  if (deviceGroup.isManufacturerMatch(device.manufacturer)) {
                     if (!deviceGroup.hasIpRanges()) {
                        group = deviceGroup;
                     } else if (deviceGroup.isIpRangeMatch(device.ipAddress)) {
                        // exit at first assign match
                        group = deviceGroup;
                        break;
                     }
                  }
               }
            }
            if (group != null) {
               if (!device.groupId.equals(group.groupId)) {
                  if (allowReAssign) {
                     device.groupId = group.groupId;
                  } else {
                     if (device.groupId.equals("0")) {
                        device.groupId = group.groupId;
                     }
                  }
                  if (log != null) {
                     log.info(String.format(ThreadLocalizer.getRestLocalizer().assignGroup,
                           device.name, device.ipAddress, device.manufacturer, device.model,
                           group.groupName));
                  }
               }

            }

            // Only when no manufacturer group matched, groups without a manufacturer are tried by
            // IP range. This loop does not stop at a match, so with several matching groups the
            // last one in list order holds the device at the end, and each move is logged.
            if (group == null) {
               // assign via ipranges without manufacturer

               for (DeviceGroup deviceGroup : getDeviceGroups("", true)) {
                  if (deviceGroup.autoAssign) {
                     if (deviceGroup.isIpRangeMatch(device.ipAddress)) {
                        if (!device.groupId.equals(deviceGroup.groupId)) {
                           if (allowReAssign) {
                              device.groupId = deviceGroup.groupId;
                           } else {
                              if (device.groupId.equals("0")) {
                                 device.groupId = deviceGroup.groupId;
                              }
                           }
                           if (log != null) {
                              log.info(String.format(ThreadLocalizer.getRestLocalizer().assignGroup,
                                    device.name, device.ipAddress, device.manufacturer, device.model, deviceGroup.groupName));
                           }
                        }
                     }
                  }
               }

            }

         } finally {
            getDeviceGroups().releaseReadLock();
         }
      }

   }

   /**
    * Looks the device up by MAC, then by serial number, in the managed list before the unmanaged
    * list. An unknown device counts as managed (true), so new finds are added as managed.
    */
   public boolean checkManaged(NetworkDevice device) throws Exception {
      NetworkDevice foundDevice = getManagedDevices().getByMac(device.macAddress);
      if (foundDevice == null) {
         foundDevice = getUnmanagedDevices().getByMac(device.macAddress);
      }

      // fallback to serial number
      if ((device.printDevice != null) && (foundDevice == null)) {
         foundDevice = getManagedDevices().getBySerialNo(device.printDevice.serialNo);
         if (foundDevice == null) {
            foundDevice = getUnmanagedDevices().getBySerialNo(device.printDevice.serialNo);
         }
      }

      if (foundDevice == null) {
         return true; // new printDevice found
      }

      return foundDevice.managed;
   }

   @Override
   public int handleFoundDevice(NetworkDevice device,
                                boolean managed, ScanSettings settings) throws Exception {
      int result = 0;
      boolean foundBySerial = false;

      // A device without a MAC address can only be handled in a manual scan. Any other scan mode
      // returns 5 without touching the lists.
      if (StringUtils.isNullOrEmpty(device.macAddress) && settings.scanMode != ScanModes.manual.getValue()) {
         return 5; // network printDevice not handled
      }

      NetworkDevice foundDevice = getManagedDevices().getByMac(device.macAddress);

      if (foundDevice == null) {
         foundDevice = getUnmanagedDevices().getByMac(device.macAddress);
      }

      // fallback to serial number
      if ((device.printDevice != null) && (foundDevice == null)) {
         foundDevice = getManagedDevices().getBySerialNo(device.printDevice.serialNo);
         if (foundDevice == null) {
            foundDevice = getUnmanagedDevices().getBySerialNo(device.printDevice.serialNo);
         }
         if (foundDevice != null) {
            foundBySerial = true;
         }
      }

      if (foundDevice == null) { // new printDevice found
         try {
            if (managed) {
               // Maps addManagedDevice codes to the codes of this method: 4 (ignored) becomes 7
               // and 5 (manufacturer group) becomes 8, while 1 to 3 pass through.
               switch (addManagedDevice(device, settings)) {
                  case 1:
                     result = 1; // added managed + licensed
                     break;
                  case 2:
                     result = 2; // added unmanaged
                     break;
                  case 3:
                     result = 3; // added managed without license
                     break;
                  case 4:
                     result = 7; // device ignored
                     break;
                  case 5:
                     result = 8; // added manufacturer group and device
                     break;
               }
            } else {
               result = 2; // added unmanaged
               addUnmanagedDevice(device, settings);
            }
         } catch (Exception e) {
            AgentErrorHandler.handleException(e, foundDevice);
            result = 6; // failed
         }
      } else {
         try {
            result = 4; // device exists
            // A known device is refreshed only when it is managed, uses and has a license, and the
            // scan did not come from a thin agent. In every other case it is left untouched and
            // the result is still 4.
            if ((foundDevice.managed && foundDevice.useLicense)
                  && foundDevice.hasLicense && !settings.fromThinAgent) {
               foundDevice.updateScannedDataShort(device);
               // A device matched through its serial number takes the newly scanned MAC address,
               // so the next lookup finds it by MAC.
               if (foundBySerial) {
                  foundDevice.macAddress = device.macAddress;
               }
               foundDevice.updateTimestamp();
               // Re-runs group assignment as an existing device (assignNewToDefault=false), so
               // only the automatic rules and the allowReAssign setting can move it.
               assignDeviceGroup(foundDevice, settings, false);

               AgentManager.getInstance().getStoreHandler(agentId).persistDeviceFull(foundDevice);
            }
         } catch (Exception e) {
            AgentErrorHandler.handleException(e, foundDevice);
            result = 6;
         }
      }

      return result;
   }

    @Override
    public NetworkDevice updateDeviceBean(final NetworkDevice device, final String sc_username) throws IllegalAccessException, NoSuchFieldException, Exception
    {
        NetworkDevice newDev = null;
        boolean recalc = false;
        boolean canPrint = false;
        boolean useLicense = false;
        newDev = this.getDeviceById(device.deviceId);
        if (newDev != null) {
            canPrint = newDev.managed;
            useLicense = newDev.useLicense;
            // Encodings are taken from the stored device because the edited copy is not the source
            // for them.
            device.printDevice.encoding = newDev.printDevice.encoding;
            device.printDevice.consoleEncoding = newDev.printDevice.consoleEncoding;
            if (newDev.manufacturer == null) {
                newDev.manufacturer = "";
            }
            if (device.manufacturer == null) {
                device.manufacturer = "";
            }
            if (newDev.model == null) {
                newDev.model = "";
            }
            if (device.model == null) {
                device.model = "";
            }
            // A different manufacturer becomes a custom value (cmanufacturer). The value "-"
            // clears the custom manufacturer and keeps the stored one. In both cases recalc forces
            // reassignParts after cloning.
            if (!newDev.manufacturer.equalsIgnoreCase(device.manufacturer)) {
                recalc = true;
                if (device.manufacturer.equals("-")) {
                    device.cmanufacturer = "";
                    device.manufacturer = newDev.manufacturer;
                }
                else {
                    device.cmanufacturer = device.manufacturer;
                }
            }
            // Same rule as for the manufacturer: "-" clears the custom model, and any other
            // differing value is recorded in cmodel.
            if (!newDev.model.equalsIgnoreCase(device.model)) {
                recalc = true;
                if (device.model.equals("-")) {
                    device.cmodel = "";
                    device.model = newDev.model;
                }
                else {
                    device.cmodel = device.model;
                }
            }
            newDev.cloneFrom(device);
            if (recalc) {
                newDev.reassignParts();
            }

            // canPrint holds the managed flag from before cloneFrom. When the edit changed it, the
            // device moves to the other list and its license is removed or applied. Unmanaged
            // devices are also marked unreachable.
            if (canPrint != device.managed) { //list removal and license
                if (canPrint) {
                    this.getManagedDevices().removeById(newDev);
                    this.getUnmanagedDevices().add(newDev);
                    newDev.isReachable = false;
                    AgentManager.getInstance().getLicenseHandler(agentId).removeLicense(newDev);
                    LogManager.logger.getLog().info("Device with ip: " + device.ipAddress + " set to unmanaged state by user: " + sc_username);
                }
                else {
                    this.getUnmanagedDevices().removeById(newDev);
                    this.getManagedDevices().add(newDev);
                    AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(newDev);
                    LogManager.logger.getLog().info("Device with ip: " + device.ipAddress + " set to managed state by user: " + sc_username);
                }
            }

            // Turning the license off removes it, sets the licenseDeactivated warning and marks
            // the device unreachable. Turning it on applies the license and clears that warning.
            if (useLicense != device.useLicense) { //license
                if (useLicense) {
                    AgentManager.getInstance().getLicenseHandler(agentId).removeLicense(newDev);
                    newDev.trackingWarningFlags |= TrackingWarningFlags.licenseDeactivated.getValue();
                    newDev.isReachable = false;
                }
                else {
                    AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(newDev);
                    newDev.trackingWarningFlags &= ~TrackingWarningFlags.licenseDeactivated.getValue();
                }
            }

            // An empty group id is normalized to "0", the group used for unassigned devices
            // throughout this class.
            if (StringUtils.isNullOrEmpty(newDev.groupId)) {
                newDev.groupId = "0";
            }
            return newDev;
        }
        throw new Exception(ThreadLocalizer.getRestLocalizer().machineNotPartOfDevicelist);
    }

    @Override
    public String updateSnmpData(final NetworkDevice device) throws Exception
    {
        String result = "";
        if (AgentManager.getInstance().isServerSite()) {
            return result;
        }
        if (!AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isAllowDataUpdate()) {
            return result;
        }
        if (!device.managed) {
            return result;
        }
        if (device.deviceType != DeviceTypes.NetworkPrinter.getValue()) {
            return result;
        }
        NetworkDevice newDev = null;
        newDev = this.getDeviceById(device.deviceId);
        if (newDev != null) {
            boolean update = true;
            boolean deviceNAme = false;
            boolean contact = false;
            boolean location = false;
            boolean inventory = false;
            boolean operator = false;
            SnmpRequest snmp = null;
            boolean isPendingSet = false;
            device.printDevice.encoding = newDev.printDevice.encoding;
            device.printDevice.consoleEncoding = newDev.printDevice.consoleEncoding;
            try {
                // A pending set from an earlier attempt makes every field count as changed, so all
                // of them are written again.
                isPendingSet = (device.trackingWarningFlags & TrackingWarningFlags.pendingSet.getValue()) > 0;
                if (!newDev.name.equals(device.name) || isPendingSet) {
                    // A changed name is written as host name only when the SNMP config allows it;
                    // otherwise the name change is not sent.
                    deviceNAme = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isAllowHostnameSet();
                }
                if (!newDev.contact.equals(device.contact) || isPendingSet) {
                    contact = true;
                }
                if (!newDev.location.equals(device.location) || isPendingSet) {
                    location = true;
                }
                if (!newDev.printDevice.inventoryNo.equals(device.printDevice.inventoryNo) || isPendingSet) {
                    inventory = true;
                }
                if (!newDev.printDevice.operator.equals(device.printDevice.operator) || isPendingSet) {
                    operator = true;
                }
                if (contact || location || inventory || operator || deviceNAme) {
                    // The stored instance is marked pendingSet before any SNMP traffic, so an
                    // interrupted attempt leaves the mark set and the next call retries every
                    // field.
                    newDev.trackingWarningFlags |= TrackingWarningFlags.pendingSet.getValue();
                    // getNewValidatedRequest may return null, in which case no field is written,
                    // no message is added, and update stays true.
                    snmp = SnmpCore.getInstance().getNewValidatedRequest(device, device.getSnmpSetting());
                    if (snmp != null) {
                        SnmpCore.getInstance().getPrintDeviceEncoding(device, snmp);
                        if (contact) {
                            try {
                                SnmpCore.getInstance().setSNMPContact(device, snmp);
                                update = true;
                            }
                            catch (final SnmpException ex) {
                                // An error flagged as ignorable clears the pending mark on the
                                // passed device, so it is not retried. Any other error sets
                                // update=false. Either way, the message is appended to the result
                                // and handled.
                                if (ex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                }
                                else {
                                    update = false;
                                }
                                result += ex.getLocalizedMessage();
                                AgentErrorHandler.handleException(ex, device);
                            }
                        }
                        if (location) {
                            try {
                                SnmpCore.getInstance().setSNMPLocation(device, snmp);
                                update = true;
                            }
                            catch (final SnmpException ex) {
                                if (ex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                }
                                else {
                                    update = false;
                                }
                                result += ex.getLocalizedMessage();
                                AgentErrorHandler.handleException(ex, device);
                            }
                        }
                        if (inventory) {
                            try {
                                SnmpCore.getInstance().setSNMPInventory(device, snmp);
                                update = true;
                            }
                            catch (final SnmpException ex) {
                                if (ex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                }
                                else {
                                    update = false;
                                }
                                result += ex.getLocalizedMessage();
                                AgentErrorHandler.handleException(ex, device);
                            }
                        }
                        if (operator) {
                            try {
                                SnmpCore.getInstance().setSNMPOperator(device, snmp);
                                update = true;
                            }
                            catch (final SnmpException ex) {
                                if (ex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                }
                                else {
                                    update = false;
                                }
                                result += ex.getLocalizedMessage();
                                AgentErrorHandler.handleException(ex, device);
                            }
                        }
                        if (deviceNAme) {
                            try {
                                SnmpCore.getInstance().setSNMPHostname(device, snmp);
                                update = true;
                            }
                            catch (final SnmpException ex) {
                                if (ex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                }
                                else {
                                    update = false;
                                }
                                result += ex.getLocalizedMessage();
                                AgentErrorHandler.handleException(ex, device);
                            }
                        }
                    }
                }
            }
            catch (final Exception e) {
                // Any non-SNMP failure prevents the pending mark from being cleared in the finally
                // block.
                update = false;
            }
            finally {
                // The session is always closed. When update is still true at the end, the pending
                // mark is cleared on the passed device. Because each successful set sets
                // update=true again, the outcome of the last set decides.
                if (snmp != null) {
                    snmp.closeSession();
                }
                if (update) {
                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                }
            }
        }
        return result;
    }

    @Override
    public NetworkDevice getDeviceById(String deviceId) throws Exception
    {
        NetworkDevice device = null;
        device = this.getManagedDevices().getById(deviceId.trim());
        if (device == null) {
            device = this.getUnmanagedDevices().getById(deviceId.trim());
        }
        return device;
    }

    /**
     * Same managed-first lookup by trimmed service id.
     */
    public NetworkDevice getDeviceByServiceId(String serviceId) throws Exception
    {
        NetworkDevice device = null;
        device = this.getManagedDevices().getByServiceId(serviceId.trim());
        if (device == null) {
            device = this.getUnmanagedDevices().getByServiceId(serviceId.trim());
        }
        return device;
    }

    /**
     * Same managed-first lookup by trimmed serial number.
     */
    public NetworkDevice getDeviceBySerialNo(String serialNo) throws Exception
    {
        NetworkDevice device = null;
        device = this.getManagedDevices().getBySerialNo(serialNo.trim());
        if (device == null) {
            device = this.getUnmanagedDevices().getBySerialNo(serialNo.trim());
        }
        return device;
    }

    /**
     * Tries MAC then serial number in the managed list, and only afterwards MAC then serial in the
     * unmanaged list. A managed serial match therefore wins over an unmanaged MAC match.
     */
    public NetworkDevice getDeviceByDeviceObject(final NetworkDevice src) throws Exception
    {
        NetworkDevice device = null;
        device = this.getManagedDevices().getByMac(src.macAddress);
        if (device == null) {
            device = this.getManagedDevices().getBySerialNo(src.printDevice.serialNo);
        }
        if (device == null) {
            device = this.getUnmanagedDevices().getByMac(src.macAddress);
        }
        if (device == null) {
            device = this.getUnmanagedDevices().getBySerialNo(src.printDevice.serialNo);
        }
        return device;
    }

    /**
     * MAC lookup without trimming, managed list first.
     */
    public NetworkDevice getDeviceByMac(String macAddress) throws Exception
    {
        NetworkDevice device = null;
        device = this.getManagedDevices().getByMac(macAddress);
        if (device == null) {
            device = this.getUnmanagedDevices().getByMac(macAddress);
        }
        return device;
    }

    /**
     * Managed-first lookup by trimmed contract number.
     */
    public NetworkDevice getDeviceByContractNo(String contractNo) throws Exception
    {
        NetworkDevice device = null;
        device = this.getManagedDevices().getByContractNo(contractNo.trim());
        if (device == null) {
            device = this.getUnmanagedDevices().getByContractNo(contractNo.trim());
        }
        return device;
    }

    @Override
    public DeviceGroup getGroupById(final String devGroupId)
    {
        try {
            return this.getDeviceGroups().getById(devGroupId);
        }
        catch (final Exception e) {
            AgentErrorHandler.handleException(e);
            return null;
        }
    }

    @Override
    public void checkForTonerOrder(final NetworkDevice device, final DeviceDefinition postfix) throws Exception
    {
        if (!device.managed) {
            return;
        }
        Logger snmpLogger = LogHandler.getHandler(LogManager.logger).logSnmp;
        device.getWriteLock(snmpLogger);
        try {
            for (Toner toner : device.printDevice.toners) {
                try {
                    toner.getWriteLock(snmpLogger);
                    // buildTonerOrder may still suppress the order through its click plausibility
                    // check; the toner is stored either way.
                    if (toner.isTonerLevelLow && !toner.isTonerOrdered && device.isDoSuppliesOrdering() && toner.isTonerOrderEnabled() && toner.isPartOrderEnabled()) {
                        this.buildTonerOrder(device, toner, false, false, postfix);
                        AgentManager.getInstance().getStoreHandler(agentId).persistToner(device, toner);
                    }
                    else if (toner.isTonerLevelLow && !toner.isTonerOrdered && !device.isDoSuppliesOrdering()) {
                        snmpLogger.warning("Supply ordering disabled for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                    else if (toner.isTonerLevelLow && !toner.isTonerOrdered && !toner.isTonerOrderEnabled()) {
                        snmpLogger.warning("Supply ordering disabled by order threshold for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                    else if (toner.isTonerLevelLow && !toner.isTonerOrdered && !toner.isPartOrderEnabled()) {
                        snmpLogger.warning("Supply ordering disabled by part for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                }
                finally {
                    toner.releaseWriteLock(snmpLogger);
                }
            }
            AgentManager.getInstance().getStoreHandler(agentId).persistDevice(device);
        }
        finally {
            device.releaseWriteLock(snmpLogger);
        }
    }

    @Override
    public void checkForTonerPackOrder(final NetworkDevice device, final List<TonerOrder> buffer) throws Exception
    {
        if (!device.managed) {
            return;
        }
        Logger snmpLogger = LogHandler.getHandler(LogManager.logger).logSnmp;
        device.getWriteLock(snmpLogger);
        try {
            for (Toner toner : device.printDevice.toners) {
                try {
                    toner.getWriteLock(snmpLogger);
                    // A null result from buildTonerOrder means the order was suppressed or could
                    // not be prepared, so nothing is added to the buffer.
                    if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered && !toner.isOrderSupressed && !toner.isOrderCanceled && device.isDoSuppliesOrdering() && toner.isPartOrderEnabled() && toner.isTonerPackOrderEnabled() && device.isDoSuppliesPackOrdering()) {
                        TonerOrder tonerOrder = this.buildTonerOrder(device, toner, false, true, null);
                        AgentManager.getInstance().getStoreHandler(agentId).persistToner(device, toner);
                        if (tonerOrder != null) {
                            buffer.add(tonerOrder);
                        }
                    }
                    else if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered && !toner.isOrderSupressed && !toner.isOrderCanceled && !device.isDoSuppliesOrdering()) {
                        snmpLogger.warning("Supply ordering disabled for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                    else if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered && !toner.isOrderSupressed && !toner.isOrderCanceled && !toner.isTonerPackOrderEnabled()) {
                        snmpLogger.warning("Supply pack ordering disabled by order threshold for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                    else if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered && !toner.isOrderSupressed && !toner.isOrderCanceled && !device.isDoSuppliesPackOrdering()) {
                        snmpLogger.warning("Supply pack ordering disabled for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                    else if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered && !toner.isOrderSupressed && !toner.isOrderCanceled && !toner.isPartOrderEnabled()) {
                        snmpLogger.warning("Supply pack ordering disabled by part for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                }
                finally {
                    toner.releaseWriteLock(snmpLogger);
                }
            }
            AgentManager.getInstance().getStoreHandler(agentId).persistDevice(device);
        }
        finally {
            device.releaseWriteLock(snmpLogger);
        }
    }

    @Override
    public void checkForTonerChange(final NetworkDevice device, final DeviceDefinition postfix) throws Exception
    {
        if (!device.managed) {
            return;
        }
        Logger snmpLogger = LogHandler.getHandler(LogManager.logger).logSnmp;
        device.getWriteLock(snmpLogger);
        try {
            for (Toner toner : device.printDevice.toners) {
                try {
                    toner.getWriteLock(snmpLogger);
                    if (!toner.isTonerLevelLow && toner.isTonerChanged) {
                        this.buildTonerChange(device, toner, false, postfix);
                        AgentManager.getInstance().getStoreHandler(agentId).persistToner(device, toner);
                    }
                }
                finally {
                    toner.releaseWriteLock(snmpLogger);
                }
            }
            AgentManager.getInstance().getStoreHandler(agentId).persistDevice(device);
        }
        finally {
            device.releaseWriteLock(snmpLogger);
        }
    }

    @Override
    public void checkForTonerChangeRequest(final NetworkDevice device) throws Exception
    {
        if (!device.isDoSuppliesChangeRequests()) {
            return;
        }
        if (!device.managed) {
            return;
        }
        Logger snmpLogger = LogHandler.getHandler(LogManager.logger).logSnmp;
        device.getWriteLock(snmpLogger);
        try {
            for (Toner toner : device.printDevice.toners) {
                try {
                    toner.getWriteLock(snmpLogger);
                    // Skips the toner unless it is forced, or it is empty and has no request yet.
                    // For example, an empty toner with a request already sent is skipped unless
                    // forceChangeRequest is set.
                    if ((!toner.isTonerLevelEmpty || toner.isTonerChangeRequested) && !toner.forceChangeRequest) {
                        continue;
                    }
                    this.buildTonerChangeRequest(device, toner);
                }
                finally {
                    toner.releaseWriteLock(snmpLogger);
                }
            }
        }
        finally {
            device.releaseWriteLock(snmpLogger);
        }
    }

    @Override
    public void buildInitialTonerChanges(final NetworkDevice device) throws Exception
    {
        boolean persistData = false;
        if (StringUtils.isNullOrEmpty0(device.deviceId)) {
            return;
        }
        if (!device.isFetchTonerLevels()) {
            return;
        }
        for (final Toner toner : device.printDevice.toners) {
            TonerLevel maxLevel = toner.tonerLevels.getMaxLevel();
            TonerChange maxChange = toner.tonerChanges.getMaxUnChanged();
            // Step 1: the open change starts from the highest level and the highest counter, and
            // is also added to the calculation base.
            if (maxLevel != null && maxChange == null) { //-- step 1: toner without an open change entry
                PrintCounter pCounter = device.printDevice.counters.getMaxCounter();
                TonerChange newChange = new TonerChange(device, toner, maxLevel, pCounter);
                toner.tonerChanges.add(newChange);
                toner.tonerChangesCalcBase.add(newChange);
                persistData = true;
            }
            else if (maxChange != null && maxChange.insertLevel == -99999 && toner.tonerMaxLevel > 0) { //-- step 2: tonerMaxLevel is calculated
                TonerLevel changeLevel = AgentManager.getInstance().getStoreHandler(agentId).getTonerLevel(toner, maxChange.insertLevelId);
                if (changeLevel != null && changeLevel.tonerMaxLevel == -99999) {
                    changeLevel.tonerMaxLevel = toner.tonerMaxLevel;
                    changeLevel.calcTonerLevel(null, toner);
                    // Only a computed percentage above -1 is accepted. Otherwise the change keeps
                    // -99999 and is retried on a later call.
                    if (changeLevel.tonerPercentLevel > -1) {

                        maxChange.insertLevel = changeLevel.tonerPercentLevel;
                        maxChange.updateTimestamp();

                        changeLevel.updateTimestamp();

                        // The calculation base entry is removed by id and added back, so it holds
                        // the updated instance.
                        toner.tonerChangesCalcBase.removeById(maxChange.tonerChangeId);
                        toner.tonerChangesCalcBase.add(maxChange);
                        persistData = true;
                    }
                }
            }
        }
        if (persistData) {
            AgentManager.getInstance().getStoreHandler(agentId).persistTonerChanges(device);
        }
    }

    @Override
    public void buildTonerChange(final NetworkDevice device, final Toner tonerCartridge, final boolean autoOrdered, final DeviceDefinition postfix) throws Exception
    {
        Logger snmpLogger = LogHandler.getHandler(LogManager.logger).logSnmp;
        if (device.deviceType == DeviceTypes.SCLocalAgent.getValue()) {
            snmpLogger = LogHandler.getHandler(LogManager.logger).logLocalAgent;
        }
        else if (device.extServiceTypes == 5) {
            snmpLogger = LogHandler.getHandler(LogManager.logger).logThinAgent;
        }
        this.buildTonerChange(device, tonerCartridge, autoOrdered, postfix, snmpLogger);
    }

	/**
	 * Closes the open change of a toner and opens a new one, unless a click plausibility check
	 * finds that too few pages were printed since the last change. In that case the change is
	 * suppressed and recorded instead. The manualChange parameter, passed in by the public
	 * overload, skips the plausibility check.
	 */
	private void buildTonerChange(NetworkDevice device, Toner toner, boolean manualChange, DeviceDefinition deviceDef, Logger logCtx) throws Exception
	{
		Logger logger = LogHandler.getHandler(LogManager.logger).logSnmp;

		if (logCtx != null)
			logger = logCtx;

		// Devices without an id are skipped.
		if (StringUtils.isNullOrEmpty0(device.deviceId))
			return;

		// aktueller counterwert
		PrintCounter currentPrintCounter = device.printDevice.counters.getMaxCounter();

		// The most recent completed change, used both as the source of "last clicks" and as the
		// base for counting clicks since then.
		TonerChange changeCounter = toner.tonerChanges.getMaxChanged();

		// The open change, that is, the supply currently inserted. If it is missing, the
		// plausibility check is skipped.
		TonerChange nochangeCounter = toner.tonerChanges.getMaxUnChanged();

		TonerLevel lastLevel = toner.lastLevel;

		TonerLevel maxTonerLevel = toner.tonerLevels.getMaxLevel();

		boolean lowLevelCheck = false;

		// While a change is suppressed, the level recorded at the first suppression is used
		// instead of the latest one, so repeated checks measure from the same point.
		if (toner.isChangeSupressed && toner.supressedLevel != null)
			lastLevel = toner.supressedLevel;

		if (deviceDef == null)
			deviceDef = new DeviceDefinition();

		// The plausibility check needs an open change, a counter, a last level and config
		// permission, and needs all of these to be false: manual change, changed toner serial, and
		// a definition that disables the check. The life count must also be positive and not
		// -99999; otherwise the change goes through directly.
		if (nochangeCounter != null && currentPrintCounter != null && lastLevel != null && AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isCheckChangePlausi() &&
				!manualChange && ! toner.checkSerialChanged() && !deviceDef.isNoChangePlausi() &&
				currentPrintCounter.lifeCount != -99999 && currentPrintCounter.lifeCount > 0)
		{
			// Suche Tonerpart

			SupplyPart tonerPart = toner.getPart();

			boolean partSearched = false;
			// A toner that is used up counts from 100 down to 0. A toner that gets filled counts
			// from 0 up to 100 and doubles the configured fallback page count.
			int insertLevel = 100;
			int changeLevel = 0;
			long partCount = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getLevelMinus3MinPages();

			if (toner.tonerFillingType == FillingTypes.getsFilled.getValue())
			{
				// Bei getting filled Faktor verdoppeln
				partCount = partCount * 2;
				// Beim getting filled Faktor Level umdrehen
				insertLevel = 0;
				changeLevel = 100;
			}

			ClickCalculation clickCalcPart = null;

			ClickCalculation clickCalcLast = null;

			// Expected pages for the current supply are taken, in this order, from the part's page
			// reach, then from a maximum level above 100 in sheets or impressions, then from the
			// fallback count. Each value is reduced by partClickFaktor inside ClickCalculation.
			if (tonerPart != null)
			{
				if (tonerPart.supplyPagesReach > 0)
				{
					long lastCount = 0;

					// Without any completed change, the pages already used by the first supply are
					// estimated as insertLifecount modulo the reach. For example, 125000 % 10000 =
					// 5000, so the calculation starts from 10000 - 5000 = 5000 pages.
					if (changeCounter == null)
						lastCount = nochangeCounter.insertLifecount % tonerPart.supplyPagesReach;

					clickCalcPart = new ClickCalculation(tonerPart.supplyPagesReach - lastCount, insertLevel, changeLevel, nochangeCounter.insertLevel, lastLevel.tonerPercentLevel, toner.tonerFillingType, partClickFaktor);
					partCount = clickCalcPart.calculate();

					partSearched = true;
				}
				else
				{
					// A page reach of -1 also skips the maximum-level fallback, leaving the
					// configured page count as the source.
					if (tonerPart.supplyPagesReach != -1)
					{
						// Toner max Level immer berücksichtigen
						TonerUnitTypes unitType = TonerUnitTypes.get(toner.tonerUnitType);

						if (maxTonerLevel.tonerMaxLevel > 100)
						{
							if (unitType == TonerUnitTypes.sheets || unitType == TonerUnitTypes.impressions)
							{
								long lastCount = 0;

								if (changeCounter == null)
									lastCount = nochangeCounter.insertLifecount % maxTonerLevel.tonerMaxLevel;

								clickCalcPart = new ClickCalculation(maxTonerLevel.tonerMaxLevel - lastCount, insertLevel, changeLevel, nochangeCounter.insertLevel, lastLevel.tonerPercentLevel, toner.tonerFillingType, partClickFaktor);
								partCount = clickCalcPart.calculate();

								partSearched = true;
							}
						}
					}
				}

				// Fallback using the configured page count (doubled for filled supplies), with the
				// same modulo adjustment.
				if (!partSearched)
				{
					long lastCount = 0;

					if (changeCounter == null)
						lastCount = nochangeCounter.insertLifecount % partCount;

					clickCalcPart = new ClickCalculation(partCount - lastCount, insertLevel, changeLevel, nochangeCounter.insertLevel, lastLevel.tonerPercentLevel, toner.tonerFillingType, partClickFaktor);
					partCount = clickCalcPart.calculate();
				}
			}

			boolean mono = false;
			boolean color = false;

			long lastCount = 0;

			// Derives "last clicks" from the previous supply's actual usage. Mono counters are
			// used for mono toners and color counters for color toners, each only when enabled and
			// present; otherwise the life counts are used. The choice also decides which counter
			// usedClicks is measured with.
			if (changeCounter != null)
			{
				if (toner.isMono() && currentPrintCounter.totalMono != -99999 && changeCounter.changeMonoCount != -99999 && changeCounter.insertMonoCount != -99999 && changeCounter.changeMonoCount > 0 && useMonoCounters)
				{
					clickCalcLast = new ClickCalculation(changeCounter.changeMonoCount - changeCounter.insertMonoCount, changeCounter.insertLevel, changeCounter.changeLevel, nochangeCounter.insertLevel, lastLevel.tonerPercentLevel, toner.tonerFillingType, lastClickFaktor);
					lastCount = clickCalcLast.calculate();

					mono = true;
				}
				else if (toner.isColor() && currentPrintCounter.totalColor != -99999 && changeCounter.changeColorCount != -99999 && changeCounter.insertColorCount != -99999 && changeCounter.changeColorCount > 0 && useColorCounters)
				{
					clickCalcLast = new ClickCalculation(changeCounter.changeColorCount - changeCounter.insertColorCount, changeCounter.insertLevel, changeCounter.changeLevel, nochangeCounter.insertLevel, lastLevel.tonerPercentLevel, toner.tonerFillingType, lastClickFaktor);
					lastCount = clickCalcLast.calculate();

					color = true;
				}
				else
				{
					// Handle Lifecount only
					if (changeCounter.insertLifecount == -99999)
						changeCounter.insertLifecount = 0;

					if (changeCounter.changeLifecount != -99999 && changeCounter.insertLifecount != -99999 && changeCounter.changeLifecount > 0)
					{
						clickCalcLast = new ClickCalculation(changeCounter.changeLifecount - changeCounter.insertLifecount, changeCounter.insertLevel, changeCounter.changeLevel, nochangeCounter.insertLevel, lastLevel.tonerPercentLevel, toner.tonerFillingType, lastClickFaktor);
						lastCount = clickCalcLast.calculate();
					}
				}
			}

			// Pages printed with the current supply: counted from the last completed change when
			// one exists, otherwise from the insertion of the open change, using the counter type
			// chosen above.
			long usedClicks = 0;

			if (changeCounter != null)
			{
				if (mono)
					usedClicks = currentPrintCounter.totalMono - changeCounter.changeMonoCount;
				else if (color)
					usedClicks = currentPrintCounter.totalColor - changeCounter.changeColorCount;
				else
				{
					if (changeCounter.changeLifecount == -99999)
						changeCounter.changeLifecount = 0;

					usedClicks = currentPrintCounter.lifeCount - changeCounter.changeLifecount;
				}
			}
			else
			{
				if (mono)
					usedClicks = currentPrintCounter.totalMono - nochangeCounter.insertMonoCount;
				else if (color)
					usedClicks = currentPrintCounter.totalColor - nochangeCounter.insertColorCount;
				else
				{
					if (nochangeCounter.insertLifecount == -99999)
						nochangeCounter.insertLifecount = 0;

					usedClicks = currentPrintCounter.lifeCount - nochangeCounter.insertLifecount;
				}
			}

			try
			{
				// Logging is wrapped so that a failure while formatting the log lines cannot stop
				// the change decision.
				logger.info("Change Clickcalculation for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription + "-> clicks: " + usedClicks + ", partClicks: " + partCount + ", lastClicks:" + lastCount + ", Level drop steps: " + toner.tonerThreshold);

				if (clickCalcLast != null)
					logger.info("Change Clickcalculation result: " + clickCalcLast.toString());

				if (clickCalcPart != null)
				{
					if (!partSearched && (lastCount > 0))
						logger.info("Change Partcalculation result (not used): " + clickCalcPart.toString());
					else
						logger.info("Change Partcalculation result: " + clickCalcPart.toString());
				}
			}
			catch (Exception e3)
			{
			}

			if (toner.isChangeSupressed && toner.supressedLevel != null && toner.tonerFillingType == FillingTypes.getsUsed.getValue() && maxTonerLevel.tonerPercentLevel < toner.lastLevel.tonerPercentLevel)
			{
			}

			// block the change when no order was placed for the supply
			boolean forceOrder = false;

			// For colored or waste supplies, or for all supplies when config disallows changes
			// without an order, a change is blocked as long as ordering is enabled and expected
			// for this part but no order was placed yet.
			if ((toner.isColoredSupply() || toner.isWasteSupply() || !AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isChangeWithoutOrderOther()) && 
				device.isDoSuppliesOrdering() && tonerPart != null && tonerPart.orderSupply && toner.isTonerOrderEnabled() && !toner.isTonerOrdered)
				forceOrder = true;

			// without a part reach the clicks of the last change take precedence
			if (!partSearched && (lastCount > 0))
				partCount = lastCount;
     
			// without clicks of a last change fall back to the part clicks
			if (lastCount == 0)
				lastCount = partCount;

			// Optional floor on lastCount relative to partCount; see maxDiffClickFaktor for a
			// worked example.
			if (useMaxDiffFaktor)
			{
				boolean inRange = lastCount  < (long) (partCount / 100.0F * (100 -maxDiffClickFaktor)) ? false : true;
				
				// if the last change differs too much from the part clicks, use the part clicks
				if(! inRange)
					lastCount = partCount;
			}
			
			// suppress the change while too few clicks were used or no order exists
			if ((usedClicks < partCount && usedClicks < lastCount && !lowLevelCheck && toner.tonerThreshold < getMinStepsDown(device, maxTonerLevel)) || forceOrder)
			{
				boolean setSupress = false;

				if (device != null)
				{
					if (forceOrder)
					{
						logger.warning("!!! Supply change suppressed because no previous order found for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription + ". Current Clicks: " + usedClicks + " Needed Clicks: " + partCount + "/" + lastCount);
					}
					else
					{
						logger.warning("!!! Supply change suppressed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription + ". Current Clicks: " + usedClicks + " Needed Clicks: " + partCount + "/" + lastCount);
					}

					// The device carries a TonerChangeSupressed warning until a later change or
					// order clears it.
					device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.TonerChangeSupressed.getValue();

					device.updateTimestamp();
				}

				// Only the first suppression of this supply stores the counter and level snapshot
				// and raises an event; later suppressions keep the original snapshot.
				if (!toner.isChangeSupressed)
				{
					setSupress = true;

					toner.supressedCounter = currentPrintCounter;
					toner.supressedLevel = lastLevel;
				}

				toner.isChangeSupressed = true;
				toner.isOrderSupressed = false;
				toner.updateTimestamp();

				// An interpolated highest level is set back to full and re-applied as the toner's
				// actual level, so the suppressed change does not leave an estimated level in
				// place.
				if (maxTonerLevel.interpolated)
				{
					maxTonerLevel.setFullLevel(toner);

					// Level für Suppress wieder auf altes Level zurück
					try
					{
						toner.setActualLevel(maxTonerLevel.tonerLevel, true, maxTonerLevel, true);
					}
					catch (Exception e2)
					{
						AgentErrorHandler.handleException(e2, device);
					}
				}

				maxTonerLevel.changeSuppressed = true;
				maxTonerLevel.orderSuppressed = false;
				maxTonerLevel.updateTimestamp();

				// If the previous level had its order suppressed, the toner's order and change
				// flags and its drop counter are reset. The suppressed state set above is cleared
				// again in this case.
				if (toner.lastLevel != null && toner.lastLevel.orderSuppressed)
				{
					// Wenn nur Orders supressed oder InProgress Orders
					// supressed waren, werden diese der Toner resetted
					toner.isTonerOrdered = false;
					toner.isPackOrder = false;
					toner.isTonerChanged = false;
					toner.isTonerChangeRequested = false;
					toner.isChangeSupressed = false;
					toner.isOrderSupressed = false;
					toner.tonerThreshold = 0;
					toner.supressedCounter = null;
					toner.supressedLevel = null;
				}

				AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevel(device, toner, maxTonerLevel);

				if (setSupress)
				{
					try
					{
						AgentManager.getInstance().getEventHandler(agentId).addChangeSuppressed(device, toner, maxTonerLevel, currentPrintCounter, partCount, lastCount, usedClicks, forceOrder);
					}
					catch (Exception e)
					{
						AgentErrorHandler.handleException(e, device);
					}
				}

				// A suppressed change ends here; neither the open change nor the change flags are
				// touched.
				return;
			}
		}

		// Delete Change if no changealarm needed
		if (changeCounter != null)
		{
			if (!device.isDoSuppliesChangeNotification() || changeCounter.tonerChangeSend)
				toner.tonerChanges.remove(changeCounter);
		}

		// Closes the open change at the last level and current counter. When no last level is
		// known, the highest level is used.
		if (nochangeCounter != null)
		{
			if (lastLevel == null)
				lastLevel = toner.tonerLevels.getMaxLevel();

			// No Change -> Add actual Counter as ChangePrintCounter
			nochangeCounter.setChanged(device, toner, lastLevel, currentPrintCounter, agentId);
			nochangeCounter.manualChange = manualChange;

			// In data-injection test runs the change date comes from the test's order run date, so
			// results are reproducible.
			if (RuntimeUtils.getInstance().enableSNMPDataInjecting && DeviceUnitTest.orderRunDate != null)
				nochangeCounter.tonerchangeDate = DeviceUnitTest.orderRunDate;

			AgentManager.getInstance().getStoreHandler(agentId).persistTonerChange(device, nochangeCounter);

			// Toner Change dem TonerOrder zuordnen
			TonerOrder tonerOrder = toner.tonerOrders.getMaxId();

			if (tonerOrder != null)
			{
				tonerOrder.tonerChanged = true;
				tonerOrder.tonerChangedDate = nochangeCounter.tonerchangeDate;
				tonerOrder.tonerChangeId = nochangeCounter.tonerChangeId;
				tonerOrder.tonerChangeSerialNo = toner.tonerSerialNo;
				tonerOrder.updateTimestamp();

				AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(device, tonerOrder);
			}
		}
		
		// Opens a new change for the newly inserted supply at the current level and counter. The
		// calculation base keeps only the configured number of most recent changes.
		TonerChange currentChangeCounter = new TonerChange(device, toner, maxTonerLevel, currentPrintCounter);

		if (RuntimeUtils.getInstance().enableSNMPDataInjecting && DeviceUnitTest.orderRunDate != null)
			currentChangeCounter.tonerInsertDate = DeviceUnitTest.orderRunDate;

		toner.tonerChanges.addTonerChange(currentChangeCounter);
		toner.tonerChangesCalcBase.addTonerChangeCalcBase(currentChangeCounter, AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getCalcNLastChanges());

		AgentManager.getInstance().getStoreHandler(agentId).persistTonerChange(device, currentChangeCounter);

		// Resets every order, change and suppression state of the toner, so the new supply starts
		// clean.
		toner.isTonerOrdered = false;
		toner.isOrderCanceled = false;
		toner.isPackOrder = false;
		toner.isTonerChanged = false;
		toner.isTonerChangeRequested = false;
		toner.isChangeSupressed = false;
		toner.isOrderSupressed = false;
		toner.tonerThreshold = 0;
		toner.supressedCounter = null;
		toner.supressedLevel = null;
		toner.estimatedDays = -99998;
		toner.updateTimestamp();

		if (maxTonerLevel != null)
		{

			// If the highest level carries a change-suppressed or order-initiated mark, it is
			// replaced by a copy with a new id (0), the current counters and dates, and those
			// marks cleared. The old level is kept as lastLevel.
			if (maxTonerLevel.changeSuppressed || maxTonerLevel.orderInitiated)
			{
				// a suppressed or order-initiated level is replaced by a fresh
				// copy so the new supply starts without these states
				
				TonerLevel newTonerLevel = new TonerLevel(agentId);
				maxTonerLevel.copyTo(newTonerLevel);

				newTonerLevel.levelLifecount = currentPrintCounter.lifeCount;
				newTonerLevel.levelMonocount = currentPrintCounter.totalMono;
				newTonerLevel.levelColorcount = currentPrintCounter.totalColor;

				// Check date setzen
				newTonerLevel.updateCheckDate();
				newTonerLevel.updateLevelDate();

				newTonerLevel.tonerLevelId = 0;
				newTonerLevel.changeSuppressed = false;
				newTonerLevel.orderSuppressed = false;
				newTonerLevel.orderInitiated = false;

				newTonerLevel.tonerSerialNo = toner.tonerSerialNo;

				toner.tonerLevels.clear();
				toner.tonerLevels.add(newTonerLevel);

				toner.lastLevel = maxTonerLevel;
				maxTonerLevel = newTonerLevel;
			}
			
			// A failure in the reach estimate is handled so that the change itself is still
			// completed and stored.
			try
			{
				toner.calculateEstimatedReach(maxTonerLevel);
			}
			catch (Exception e1)
			{
				AgentErrorHandler.handleException(e1, device);
			}

			// Mark the level as the start of the new supply
			maxTonerLevel.changeInitiated = true;
			maxTonerLevel.manual = manualChange;
			maxTonerLevel.updateTimestamp();

			AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevel(device, toner, maxTonerLevel);
		}

		// Warnings / Tracking -->
		if (device != null)
		{
			if (!lowLevelCheck)
				logger.info("Supply changed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
			else
				logger.info("Supply changed because number of level drops: " + toner.tonerThreshold + " for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);

			// A completed change clears both the change-suppressed and order-suppressed warnings
			// on the device.
			device.trackingWarningFlags = device.trackingWarningFlags & ~TrackingWarningFlags.TonerChangeSupressed.getValue();
			device.trackingWarningFlags = device.trackingWarningFlags & ~TrackingWarningFlags.TonerOrderSupressed.getValue();
			device.updateTimestamp();
		}
		// <-- Warnings / Tracking
	}

	/**
	 * Returns how many level-drop steps are enough to accept a change or order regardless of
	 * clicks. The default is minStepsDown. For two manufacturers matched by name, at levels of 60%
	 * or below, it is (100 - level) / 10 instead. For example, 30% gives 7.
	 */
	private int getMinStepsDown (NetworkDevice device, TonerLevel level)
	{
		int percentToMinus = minStepsDown;
		
		if( (device.isManufacturer("RICOH") || device.isManufacturer("NRG")) && level != null && level.tonerPercentLevel <= 60)
		{
		percentToMinus = (100 - level.tonerPercentLevel) / 10;
		}
		
		return percentToMinus;
	}
	
	
	/**
	 * Estimates how many pages the current supply should have produced by now, using pages per
	 * percent of an earlier span, weighting tables for low levels and a percentage reduction.
	 * buildTonerChange and buildTonerOrder compare the result against the pages actually printed.
	 */
	private class ClickCalculation
	{
		/**
		 * Pages printed over the reference span, for example a whole previous supply or the part's
		 * page reach.
		 */
		long lastClicks = 0;
		int lastInsertLevel = 0;
		int changeLevel = 0;
		int insertLevel = 0;
		int curLevel = 0;
		int fillingType = 0;
		int reduceFaktor = 0;

		int lastInsertLevelFactor = 0;
		int insertLevelFactor = 0;

		/**
		 * The base* fields are the working copies that calculate() uses. They start equal to the
		 * inputs and are inverted for filled supplies.
		 */
		int baseLastInsertLevel = 0;
		int baseChangeLevel = 0;
		int baseInsertLevel = 0;
		int baseCurLevel = 0;

		int lastDrop = 0;
		/**
		 * -1 means no step count was given; only values from 1 to 9 change the calculation.
		 */
		int stepsDown = -1;
		long fullSupplyClicks = 0;
		long calculatedClicks = 0;
		long neededClicks = 0;

		/**
		 * Any level passed as -99999 leaves the matching field at 0, so calculate() works with 0
		 * instead of that value.
		 */
		public ClickCalculation(long lastClicks, int lastInsertLevel, int changeLevel, int insertLevel, int curLevel, int fillingType, int reduceInPercent)
		{
			this.lastClicks = lastClicks;

			if (lastInsertLevel != -99999)
			{
				this.lastInsertLevel = lastInsertLevel;			
				this.baseLastInsertLevel = lastInsertLevel;

			}

			if (curLevel != -99999)
			{
				this.curLevel = curLevel;
				this.baseCurLevel = curLevel;
			}

			if (changeLevel != -99999)
			{
				this.changeLevel = changeLevel;
				this.baseChangeLevel = changeLevel;
			}

			if (insertLevel != -99999)
			{
				this.insertLevel = insertLevel;
				this.baseInsertLevel = insertLevel;
			}

			this.fillingType = fillingType;
			this.reduceFaktor = reduceInPercent;
		}

		/**
		 * Same as the other constructor, but also takes the toner's current number of level-drop
		 * steps, which can lower the change level by 10 in calculate().
		 */
		public ClickCalculation(long lastClicks, int lastInsertLevel, int changeLevel, int insertLevel, int curLevel, int fillingType, int reduceInPercent, int stepsDown)
		{
			this.lastClicks = lastClicks;

			if (lastInsertLevel != -99999)
			{
				this.lastInsertLevel = lastInsertLevel;
				this.baseLastInsertLevel = lastInsertLevel;
			}

			if (curLevel != -99999)
			{
				this.curLevel = curLevel;
				this.baseCurLevel = curLevel;
			}

			if (changeLevel != -99999)
			{
				this.changeLevel = changeLevel;
				this.baseChangeLevel = changeLevel;
			}

			if (insertLevel != -99999)
			{
				this.insertLevel = insertLevel;
				this.baseInsertLevel = insertLevel;
			}

			this.fillingType = fillingType;
			this.reduceFaktor = reduceInPercent;

			this.stepsDown = stepsDown;
		}

		/**
		 * Example for a used-up supply: lastClicks 10000, levels 100 to 0, insert 100, current 40,
		 * reduce 60. lastDrop is 100 and both factors are 100, so fullSupplyClicks = 10000/100*100
		 * = 10000. calculatedClicks is 10000/100*60 = 6000, and neededClicks is 6000/100*60 =
		 * 3600. Each step casts through float to long.
		 */
		public long calculate()
		{
			// Filled supplies count upward, so every level becomes its distance from 100 and the
			// same formula applies. For example, a current level of 70 becomes 30.
			if (fillingType == FillingTypes.getsFilled.getValue())
			{
				// Bei getting filled Faktor Level umdrehen
				baseLastInsertLevel = Math.abs(100 - lastInsertLevel);
				baseCurLevel = Math.abs(100 - curLevel);
				baseChangeLevel = Math.abs(100 - changeLevel);
				baseInsertLevel = Math.abs(100 - insertLevel);
			}

			// With 1 to 9 drop steps and a change level of at least 10, the change level is
			// lowered by 10, which widens lastDrop by 10 points. For example, a drop from 80 to 20
			// becomes 80 to 10, so lastDrop goes from 60 to 70.
			if (baseChangeLevel >= 10 && stepsDown > 0 && stepsDown < 10)
			{
				baseChangeLevel = baseChangeLevel - 10;
			}

			lastDrop = Math.abs(baseLastInsertLevel - baseChangeLevel);

			// A zero drop would divide by zero. Used-up supplies take 1 instead, and filled
			// supplies take 99.
			if (lastDrop == 0)
			{
				lastDrop = 1; // Nur ein Seitenwert
				
				if (fillingType == FillingTypes.getsFilled.getValue()) 
				{
					lastDrop = 99; // nearly a full level when nothing was filled
				}
			}

			lastInsertLevelFactor = getLastInsertlevelFactor(baseLastInsertLevel);
			insertLevelFactor = getInsertlevelFactor(baseInsertLevel);

			// Clicks per percent of the reference span, weighted by the start level's factor. For
			// example, 6000 clicks over a 60-point drop starting at level 25 gives 6000/60*60 =
			// 6000.
			fullSupplyClicks = (long) (((float) lastClicks / (float) lastDrop) * (float) lastInsertLevelFactor);

			// Ausgangswert aktueller Drop zu 100-Drop
			fullSupplyClicks = (long) ((float) fullSupplyClicks / 100 * insertLevelFactor);

			// Full SupplyClicks auf aktuelles Level anpassen
			calculatedClicks = (long) ((float) fullSupplyClicks / 100 * Math.abs(baseInsertLevel - baseCurLevel));

			neededClicks = (long) ((float) calculatedClicks / 100 * reduceFaktor);

			return neededClicks;
		}

		/**
		 * Weight for the start level of the reference span: 5, 10 or 15 for levels of 15 or below,
		 * then rising from 50 at 20 to 90 at 60, and 100 above 60. For example, a start level of
		 * 35 gives 70.
		 */
		private int getLastInsertlevelFactor(int lastInsertLevel)
		{
			int factor = 100;
			if (lastInsertLevel <= 5)
			{
				factor = 5;
			}
			else if (lastInsertLevel <= 10)
			{
				factor = 10;
			}
			else if (lastInsertLevel <= 15)
			{
				factor = 15;
			}
			else if (lastInsertLevel <= 20)
			{
				factor = 50;
			}
			else if (lastInsertLevel <= 30)
			{
				factor = 60;
			}
			else if (lastInsertLevel <= 40)
			{
				factor = 70;
			}
			else if (lastInsertLevel <= 50)
			{
				factor = 80;
			}
			else if (lastInsertLevel <= 60)
			{
				factor = 90;
			}

			return factor;
		}

		/**
		 * Weight for the insert level of the current supply: 50 up to 10, 60 up to 30, 70 up to
		 * 50, 80 up to 70, 90 up to 90, otherwise 100.
		 */
		private int getInsertlevelFactor(int insertLevel)
		{
			int factor = 100;
			if (insertLevel <= 10)
			{
				factor = 50;
			}
			else if (insertLevel <= 30)
			{
				factor = 60;
			}
			else if (insertLevel <= 50)
			{
				factor = 70;
			}
			else if (insertLevel <= 70)
			{
				factor = 80;
			}
			else if (insertLevel <= 90)
			{
				factor = 90;
			}

			return factor;
		}

		/**
		 * Lists inputs, factors and every intermediate result; the change and order builders write
		 * it to the log.
		 */
		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("ClickCalculation [lastClicks=");
			builder.append(lastClicks);
			builder.append(", lastInsertLevel=");
			builder.append(lastInsertLevel);
			builder.append(", changeLevel=");
			builder.append(changeLevel);
			builder.append(", insertLevel=");
			builder.append(insertLevel);
			builder.append(", curLevel=");
			builder.append(curLevel);
			builder.append(", fillingType=");
			builder.append(fillingType);
			builder.append(", reduceFaktor=");
			builder.append(reduceFaktor);
			builder.append(", lastInsertLevelFactor=");
			builder.append(lastInsertLevelFactor);
			builder.append(", insertLevelFactor=");
			builder.append(insertLevelFactor);
			builder.append(", baseLastInsertLevel=");
			builder.append(baseLastInsertLevel);
			builder.append(", baseChangeLevel=");
			builder.append(baseChangeLevel);
			builder.append(", baseInsertLevel=");
			builder.append(baseInsertLevel);
			builder.append(", baseCurLevel=");
			builder.append(baseCurLevel);
			builder.append(", lastDrop=");
			builder.append(lastDrop);
			builder.append(", fullSupplyClicks=");
			builder.append(fullSupplyClicks);
			builder.append(", calculatedClicks=");
			builder.append(calculatedClicks);
			builder.append(", neededClicks=");
			builder.append(neededClicks);
			builder.append("]");
			return builder.toString();
		}
	}

	@Override
	public TonerOrder buildTonerOrder(NetworkDevice deviceCtx, Toner currentToner, boolean orderChange, boolean orderPack, DeviceDefinition deviceDef) throws Exception
	{
		Logger logger = LogHandler.getHandler(LogManager.logger).logSnmp;

		if (deviceCtx.deviceType == DeviceTypes.SCLocalAgent.getValue())
			logger = LogHandler.getHandler(LogManager.logger).logLocalAgent;
		else if (deviceCtx.extServiceTypes == 5)
			logger = LogHandler.getHandler(LogManager.logger).logThinAgent;

		return buildTonerOrder(deviceCtx, currentToner, orderChange, orderPack, deviceDef, logger);
	}

	
	/**
	 * Places a toner order unless the click plausibility check finds too few pages since the last
	 * change, in which case the order is suppressed, recorded and null returned. Manual and pack
	 * orders skip the check. A successful order links the open change and marks the highest level
	 * as order-initiated.
	 */
	private TonerOrder buildTonerOrder(NetworkDevice device, Toner toner, boolean manualOrder, boolean packOrder, DeviceDefinition definition, Logger logger) 
			throws Exception {
		
		Logger orderLogger = LogHandler.getHandler(LogManager.logger).logSnmp;
		if (logger != null) orderLogger = logger;
		
		
		// Devices without an id get no order, and inactive devices get one only when it is manual.
		if (StringUtils.isNullOrEmpty0(device.deviceId)) return null;		// Device not managed -> nothing to do
		if ((device.inactive) && (!manualOrder)) return null; 				// Device inactive -> nothing to do
		
		PrintCounter maxCounter = device.printDevice.counters.getMaxCounter();
		// When the highest counter is missing or has id 0, the print device's last counter is used
		// instead.
		if (((maxCounter == null) || (maxCounter.counterId == 0)) && (device.printDevice.lastCounter != null)) {
			maxCounter = device.printDevice.lastCounter;
		}
		TonerLevel maxLevel = toner.tonerLevels.getMaxLevel();
		
		TonerChange maxUnChangedChange = toner.tonerChanges.getMaxUnChanged();
		TonerChange maxChangedChange = toner.tonerChanges.getMaxChanged();
		
		// Check order plausibility
		if (definition == null) definition = new DeviceDefinition();
       	// The plausibility check needs config permission, an open change and a counter. It is
       	// skipped for manual orders, pack orders, toners with an available serial check, and
       	// definitions that disable it.
       	if ((maxUnChangedChange != null) && (maxCounter != null) && (AgentManager.getInstance().getConfigHandler(this.agentId).getSnmpConfig().isCheckOrderPlausi()) 
				&& (!manualOrder) && (!packOrder) && (!toner.isSerialCheckAvailable()) && (!definition.isNoOrderPlausi())) {
			// Order plausibility check required
			if ((maxCounter.lifeCount != -99999L) && (maxCounter.lifeCount > 0)) {
				
				// Check state of suppliespart per Device to avoid unplausible order state
				boolean partCalcUsed = false;
				ClickCalculation partCalculation = null;
				ClickCalculation orderCalculation = null;
				
				// Same level direction and fallback doubling as in buildTonerChange: used-up
				// supplies go from 100 to 0, filled ones from 0 to 100.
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

				// Without a part there is no part calculation at all, and neededClicks stays at
				// the raw fallback.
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
						// Unlike the change path, the maximum level is not used as page reach
						// during data-injection test runs.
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
					// The fallback page count goes through the same modulo adjustment and
					// reduction as a real page reach.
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
				
				
				// The previous supply's usage is calculated with toner.tonerThreshold as
				// stepsDown, so 1 to 9 drop steps widen the last drop in ClickCalculation.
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
				
				// Pages printed since the last completed change, or since the open change's
				// insertion, counted with the same counter type as lastClicks.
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
				// Without a previous supply, both requirements are equal, so only neededClicks
				// decides.
				if (lastClicks == 0) lastClicks = neededClicks;		// If no last clicks available, use neededClicks from above
				
				if (useMaxDiffFaktor) {
					if (lastClicks < (long) (neededClicks / 100.0f * (100 - maxDiffClickFaktor))) {
						lastClicks = neededClicks;
					}
				}
				
				// The order is suppressed only when the pages printed are below both requirements
				// and fewer level-drop steps occurred than getMinStepsDown allows.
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
						// The device carries a TonerOrderSupressed warning until a later order or
						// change clears it.
						device.trackingWarningFlags |= TrackingWarningFlags.TonerOrderSupressed.getValue();
						device.updateTimestamp();
					}
					
					// The event is raised only when the toner was not already order-suppressed, so
					// a repeated check does not repeat the event.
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
					// A suppressed order returns null; callers such as checkForTonerPackOrder then
					// add nothing.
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
		// The order is added to the toner and stored before the flags change, so tonerOrderId is
		// available for the change link below.
		toner.tonerOrders.addTonerOrder(tonerOrder);
		AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerOrder(device, tonerOrder);
		
		toner.isTonerOrdered = true;
		toner.isPackOrder = packOrder;
		toner.isOrderSupressed = false;
		toner.isOrderCanceled = false;
		toner.isChangeSupressed = false;
		toner.isTonerChanged = false;
		toner.updateTimestamp();
		
		// The open change receives the order id, so buildTonerChange can later relate the change
		// to this order.
		TonerChange changeOrderChange = toner.tonerChanges.getMaxUnChanged();
		if (changeOrderChange != null) {
			changeOrderChange.tonerOrderId = tonerOrder.tonerOrderId;		// link last change with tonerOrder befor put to store
			changeOrderChange.updateTimestamp();
			AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerChange(device, changeOrderChange);
		}
		
		// If the highest level was suppressed or starts a new supply, a copy with id 0, current
		// counters and dates, and those marks cleared becomes the new level. The old level is kept
		// as lastLevel. The level then carries the order-initiated mark.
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

		// A placed order clears both suppression warnings on the device and logs whether it was a
		// pack order.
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

	/**
	 * Returns the filter entry "" (the localized "all manufacturers" label) followed by every
	 * manufacturer key of filterMap. The map is built on first use. Because filterMap is a
	 * TreeMap, its "" key sorts first and is emitted by the loop as well.
	 */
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

	/**
	 * Lists the models of one manufacturer key after the "all models" entry. A null manufacturer
	 * becomes "", which yields every model. Keys are upper-case, so the caller has to pass a
	 * manufacturer in the same form as stored in the map.
	 */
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
						// The manufacturer key is upper-case, while getByManufacturer gets the
						// device's original spelling.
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
			// Installs a TreeMap copy of the built map, so keys come out sorted and "" first.
			this.filterMap = new TreeMap<String,ArrayList<String>>(_filterMap);
		} finally {
			filterMapLock.releaseWriteLock();
		}
	}
	
	/**
	 * Same construction as buildFilterMap, but only for devices the user may see. The model lists
	 * still come from all managed devices of each manufacturer. The map is returned rather than
	 * stored.
	 */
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
			// Iterates over an array copy, so the supply part list itself is not iterated while
			// the map is built.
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

	
	@Override
	public List<StringValue> getLocations(UserLogin login) throws Exception
	{
		List<StringValue> result = new ArrayList<StringValue>();
		boolean groupMatched;
		StringValue loc;
		for(NetworkDevice device : getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()]))
		{
			groupMatched = false;
			if(login == null)
				groupMatched = true;
			else
				if(login.hasGroups())
				{
					for(String g : login.getGroupIds())
						if(device.groupId.equals(g))
						{	
							groupMatched = true;
							break;
						}
				}
				else
					groupMatched = true;
			
			if(groupMatched)
			{
				loc = null;
				
				if(device.location == null)
					loc = new StringValue("", "");
				else
					loc = new StringValue(device.location, device.location);
				
				// De-duplication relies on StringValue.contains, so two devices at the same
				// location yield one entry.
				if (!result.contains(loc))
					result.add(loc);
			}
		}
		
		Collections.sort(result, new Comparator<StringValue>() {
	        @Override
	        public int compare(StringValue o1, StringValue o2) {
	        	return o1.displayValue.compareToIgnoreCase(o2.displayValue);
	        }
	    });
		
		return result;
	}
	
	@Override
	public List<StringValue> getContractNos(UserLogin login) throws Exception
	{
		List<StringValue> result = new ArrayList<StringValue>();
		boolean groupMatched;
		StringValue loc;
		for(NetworkDevice device : getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()]))
		{
			groupMatched = false;
			if(login == null)
				groupMatched = true;
			else
				if(login.hasGroups())
				{
					for(String g : login.getGroupIds())
						if(device.groupId.equals(g))
						{	
							groupMatched = true;
							break;
						}
				}
				else
					groupMatched = true;
			
			if(groupMatched)
			{
				loc = null;
				
				if(device.contractNo == null)
					loc = new StringValue("", "");
				else
					loc = new StringValue(device.contractNo, device.contractNo);
				
				if (!result.contains(loc))
					result.add(loc);
			}
		}
		
		Collections.sort(result, new Comparator<StringValue>() {
	        @Override
	        public int compare(StringValue o1, StringValue o2) {
	        	return o1.displayValue.compareToIgnoreCase(o2.displayValue);
	        }
	    });
		
		return result;
	}
	
	@Override
	public List<StringValue> getCostCenters(UserLogin login) throws Exception
	{
		List<StringValue> result = new ArrayList<StringValue>();
		boolean groupMatched;
		StringValue loc;
		for(NetworkDevice device : getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()]))
		{
			groupMatched = false;
			if(login == null)
				groupMatched = true;
			else
				if(login.hasGroups())
				{
					for(String g : login.getGroupIds())
						if(device.groupId.equals(g))
						{	
							groupMatched = true;
							break;
						}
				}
				else
					groupMatched = true;
			
			if(groupMatched)
			{
				loc = null;
				
				if(device.printDevice.costCentre == null)
					loc = new StringValue("", "");
				else
					loc = new StringValue(device.printDevice.costCentre, device.printDevice.costCentre);
				
				if (!result.contains(loc))
					result.add(loc);
			}
		}
		
		Collections.sort(result, new Comparator<StringValue>() {
	        @Override
	        public int compare(StringValue o1, StringValue o2) {
	        	return o1.displayValue.compareToIgnoreCase(o2.displayValue);
	        }
	    });
		
		return result;
	}
	
	/**
	 * Lists the customer first under id "-1", followed by each contact location not already in the
	 * list, all with their full names.
	 */
	public List<StringValue> getContactLocations() throws SQLException
	{
		List<StringValue> result = new ArrayList<StringValue>();
		
		Contact customer = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
		result.add(new StringValue("-1", customer.fqName()));
		
		for (Iterator iterator = AgentManager.getInstance().getContactHandler(agentId).getLocations().iterator(); iterator.hasNext();)
		{
			Contact c = (Contact) iterator.next();
			StringValue newVal = new StringValue(c.contactId, c.fqName());
			if(!result.contains(newVal))
				result.add(newVal);
		}
		
		return result;
	}
	
	@Override
	public synchronized Contract getContract() throws Exception
	{
		if (contract == null)
			loadSystemContract();
		
		updateLastAccess();
		
		return contract;
	}
	@Override
	public synchronized void setContract(Contract pContract)
	{
		contract = pContract;
	}

	
	@Override
	public ScanResult addDevice(String ipAddress, boolean forcePrinter)	throws Exception
	{
		DeviceList deviceList = new DeviceList();
		boolean deviceFound = false;
		ScanResult result = null;
		NetworkDevice deviceExists = null;

		NetworkDevice device = new NetworkDevice(agentId);
		device.initPrintDevice();
		device.ipAddress = ipAddress;
		device.trackingWarningFlags |= TrackingWarningFlags.NotScanned.getValue();
		
		if(!StringUtils.isNullOrEmpty(device.ipAddress))
		{
			// Name and host name start as the IP. On the client side, the host name is then
			// replaced by the canonical DNS name, or by the plain host name when the canonical one
			// is empty.
			device.name = device.hostName = device.ipAddress;
			
			if(!AgentManager.getInstance().isServerSite())
			{
				InetAddress address = InetAddress.getByName(device.ipAddress);
				device.hostName = address.getCanonicalHostName();
			
				if(StringUtils.isNullOrEmpty(device.hostName))
					device.hostName = address.getHostName();
			}
			
			deviceExists = getManagedDevices().getLicensedActiveByIp(device.ipAddress);
			if(deviceExists != null && !deviceExists.isDeviceValidateError())
				deviceFound = true;
		}
		
		if(!deviceFound)
		{
			device.forcePrinter = forcePrinter;
			deviceList.add(device);
		}
		
		// The default result reports an existing device and stays unchanged when nothing was
		// queued for adding.
		result = new ScanResult(0,0,1, ThreadLocalizer.getRestLocalizer().deviceExists);
		
		if(deviceList.count() > 0)
		{
			ScanSettings settings = new ScanSettings(AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig());
			settings.scanMode = 99;
			// scanGroupHandling 0 is passed to handleFoundDevice. In addDevice it only matters
			// when group assignment leaves the device without a group.
			settings.scanGroupHandling = 0;
			
			if(!AgentManager.getInstance().isServerSite())
			{
				settings.log = LogHandler.getHandler(LogManager.logger).logSnmp;
				if(NetworkManager.getInstance() != null)
					result = NetworkManager.getInstance().scanDeviceList(deviceList, " for added Devices");
			}
			else
			{
				settings.log = LogManager.logger.getLog();
			}
			
			for(Iterator iterator = deviceList.iterator(); iterator.hasNext();)
			{
				NetworkDevice foundDevice = (NetworkDevice) iterator.next();
				handleFoundDevice(foundDevice, true, settings);
				
				// A scan that found no print devices sets resultCode to 2 after the device has
				// been handled.
				if(result.printDevices == 0)
					result.resultCode = 2;
			}
								
			buildFilterMap();
		}
		
		return result;
	}
	@Override
	public void addDevice(NetworkDevice device) throws Exception
	{
		boolean deviceFound = false;
		NetworkDevice deviceExists = null;

		if(!StringUtils.isNullOrEmpty(device.ipAddress))
		{
			device.trackingWarningFlags |= TrackingWarningFlags.NotScanned.getValue();
			
			if(StringUtils.isNullOrEmpty(device.name))
				device.name = device.ipAddress;
			
			InetAddress address = InetAddress.getByName(device.ipAddress);
			if(StringUtils.isNullOrEmpty(device.hostName))
			{
				device.hostName = address.getCanonicalHostName();
			
				if(StringUtils.isNullOrEmpty(device.hostName))
					device.hostName = address.getHostName();
			}
			
			deviceExists = getManagedDevices().getLicensedActiveByIp(device.ipAddress);
			if(deviceExists != null && !deviceExists.isDeviceValidateError())
				deviceFound = true;
		
			if(!deviceFound)
			{
				ScanSettings settings = new ScanSettings(AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig());
				settings.assignNewToGroup = false;
				settings.scanGroupHandling = 0;
				// firstTime=true suppresses the new-device notification and the added event in
				// addDevice.
				settings.firstTime = true;
				addManagedDevice(device, settings);
				
				buildFilterMap();
			}
			else
				throw new Exception("Device allready exists");
		}
	}
	@Override
	public void deleteDevice(NetworkDevice device, String deleteBy) throws Exception
	{
		AgentManager.getInstance().getLicenseHandler(agentId).removeLicense(device);

		if(device.managed)
			getManagedDevices().deleteDevice(device);
		else
			getUnmanagedDevices().deleteDevice(device);
		
		AgentManager.getInstance().getStoreHandler(agentId).deleteDevice(device, deleteBy);
	
		if(!AgentManager.getInstance().isServerSite())
		{
			try
			{
				AgentManager.getInstance().getEventHandler(agentId).addDeviceDeleted(device);
			}
			catch(Exception ex)
			{
				AgentErrorHandler.handleException(ex, device);
			}
			
			// service type 5: device is served through a thin agent
			if(device.extServiceTypes == 5)
			{
				String extAgentId = AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients().getDeviceAgentId(device.deviceId);
				if(!StringUtils.isNullOrEmpty(extAgentId))
				{
					// The toners are dropped from the print device before the sync data is sent,
					// so the thin agent receives the device without supplies.
					if(device.printDevice != null)
						device.printDevice.toners = null;
					
					ThinAgentCore.getInstance(agentId).sendSyncData(device, AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients().getDeviceAgentId(device.deviceId), AgentManager.getInstance().getStoreHandler(agentId), 0, null);
					
					AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients().removeThinDevice(device.deviceId);
					AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients().save("thinAgentClients", agentId);
					AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients().getDeviceSyncTimes().save("deviceSyncTimes", agentId);
				}
			}
		}

	}

	@Override
	public SupplyPartList loadSuppliesList(InputStream stream, String filename) throws Exception
	{
		SupplyPartList result = new SupplyPartList();
		String template = "/import/SupplyParts.xml";
		FieldReader reader = null;
		
		if(PathUtils.getFileExtension(filename).equals("xlsx"))
			reader = XLSFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath() + template);
		else
			reader = CSVFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath() + template);
		
		((IORenderer) reader).openIn(stream);
		((IORenderer) reader).readHeader();
		
		if(!reader.matchesDefinition())
			throw new Exception("Invalid input format");
		
		while(((IORenderer) reader).readLine())
		{
			SupplyPart part = new SupplyPart();
			reader.getFieldValues(part, null);
		
			part.tonerType = TonerTypes.get(reader.getFieldBySourceName("tonerTypeDesc").get()).getValue();
			part.tonerColor = TonerColors.get(reader.getFieldBySourceName("tonerColorDesc").get()).getValue();
			
			result.add(part);
		}
		
		return result;
	}
	@Override
	public void importSuppliesList(SupplyPartList parts, boolean cleanup) throws Exception
	{
		try
		{
			supplyUpdateLock.getWriteLock();
			
			int insertCount = 0, updateCount = 0;
			
			LogManager.logger.getLog().info("Importing SupplyPart List for agent: " + agentId);
			
			if(cleanup)
				cleanDuplicateParts(null);

			AgentStore store = AgentManager.getInstance().getStoreHandler(agentId).getStore();
			
			// Autocommit is off for the whole loop, and the finally block commits and restores it
			// even if a part fails halfway.
			store.getDataStore().connection.setAutoCommit( false );
			
			// For the embedded HSQL engine, the transaction log is switched off with a checkpoint
			// around the bulk write, and switched back on in the finally block.
			if(store.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded)	
			{
				store.execStatement("SET FILES LOG FALSE");
				store.execStatement("CHECKPOINT");
			}
			
			try
			{
				for(Iterator iterator = parts.iterator(); iterator.hasNext();)
				{
					SupplyPart part = (SupplyPart) iterator.next();
					SupplyPart oldPart = null;
					
					if(!StringUtils.isNullOrEmpty(part.partId))
					{
						oldPart = getSupplyParts().getById(part.partId);
					}
					
					if(oldPart == null)
						oldPart = getSupplyParts().getByPart(part);
						
					// A part that matches() the stored one is neither rewritten nor counted.
					if(oldPart != null)
					{
						if(!part.matches(oldPart))
						{
							AgentManager.getInstance().getStoreHandler(agentId).deletePart(oldPart);
							getSupplyParts().delete(oldPart);
	
							SupplyPart newPart = part.clonePart();
							newPart.updateTimestamp();
	
							getSupplyParts().add(newPart);
							AgentManager.getInstance().getStoreHandler(agentId).persistSupplyPart(newPart);
	
							// Open orders that still reference the old part id are given the new
							// part number and description where theirs are empty.
							updateOpenOrders(part, oldPart.partId);
	
							updateCount++;
						}
					}
					else
					{
						part = part.clonePart();
						AgentManager.getInstance().getStoreHandler(agentId).persistSupplyPart(part);
						getSupplyParts().add(part);
	
						insertCount++;
					}
				}
			}
			finally
			{
				if(store.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded)	
				{
					store.execStatement("CHECKPOINT");
					store.execStatement("SET FILES LOG TRUE");
				}
				
				store.getDataStore().connection.commit();
				store.getDataStore().connection.setAutoCommit( true );
			}

			// After the import, parts are reassigned on all devices and, on the server site, the
			// reassign command is also issued. The supply filter map is then rebuilt.
			reasignParts();
	    	
	    	if(AgentManager.getInstance().isServerSite())
	    		AgentManager.getInstance().getAgentHandlerHolder(agentId).getCommandHandler().runCmd(CommandEnum.ReasignParts, "", "", "");

	    	buildSupplyFilterMap();

	    	LogManager.logger.getLog().info(String.format("Updated %d parts / added %d new parts for agent: %s", updateCount, insertCount, agentId));

		}
		finally 
		{
			supplyUpdateLock.releaseWriteLock();
		}
	}
	
	@Override
	public void importNeededSupplyParts(SupplyPartList parts, boolean cleanup, Logger logger) throws Exception
	{
		try
		{
			int count = 0;
			
			supplyUpdateLock.getWriteLock();
			
			if(logger != null)
				logger.info("Importing needed SupplyParts for agent: " + agentId);
			else
				LogManager.logger.getLog().info("Importing needed SupplyParts for agent: " + agentId);
			
			if(cleanup)
				cleanDuplicateParts(logger);


			if(parts.size() > 0)
			{
				for(SupplyPart oldPart : getSupplyParts().toArray(new SupplyPart[getSupplyParts().size()]))
				{
					SupplyPart part = parts.getByPart(oldPart);
						
					if(part != null && !oldPart.matches(part))
					{
						AgentManager.getInstance().getStoreHandler(agentId).deletePart(oldPart);
						getSupplyParts().delete(oldPart);
	
						part = part.clonePart();
						part.updateTimestamp();
	
						getSupplyParts().add(part);
						AgentManager.getInstance().getStoreHandler(agentId).persistSupplyPart(part);
	
						updateOpenOrders(part, oldPart.partId);
	
						count++;
					}
				}
				
				if(count > 0)
				{
					reasignParts();
			    	
			    	if(AgentManager.getInstance().isServerSite())
			    		AgentManager.getInstance().getAgentHandlerHolder(agentId).getCommandHandler().runCmd(CommandEnum.ReasignParts, "", "", "");
				}
			}
			
			if(logger != null)
				logger.info(String.format("Updated %d parts  for agent: %s", count, agentId));
			else
				LogManager.logger.getLog().info(String.format("Updated %d parts  for agent: %s", count, agentId));
		}
		finally 
		{
			supplyUpdateLock.releaseWriteLock();
		}
	}
		
    @Override
    public void resetSuppliesList() throws Exception
    {
    	LogManager.logger.getLog().info("Resetting SupplyPart List for agent: " + agentId);
    	
    	getSupplyParts().getWriteLock();
    	try
    	{
	    	for(Iterator iterator = getSupplyParts().iterator(); iterator.hasNext();)
	    	{
	    		SupplyPart part = (SupplyPart) iterator.next();
	    		AgentManager.getInstance().getStoreHandler(agentId).deletePart(part);
			}
	    	
	    	getSupplyParts().clear();
    	}
    	finally
    	{
    		getSupplyParts().releaseWriteLock();
    	}
    	reasignParts();
    	
    	if(AgentManager.getInstance().isServerSite())
    		AgentManager.getInstance().getAgentHandlerHolder(agentId).getCommandHandler().runCmd(CommandEnum.ReasignParts, "", "", "");
    }
    @Override
    public void clearSuppliesList() throws Exception
    {
    	LogManager.logger.getLog().info("Clearing SupplyPart List for agent: " + agentId);
    	
    	getSupplyParts().getWriteLock();
    	try
    	{
	    	for(Iterator iterator = getSupplyParts().iterator(); iterator.hasNext();)
	    	{
	    		SupplyPart part = (SupplyPart) iterator.next();
	    		AgentManager.getInstance().getStoreHandler(agentId).deletePart(part);
			}
	    	
	    	getSupplyParts().clear();
    	}
    	finally
    	{
    		getSupplyParts().releaseWriteLock();
    	}
    }

    @Override
    public void cleanUnusedParts() throws Exception
    {
    	try
		{
    		supplyUpdateLock.getWriteLock();
    		
    		int count = 0;
    		
    		LogManager.logger.getLog().info("Removing unused Parts for agent: " + agentId);
    		
    		cleanDuplicateParts(null);
    		
    		reasignParts();
    		
    		List<SupplyPart> unusedParts = new ArrayList<SupplyPart>();
    		
    		unusedParts.addAll(getSupplyParts());
    		
    		for(Iterator iterator = getPrintDevices().iterator(); iterator.hasNext();)
    		{
    			NetworkDevice device = (NetworkDevice) iterator.next();
    			for(Iterator tonerIterator = device.printDevice.toners.iterator(); tonerIterator.hasNext();)
    			{
    				Toner toner = (Toner) tonerIterator.next();
    				// A part referenced by any toner of any device (managed or unmanaged) is kept.
    				if(unusedParts.contains(toner.getPart()))
    					unusedParts.remove(toner.getPart());
    			}
    		}
    		
    		AgentStore store = AgentManager.getInstance().getStoreHandler(agentId).getStore();
    		
    		store.getDataStore().connection.setAutoCommit( false );
    		
			if(store.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded)	
			{
				store.execStatement("SET FILES LOG FALSE");
				store.execStatement("CHECKPOINT");
			}

    		try
    		{
	    		for(SupplyPart part : unusedParts)
	    		{
	        		AgentManager.getInstance().getStoreHandler(agentId).deletePart(part);
	    			getSupplyParts().remove(part);
	
	    			count++;
	    		}
    		}
			finally
			{
    			if(store.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded)	
    			{
    				store.execStatement("CHECKPOINT");
    				store.execStatement("SET FILES LOG TRUE");
    			}

				store.getDataStore().connection.commit();
				store.getDataStore().connection.setAutoCommit( true );
			}


    		reasignParts();
    		
    		if(AgentManager.getInstance().isServerSite())
        		AgentManager.getInstance().getAgentHandlerHolder(agentId).getCommandHandler().runCmd(CommandEnum.ReasignParts, "", "", "");

    		LogManager.logger.getLog().info(String.format("Removed %d unneeded parts for agent: %s", count, agentId));
		}
		finally 
		{
			supplyUpdateLock.releaseWriteLock();
		}
    }
    
    @Override
    public void reasignParts() throws Exception
    {
		managedDevices.getReadLock();
		try
		{
			for(Iterator iterator = managedDevices.iterator(); iterator.hasNext();)
            {
				NetworkDevice device = (NetworkDevice) iterator.next();
            	try
            	{
                	device.reassignParts();
            	}
            	catch (Exception ex)
            	{
            		ErrorHandler.handleException(ex);
            	}
			}
		}
		finally 
		{
			managedDevices.releaseReadLock();
		}
		
		unmanagedDevices.getReadLock();
		try
		{
			for(Iterator iterator = unmanagedDevices.iterator(); iterator.hasNext();)
            {
				NetworkDevice device = (NetworkDevice) iterator.next();
            	try
            	{
                	device.reassignParts();
            	}
            	catch (Exception ex)
            	{
            		ErrorHandler.handleException(ex);
            	}
			}
		}
		finally 
		{
			unmanagedDevices.releaseReadLock();
		}
		
    	if(AgentManager.getInstance().isServerSite())
    		AgentManager.getInstance().getAgentHandlerHolder(agentId).getCommandHandler().runCmd(CommandEnum.ReasignParts, "", "", "");
    }

	
	/**
	 * For each group of parts that getAllByPart reports as the same part, keeps one and deletes
	 * the others. A part with tonerIndex above 0 is preferred as the keeper, else the first one
	 * found. Before deletion the keeper takes each duplicate's non-empty part number, a page reach
	 * when its own is 0, a coverage other than 5, a non-zero maximum level, false query, order and
	 * interpolate-allowed flags, and a true force-interpolate flag.
	 */
	private void cleanDuplicateParts(Logger log) throws Exception {
		if(log != null)
			log.info("Cleaning possible duplicate parts for agent: " + agentId);
		else 
			LogManager.logger.getLog().info("Cleaning possible duplicate parts for agent: " + agentId);
		int count = 0;
		// Iterates over an array copy, because duplicates are deleted from the live list inside
		// the loop.
		for(SupplyPart part : getSupplyParts().toArray(new SupplyPart[getSupplyParts().size()])) { // loop all
			List<SupplyPart> list = getSupplyParts().getAllByPart(part);
			if(list.size() > 1) { // found several with same part-id
				SupplyPart keep = null;
				// find a preferred main part
				for(SupplyPart sp : list) {
					if(sp.tonerIndex > 0) {
						keep = sp;
						break;
					}
				}
				if(keep == null) // no preferred part, simply pick the first
					keep = list.get(0);
				// take best from all
				for(SupplyPart sp : list) {
					// skip the main part
					if(sp.partId.equalsIgnoreCase(keep.partId)) continue;
					// found data to keep
					if(!StringUtils.isNullOrEmpty(sp.supplyPartNo)) 
						keep.supplyPartNo = sp.supplyPartNo;
					if(sp.supplyPagesReach > 0 && keep.supplyPagesReach == 0)
						keep.supplyPagesReach = sp.supplyPagesReach;
					if(keep.supplyPagesCoverage == 5 && sp.supplyPagesCoverage != 5)
						keep.supplyPagesCoverage = sp.supplyPagesCoverage;
					if(keep.tonerMaxLevel == 0 && sp.tonerMaxLevel != 0)
						keep.tonerMaxLevel = sp.tonerMaxLevel;
					if(keep.querySupply && !sp.querySupply)
						keep.querySupply = sp.querySupply;
					if(keep.orderSupply && !sp.orderSupply)
						keep.orderSupply = sp.orderSupply;
					if(keep.allowInterpolate && !sp.allowInterpolate)
						keep.allowInterpolate = sp.allowInterpolate;
					if(!keep.forceInterpolate && sp.forceInterpolate)
						keep.forceInterpolate = sp.forceInterpolate;
					// delete dup
					getSupplyParts().delete(sp);
					AgentManager.getInstance().getStoreHandler(agentId).deletePart(sp);
					count++;
				}
				// save the changes
				keep.updateTimestamp();
				AgentManager.getInstance().getStoreHandler(agentId).persistSupplyPart(keep);
			}
		}
		if(log != null)
			log.info(String.format("Cleaned %d duplicate parts for agent: %s", count, agentId));
		else 
			LogManager.logger.getLog().info(String.format("Cleaned %d duplicate parts for agent: %s", count, agentId));
	}

	/**
	 * Looks a device up by the first identifier it has, in this order: MAC, serial number, host
	 * name, IP. Each is checked in the managed list before the unmanaged one. Later identifiers
	 * are not tried when an earlier one is set but finds nothing.
	 */
	public NetworkDevice findDevice(NetworkDevice dev) throws Exception {
		NetworkDevice checkDevice = null;
		// look up by mac, serial number, hostname or ip, whichever is set first
		if(!StringUtils.isNullOrEmpty(dev.macAddress)) {
			checkDevice = getManagedDevices().getByMac(dev.macAddress);
			if(checkDevice == null) 
				checkDevice = getUnmanagedDevices().getByMac(dev.macAddress);
		}
		else if(!StringUtils.isNullOrEmpty(dev.printDevice.serialNo)) {
			checkDevice = getManagedDevices().getBySerialNo(dev.printDevice.serialNo);
			if(checkDevice == null) 
				checkDevice = getUnmanagedDevices().getBySerialNo(dev.printDevice.serialNo);
		}
		else if(!StringUtils.isNullOrEmpty(dev.hostName)) {
			checkDevice = getManagedDevices().getByHostname(dev.hostName);
			if(checkDevice == null) 
				checkDevice = getUnmanagedDevices().getByHostname(dev.hostName);
		}
		else if(!StringUtils.isNullOrEmpty(dev.ipAddress)) {
			checkDevice = getManagedDevices().getByIp(dev.ipAddress);
			if(checkDevice == null) 
				checkDevice = getUnmanagedDevices().getByIp(dev.ipAddress);
		}
		return checkDevice;
	}

	@Override
	public ScanResult importDeviceList(InputStream inputStream, String fileName, String user) throws Exception {
		String standardHeader = "/import/Armada.xml";
		String extendedHeader = "/import/DeviceList.xml";
		
		boolean standardFormat = true;
		ScanResult scanResult = null;
		DeviceList newDevices = new DeviceList();
		DeviceList towDevices = new DeviceList();
		int countMissing = 0;
		LogManager.logger.getLog().info(String.format("DeviceList import of file: %s for agent: %s started by User: %s", fileName, agentId, user));
		FieldReader file = null;
		if(PathUtils.getFileExtension(fileName).equals("xlsx")) { // Excel file
			XLSFile xmlFile = XLSFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath()+standardHeader);
			xmlFile.openIn(inputStream);
			xmlFile.readHeader();
			// When the header does not fit the standard template, the extended template is loaded
			// and the already opened input is copied into it; the extended column handling is then
			// used.
			if(!xmlFile.matchesDefinition()) { // the import file does not match the standard definition
				XLSFile inFile = xmlFile; // preserve first, load extended def now and copy the lines
				xmlFile = XLSFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath()+extendedHeader);
				xmlFile.copyInput(inFile);
				standardFormat = false;
			}
			file = xmlFile;
		} 
		else { // CSV file
			CSVFile csvFile = CSVFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath()+standardHeader);
			csvFile.openIn(inputStream);
			csvFile.readHeader();
			if(!csvFile.matchesDefinition()) { // the import file does not match the standard definition
				CSVFile inFile = csvFile; // preserve first, load extended def now and copy the lines
				csvFile = CSVFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath()+extendedHeader);
				csvFile.copyInput(inFile);
				standardFormat = false;
			}
			file = csvFile;
		}
		if(file.matchesDefinition()) {
			while (((IORenderer) file).readLine()) {
				// createDevice
				NetworkDevice device = new NetworkDevice(agentId);
				device.printDevice = new PrintDevice(device);
				// read settings from the import file
				file.getFieldValues(device, null);
				file.getFieldValues(device.printDevice, null);
				file.getFieldValues(device.printDevice.contract, null);
				String contractTypeName = "";
				device.trackingWarningFlags |= TrackingWarningFlags.NotScanned.getValue(); // mark all imported devices as not scanned
				// we need a hostname or ipadress for processing
				if(StringUtils.isNullOrEmpty(device.ipAddress) && StringUtils.isNullOrEmpty(device.hostName)) {
					continue;
				}
				boolean deviceInRule = false;
				NetworkDevice checkDevice = null;
				// Existing devices are found through the first identifier present in the row,
				// using the same order as findDevice.
				if(!StringUtils.isNullOrEmpty(device.macAddress)) { // check if requested device already exists
					checkDevice = getManagedDevices().getByMac(device.macAddress);
					if(checkDevice == null) checkDevice = getUnmanagedDevices().getByMac(device.macAddress);
					if(checkDevice != null) deviceInRule = true;
				}
				else if(!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) { // check if requested device already exists
					checkDevice = getManagedDevices().getBySerialNo(device.printDevice.serialNo);
					if(checkDevice == null) checkDevice = getUnmanagedDevices().getBySerialNo(device.printDevice.serialNo);
					if(checkDevice != null) deviceInRule = true;
				}
				else if(!StringUtils.isNullOrEmpty(device.hostName)) { // check if requested device already exists
					checkDevice = getManagedDevices().getByHostname(device.hostName);
					if(checkDevice == null) checkDevice = getUnmanagedDevices().getByHostname(device.hostName);
					if(checkDevice != null) deviceInRule = true;
				}
				else if(!StringUtils.isNullOrEmpty(device.ipAddress)) { // check if requested device already exists
					checkDevice = getManagedDevices().getByIp(device.ipAddress);
					if(checkDevice == null) checkDevice = getUnmanagedDevices().getByIp(device.ipAddress);
					if(checkDevice != null) deviceInRule = true;
				}
				else {
					LogHandler.getHandler(LogManager.logger).logScan.warning(String.format("Device on line: %d skipped, because of missing mac, hostname and ip address", ((IORenderer) file).getLine()));
				}
				// continue parsing device import
				if(standardFormat) {
					if(!StringUtils.isNullOrEmpty(device.hostName))
						device.name = device.hostName;
					else
						device.name = device.ipAddress;
					if(!StringUtils.isNullOrEmpty(device.ipAddress))
						device.hostName = device.ipAddress;
				}
				else {
		        	if(StringUtils.isNullOrEmpty(device.hostName)) device.hostName = device.ipAddress;
		        	if(StringUtils.isNullOrEmpty(device.name)) device.name = device.ipAddress;
		        	contractTypeName = file.getFieldBySourceName("contractTypeName").get();
				}
				
				// A new device is queued only if the row does not also ask for deletion. A named
				// group is found or created, and recipient groups and contract type are read only
				// from the extended format.
				if(!deviceInRule) { // add new rule
					if(file.getFieldBySourceName("delete").getBool()) continue; // dont add as new if its designated to be deleted
					// check and set the Group
					device.groupId = getGroupId(file.get(file.getFieldBySourceName("groupName").getName()));
					if(StringUtils.isNullOrEmpty(device.groupId)) {
						device.groupId = "0";
					}
					device.deviceAdded = new Timestamp((new Date()).getTime()); // override the default timeStamp
					// read deviceRecipientGroups
					if(!standardFormat) {
						device.managerGroupId = parseRecipientGroupString(file.get(file.getFieldBySourceName("managerGroup").getName()), file.get(file.getFieldBySourceName("managerGroupEmail").getName()), "manager");
						device.supplyGroupId = parseRecipientGroupString(file.get(file.getFieldBySourceName("supplyGroup").getName()), file.get(file.getFieldBySourceName("supplyGroupEmail").getName()), "supplier");
						device.serviceGroupId = parseRecipientGroupString(file.get(file.getFieldBySourceName("serviceGroup").getName()), file.get(file.getFieldBySourceName("serviceGroupEmail").getName()), "service");
						
						if(!StringUtils.isNullOrEmpty(contractTypeName))
							device.contractType = DeviceContractTypes.getByName(contractTypeName).getValue(); // create Contract
					}
					// A device without a MAC uses its host name as MAC.
					if(StringUtils.isNullOrEmpty(device.macAddress))
						device.macAddress = device.hostName;
					newDevices.add(device);
				} else { // change existing rule
					boolean changedData = false;
					boolean locationChanged = false;

					// An existing device marked for deletion is deleted and counted in
					// missingPrintDevices of the result.
					if(file.getFieldBySourceName("delete").getBool()) { // designated to be deleted
						deleteDevice(checkDevice, "importDeviceList");
						countMissing++;
						continue;
					}
					
					// check and set the Managed flag
					if(checkDevice.managed != device.managed) {
						checkDevice.managed = device.managed;
						changedData = true;
						if(device.managed) {
							getUnmanagedDevices().remove(checkDevice);
							getManagedDevices().add(checkDevice);
						} else {
							getManagedDevices().remove(checkDevice);
							getUnmanagedDevices().add(checkDevice);
						}
					}
					// set the changed device data
					if(!StringUtils.isNullOrEmpty(device.name)) {
						checkDevice.name = device.name;
						changedData = true;
						locationChanged = true;
					}
					if(!StringUtils.isNullOrEmpty(device.hostName)) {
						checkDevice.hostName = device.hostName;
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.ipAddress)) {
						checkDevice.ipAddress = device.ipAddress;
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.printDevice.printerName)) {
						checkDevice.printDevice.printerName = device.printDevice.printerName;
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.printDevice.inventoryNo)) {
						// For the text fields below, an empty cell leaves the stored value
						// unchanged and "-" clears it.
						checkDevice.printDevice.inventoryNo = device.printDevice.inventoryNo.equals("-") ? "" : device.printDevice.inventoryNo; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.printDevice.serviceId)) {
						checkDevice.printDevice.serviceId = device.printDevice.serviceId.equals("-") ? "" : device.printDevice.serviceId; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.printDevice.costCentre)) {
						checkDevice.printDevice.costCentre = device.printDevice.costCentre.equals("-") ? "" : device.printDevice.costCentre; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) {
						checkDevice.printDevice.serialNo = device.printDevice.serialNo.equals("-") ? "" : device.printDevice.serialNo; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.macAddress)) {
						checkDevice.macAddress = device.macAddress.equals("-") ? "" : device.macAddress; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.location)) {
						checkDevice.location = device.location.equals("-") ? "" : device.location; // yes we allow to set empty instead of not updating...
						changedData = true;
						locationChanged = true;
					}
					if(!StringUtils.isNullOrEmpty(device.building)) {
						checkDevice.building = device.building.equals("-") ? "" : device.building; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.floor)) {
						checkDevice.floor = device.floor.equals("-") ? "" : device.floor; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.room)) {
						checkDevice.room = device.room.equals("-") ? "" : device.room; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.reference1)) {
						checkDevice.reference1 = device.reference1.equals("-") ? "" : device.reference1; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.reference2)) {
						checkDevice.reference2 = device.reference2.equals("-") ? "" : device.reference2; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.reference3)) {
						checkDevice.reference3 = device.reference3.equals("-") ? "" : device.reference3; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.servicePartner)) {
						checkDevice.servicePartner = device.servicePartner.equals("-") ? "" : device.servicePartner; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					// updateLocationFromBFR may rebuild the location from building, floor and
					// room; a true result counts as a location change.
					if(checkDevice.updateLocationFromBFR()) {
						locationChanged = true;
					}
					if(!StringUtils.isNullOrEmpty(device.contact)) {
						checkDevice.contact = device.contact.equals("-") ? "" : device.contact; // yes we allow to set empty instead of not updating...
						changedData = true;
						locationChanged = true;
					}
					if(!StringUtils.isNullOrEmpty(device.printDevice.operator)) {
						checkDevice.printDevice.operator = device.printDevice.operator.equals("-") ? "" : device.printDevice.operator; // yes we allow to set empty instead of not updating...
						changedData = true;
						locationChanged = true;
					}
					// The contract contingents and thresholds are always copied from the row, so
					// an empty cell overwrites them with whatever default the parsed row holds.
					if(checkDevice.printDevice.contract.contingentMono != device.printDevice.contract.contingentMono) {
						checkDevice.printDevice.contract.contingentMono = device.printDevice.contract.contingentMono; 
						changedData = true;
					}
					if(checkDevice.printDevice.contract.contingentColor != device.printDevice.contract.contingentColor) {
						checkDevice.printDevice.contract.contingentColor = device.printDevice.contract.contingentColor; 
						changedData = true;
					}
					if(checkDevice.printDevice.contract.contingentThresholdMono != device.printDevice.contract.contingentThresholdMono) {
						checkDevice.printDevice.contract.contingentThresholdMono = device.printDevice.contract.contingentThresholdMono; 
						changedData = true;
					}
					if(checkDevice.printDevice.contract.contingentThresholdColor != device.printDevice.contract.contingentThresholdColor) {
						checkDevice.printDevice.contract.contingentThresholdColor = device.printDevice.contract.contingentThresholdColor; 
						changedData = true;
					}
					// read general GroupId
					String newGroupId = getGroupId(file.get(file.getFieldBySourceName("groupName").getName()));
					if(StringUtils.isNullOrEmpty(checkDevice.groupId)) {
						checkDevice.groupId = "0";
						changedData = true;
					}
					if(StringUtils.isNullOrEmpty(newGroupId)) {
						newGroupId = "0";
					}
					if(!StringUtils.isNullOrEmpty0(newGroupId) && !checkDevice.groupId.equals(newGroupId)) {
						checkDevice.groupId = newGroupId;
						changedData = true;
					}
					// read deviceRecipientGroups
					if(!standardFormat) {
						String newManagerGroupId = parseRecipientGroupString(file.get(file.getFieldBySourceName("managerGroup").getName()), file.get(file.getFieldBySourceName("managerGroupEmail").getName()), "manager");
						if(!newManagerGroupId.equals(checkDevice.managerGroupId)) {
							checkDevice.managerGroupId = newManagerGroupId;
							changedData = true;
						}
						String newSupplyGroupId = parseRecipientGroupString(file.get(file.getFieldBySourceName("supplyGroup").getName()), file.get(file.getFieldBySourceName("supplyGroupEmail").getName()), "supplier");
						if(!newSupplyGroupId.equals(checkDevice.supplyGroupId)) {
							checkDevice.supplyGroupId = newSupplyGroupId;
							changedData = true;
						}
						String newServiceGroupId = parseRecipientGroupString(file.get(file.getFieldBySourceName("serviceGroup").getName()), file.get(file.getFieldBySourceName("serviceGroupEmail").getName()), "service");
						if(!newServiceGroupId.equals(checkDevice.serviceGroupId)) {
							checkDevice.serviceGroupId = newServiceGroupId;
							changedData = true;
						}
						String newCounterNotifyRecipientGroupId = parseRecipientGroupString(file.get(file.getFieldBySourceName("counterRecipientGroup").getName()), file.get(file.getFieldBySourceName("counterRecipientGroupEmail").getName()), "supplier");
						if(!newCounterNotifyRecipientGroupId.equals(checkDevice.counterNotificationRecipientGroupId)) {
							checkDevice.counterNotificationRecipientGroupId = newCounterNotifyRecipientGroupId;
							changedData = true;
						}
						String newCounterClearRecipientGroupId = parseRecipientGroupString(file.get(file.getFieldBySourceName("clearingRecipientGroup").getName()), file.get(file.getFieldBySourceName("clearingRecipientGroupEmail").getName()), "supplier");
						if(!newCounterClearRecipientGroupId.equals(checkDevice.counterClearingRecipientGroupId)) {
							checkDevice.counterClearingRecipientGroupId = newCounterClearRecipientGroupId;
							changedData = true;
						}

						if(!StringUtils.isNullOrEmpty(contractTypeName)) { // create Contract
							checkDevice.contractType = DeviceContractTypes.getByName(contractTypeName).getValue();
							changedData = true;
						}
						if(!device.contractNo.equals(checkDevice.contractNo)) {
							checkDevice.contractNo = device.contractNo;
							changedData = true;
						}
					}
					// Location-related changes on a managed device are marked pendingSet when SNMP
					// updates are allowed. On the client side the device is also queued for the
					// SNMP write after the loop.
					if(locationChanged && AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isAllowDataUpdate() && checkDevice.managed) {
						checkDevice.trackingWarningFlags |= TrackingWarningFlags.pendingSet.getValue();
						if(!AgentManager.getInstance().isServerSite()) // we do not send the set to server
							towDevices.add(checkDevice);
					}
					if(changedData) {
						try {
							checkDevice.updateTimestamp();
							AgentManager.getInstance().getStoreHandler(agentId).persistDevice(checkDevice);
						} catch (Exception ex) { AgentErrorHandler.logError("Agent: " + agentId + " Failed to save imported data", checkDevice); }
					}
					// This message is logged for every existing device, including those whose data
					// was just updated.
					LogManager.logger.getLog().warning(String.format("Agent: %s Device %s - %s skipped,  because it already exists", agentId, device.hostName, device.ipAddress));
				}
			}
			((IORenderer) file).closeIn();
			LogManager.logger.getLog().info(String.format("Finished DeviceList import of file: %s for agent: %s", fileName, agentId));
		}
		else {
			throw new Exception(ThreadLocalizer.getRestLocalizer().invalidInputFormat);
		}
			// Existing devices are written over SNMP before the new devices are scanned.
			if(towDevices.count() > 0)
				setDeviceData(towDevices, "Set Management data");
			scanResult = new ScanResult(0, 0, -1, ThreadLocalizer.getRestLocalizer().noNewDevices);
			scanResult.missingPrintDevices = countMissing;
			// scan and add the new devices
			if(newDevices.count() > 0) {
				LogManager.logger.getLog().info(String.format("Starting Devicescan for new added Devices from DeviceList import of file: %s for agent: %s", fileName, agentId));
				if(NetworkManager.getInstance() != null)
					scanResult = NetworkManager.getInstance().scanDeviceList(newDevices, " from Devicelist");
				else {
					scanResult = new ScanResult(0, newDevices.size(), 0);
				}
				for (Iterator iterator = newDevices.iterator(); iterator.hasNext();) {
					NetworkDevice device = (NetworkDevice) iterator.next();
					try {
						ScanSettings settings = new ScanSettings(AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig());
						settings.assignNewToGroup = false;
						settings.scanGroupHandling = 0; // do not modify groups on scan
						settings.log = LogHandler.getHandler(LogManager.logger).logSnmp;
						// resultCode is overwritten for each new device, so it holds the status of
						// the last one handled.
						scanResult.resultCode = handleFoundDevice(device, device.managed, settings);
					} catch (Exception e) { AgentErrorHandler.handleException(e, device); }
				}
				LogManager.logger.getLog().info(String.format("Finished Devicescan for new added Devices from DeviceList import of file: %s for agent: %s", fileName, agentId));
			} else {
				LogManager.logger.getLog().info(String.format("No new added Devices found in DeviceList import of file: %s for agent: %s", fileName, agentId));
			}
		buildFilterMap();
		return scanResult;
	}

	
	/**
	 * Finds or creates the recipient group named in value. When emailRecipients is given, the
	 * group's recipients of the mapped contact type are replaced by the listed entries. New
	 * recipients are created; known ones get their mail, company and flags updated. Returns the
	 * group id, "-1" when value is empty or the group is the default for that contact type.
	 */
	private String parseRecipientGroupString(String value, String emailRecipients,String contactType) throws Exception {
	    
	    	RecipientGroup targetGroup;
	    	RecipientGroup emptyGroup;
	    	Recipient foundRecipient;
	    	Recipient newRecipient;
	    
        	// Format je Eintrag: [Name1 Name2 {Flags}#Firma]Mail oder nur Mail
        	
	    	Pattern recipientPattern = Pattern.compile("\\[{1}([^\\s#]*)[\\s]*([^#]*)[#]?([^\\]]*)\\]{1}(.*)");
            // Splits a name part such as "second {01}" into the name ("second") and a flag string
            // of 0s and 1s ("01").
            Pattern typeFlagPattern = Pattern.compile("([^\\s\\{]*)[\\s]*[\\{][\\s]?([01^\\}]*)\\}");
            String groupId = "-1"; // default
            
            if (StringUtils.isNullOrEmpty(value)==false) 
            {
               groupId = this.getRecipientGroupId(value);
               targetGroup = AgentManager.getInstance().getContactHandler(agentId).getRecipientGroup(groupId);
               emptyGroup = new RecipientGroup();
               BeanUtils.copyObject(targetGroup, emptyGroup);

               if (StringUtils.isNullOrEmpty(emailRecipients)==false) {
            	   
            	   // 1. vorhandene Recipients vom Typ löschen
            	   int recipientType = ContactTypes.Other.getValue();
            	   switch (contactType) {
					case "manager":
						recipientType = ContactTypes.Manager.getValue();
						break;
					case "supplier":
						recipientType = ContactTypes.Supplier.getValue();
						break;
					case "service":
						recipientType = ContactTypes.Supplier.getValue();
						break;
					default:
						break;
            	   }
            	   
            	   Recipient[] existingRecipients =
            			   (Recipient[]) targetGroup.getRecipients().getByType(
            					   ContactTypes.get(recipientType)).toArray(
            					   new Recipient[targetGroup.getRecipients().getByType(
                       					   				ContactTypes.get
                       					   					(recipientType)).size()]);
            	   for (Recipient existingRecipient : existingRecipients) {
            		   targetGroup.removeRecipient(existingRecipient);
            	   }
            	   
            	   // 2. neue Recipients überprüfen, ob sie neu sind und in die Gruppe einbinden
            	   
            	   String cellValues[] = emailRecipients.split("(?<!\\\\),");

            	   for(String str: cellValues){ 
            		   
            		   str=str.replaceAll("\\\\,","\\,");
            		   newRecipient = new Recipient();
            		   newRecipient.contactType = recipientType;
            		   newRecipient.setTypeDefaults();
            		   String typeFlagValue = "";

            		   Matcher recipientValues = recipientPattern.matcher(str.trim().toString()); 
            		   // Bracketed entries are parsed into name1, name2 (with optional flags),
            		   // company after "#", and the text after "]" as mail. For example, "[first
            		   // second {01}#company]mailbox" gives first, second, flags 01, company and
            		   // mailbox. Entries without brackets use the text before "@" as name1 and
            		   // the whole entry as mail.
            		   if (recipientValues.find()) {
            			   
            			   newRecipient.name1 = recipientValues.group(1);
            			   newRecipient.name2 = recipientValues.group(2);
            			   
            			   Matcher typeFlagValues = typeFlagPattern.matcher(recipientValues.group(2).trim().toString()); 
            			   if (typeFlagValues.find()) {
            				   newRecipient.name2 = typeFlagValues.group(1);
            				   typeFlagValue = typeFlagValues.group(2);
            				   newRecipient.setTypeFlags(typeFlagValue);
            			   }
            			   newRecipient.company = recipientValues.group(3);
            			   newRecipient.mail = recipientValues.group(4);
            		   }
            		   else {
            			   newRecipient.name1 = str.split("@")[0].trim();
            			   newRecipient.mail = str.trim(); 
            		   }

            		   // A recipient equal to an existing one is reused and updated instead of
            		   // duplicated; findEqual decides equality.
            		   foundRecipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().findEqual(newRecipient);
            		   if (foundRecipient == null) {
            			   // neuen Recipient anlegen und in alle Listen einbinden
            			   AgentManager.getInstance().getStoreHandler(agentId).persistContact(newRecipient);
            			   AgentManager.getInstance().getContactHandler(agentId).getRecipients().add(newRecipient);
            			   targetGroup.addRecipient(newRecipient);
            		   }
            		   else {
            			   targetGroup.addRecipient(foundRecipient);
            			   targetGroup.updateTimestamp();
            			   boolean persist = false;
            			   if (StringUtils.isNullOrEmpty(newRecipient.mail)==false) {
            				   foundRecipient.mail = newRecipient.mail;
            				   foundRecipient.updateTimestamp();
            				   persist = true;
            			   }
            			   if (StringUtils.isNullOrEmpty(newRecipient.company)==false) {
            				   foundRecipient.company = newRecipient.company;
            				   foundRecipient.updateTimestamp();
            				   persist = true;
            			   }
            			   if (StringUtils.isNullOrEmpty(typeFlagValue)==false) {
            				   foundRecipient.setTypeFlags(typeFlagValue);
            				   foundRecipient.updateTimestamp();
            				   persist = true;
            			   }
            			   
            			   if (persist) {
            				   AgentManager.getInstance().getStoreHandler(agentId).persistContact(foundRecipient);
            			   }
            		   }

            	   }
            	   AgentManager.getInstance().getStoreHandler(agentId).persistRecipientGroup(targetGroup);

               }

               // A group that is the default for the requested contact type is returned as "-1"
               // rather than its own id.
               switch (contactType) {
					case "manager":
						if (targetGroup.isDefaultManager == true) {
						    groupId = "-1";
						}
						break;
					case "supplier":
						if (targetGroup.isDefaultSupply == true) {
						    groupId = "-1";
						}
						break;
					case "service": 
					    if (targetGroup.isDefaultService == true) {
						    groupId = "-1";
						}
						break;
					default:
						break;
            	}
  
            }
        return groupId;
    }
    
    /**
     * Returns the trimmed name of the first group in the list, or "" when the list is empty or the
     * first group or its name is null.
     */
    public String buildGroupString(RecipientGroupList groupList) {
    	
    	RecipientGroup selectedGroup;
 
    	if (groupList.size()==0) {
    		return "";
    	}
    	
		selectedGroup = (RecipientGroup) groupList.get(0);
			
		if (selectedGroup==null) {
			return "";
		}
		
		if (selectedGroup.groupName==null) {
			return "";
		}
		return selectedGroup.groupName.trim();
    }
    
    /**
     * Formats the first group's recipients into the bracket format that parseRecipientGroupString
     * reads, with entries separated by ", " and commas in names and company escaped with a
     * backslash. Recipients without mail are skipped.
     */
    public String buildMailString(RecipientGroupList groupList) throws InterruptedException {
    	
		RecipientGroup selectedGroup;
 
    	if (groupList.size()==0) {
    		return "";
    	}
    	
		selectedGroup = (RecipientGroup) groupList.get(0);
			
		if (selectedGroup==null) {
			return "";
		}

		String emailString="";
		
		for (Recipient recipient : (ArrayList<Recipient>)selectedGroup.getRecipients()) {

			if (StringUtils.isNullOrEmpty(recipient.mail)) {
				continue;
			}
			
			String tmpMailString="";

			if (emailString != "") {
				tmpMailString = tmpMailString + ", ";
			}
			
			tmpMailString = tmpMailString + "[";

			if (StringUtils.isNullOrEmpty(recipient.name1)==false) {
				tmpMailString = tmpMailString + recipient.name1.trim().replaceAll("\\,","\\\\,") + " ";
			}
			if (StringUtils.isNullOrEmpty(recipient.name2)==false) {
				tmpMailString = tmpMailString + recipient.name2.trim().replaceAll("\\,","\\\\,");
			}
			if (StringUtils.isNullOrEmpty(recipient.company)==false) {
				tmpMailString = tmpMailString.trim() + "#" + recipient.company.trim().replaceAll("\\,","\\\\,");
			}
			tmpMailString = tmpMailString.trim() + "]";

			if (StringUtils.isNullOrEmpty(recipient.mail)==false) {
				tmpMailString = tmpMailString + recipient.mail.trim();
			}
			// An entry that reduced to empty brackets is left out.
			if (tmpMailString.equals(", []")==false && tmpMailString.equals("[]")==false) {
				emailString = emailString + tmpMailString;
			}
		}
		return emailString;
    }
    
	/**
	 * Returns the id of the group with this name (case-insensitive), creating and persisting a new
	 * group when none exists. An empty name returns null.
	 */
	public String getGroupId(String value) throws Exception {
	    
    	DeviceGroup newGroup;
	    
    	if (StringUtils.isNullOrEmpty(value)==true) {
            return null;
        }
	    
    	DeviceGroup group = getDeviceGroups().getByNameCI(value);
        if (group == null) {
            newGroup = new DeviceGroup(agentId);
            newGroup.groupName = value;
            getDeviceGroups().add(newGroup);
            AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(newGroup);
            group = newGroup;
        }
        return group.groupId;
    }
	
	/**
	 * Returns the id of the recipient group with this name (case-insensitive), creating and
	 * persisting one when none exists. An empty name returns null.
	 */
	private String getRecipientGroupId(String value) throws Exception {
	    
    	RecipientGroup newGroup;
	    
    	if (StringUtils.isNullOrEmpty(value)==true) {
            return null;
        }
        RecipientGroup group = AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups().getByNameCI(value);
        if (group == null) {
            newGroup = new RecipientGroup();
            newGroup.groupName = value;
            newGroup.agentId = agentId;
            AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups().add(newGroup);
            AgentManager.getInstance().getStoreHandler(agentId).persistRecipientGroup(newGroup);
            group = newGroup;
        }
        return group.groupId;
    }
	
	@Override
	public void exportDeviceList(OutputStream outStream, Map<String,Object> filters, String tenant, RenderType renderType) throws Exception {
		
		FieldRenderer templateRenderer = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate("../import/DeviceList", "",renderType);
     	templateRenderer.setReportName(tenant);
     	((IORenderer) templateRenderer).openOut(outStream);
     	
			for (NetworkDevice device :getPrintDevices().getFiltered(filters)) { 
	    		
		    	templateRenderer.clearFieldValues();
		    	
		    	templateRenderer.fillFieldValues(device, null);
		    	templateRenderer.fillFieldValues(device.printDevice, null);
		    	
		    	templateRenderer.setFieldValueBySourceName("", "contractTypeName", (DeviceContractTypes.get(device.contractType).name()));
				templateRenderer.fillFieldValues(device.getGroup(), null);
				templateRenderer.fillFieldValues(device.printDevice.contract,null);
				templateRenderer.setFieldValueBySourceName("supplyGroup", this.buildGroupString(device.getSupplyGroups()));
				templateRenderer.setFieldValueBySourceName("serviceGroup", this.buildGroupString(device.getServiceGroups()));
				templateRenderer.setFieldValueBySourceName("managerGroup", this.buildGroupString(device.getManagerGroups()));
				templateRenderer.setFieldValueBySourceName("counterRecipientGroup", this.buildGroupString(device.getCounterNotificationRecipientGroups()));
				templateRenderer.setFieldValueBySourceName("clearingRecipientGroup", this.buildGroupString(device.getCounterClearingRecipientGroups()));
				templateRenderer.setFieldValueBySourceName("supplyGroupEmail", this.buildMailString(device.getSupplyGroups()));
				templateRenderer.setFieldValueBySourceName("serviceGroupEmail", this.buildMailString(device.getServiceGroups()));
				templateRenderer.setFieldValueBySourceName("managerGroupEmail", this.buildMailString(device.getManagerGroups()));
				templateRenderer.setFieldValueBySourceName("counterRecipientGroupEmail", this.buildMailString(device.getCounterNotificationRecipientGroups()));
				templateRenderer.setFieldValueBySourceName("clearingRecipientGroupEmail", this.buildMailString(device.getCounterClearingRecipientGroups()));
				
				// A device whose threshold lookup throws is exported with an empty threshold name
				// instead of aborting the export.
				String value = "";
				try {
					value = device.getTonerOrderThresholdValue().getThresholdName();
				}
				catch (Exception e) {
				}
				templateRenderer.setFieldValueBySourceName("orderThreshold", value);
				value = "";
				try {
					value = device.getTonerOrderPackThresholdValue().getThresholdName();
				}
				catch (Exception e) {
				}
				templateRenderer.setFieldValueBySourceName("packOrderThreshold", value);
				value = "";
				try {
					value = device.getTonerChangeThresholdValue().getThresholdName();
				}
				catch (Exception e) {
				}
				templateRenderer.setFieldValueBySourceName("changeThreshold", value);
				
	     		((IORenderer) templateRenderer).renderLine();
	    	}
	    	
	    	((IORenderer) templateRenderer).closeOut();
    }
    
	@Override
    public void exportSuppliesList(OutputStream outStream, String tenant, RenderType renderType) throws Exception {
		
		FieldRenderer templateRenderer = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate("../import/SupplyParts", "",renderType);
     	templateRenderer.setReportName(tenant);
     	((IORenderer) templateRenderer).openOut(outStream);
     	
     	for (SupplyPart supplyPart :getSupplyParts().sortByManuModel()) {
     		templateRenderer.clearFieldValues();

     		templateRenderer.fillFieldValues(supplyPart, null);
	    	
     		if (!StringUtils.isNullOrEmpty(supplyPart.tonerDescription)) {
     			templateRenderer.setFieldValueBySourceName("tonerDescription", supplyPart.tonerDescription.replaceAll(";", ","));
     		}
     		if (!StringUtils.isNullOrEmpty(supplyPart.supplyPartDescription)) {
     			templateRenderer.setFieldValueBySourceName("supplyPartDescription", supplyPart.supplyPartDescription.replaceAll(";", ","));
     		}
				
     		templateRenderer.setFieldValueBySourceName("tonerColorDesc", supplyPart.getTonerColorName());
			templateRenderer.setFieldValueBySourceName("tonerTypeDesc", supplyPart.getTonerTypeName());
     		((IORenderer) templateRenderer).renderLine();
     	}
     	((IORenderer) templateRenderer).closeOut();
    }
    
    @Override
	public void updateOpenOrders(SupplyPart supplyPart) throws Exception {
    	
    	Toner toner;
    	TonerOrder tonerOrder;
    	
    	NetworkDevice[] managedDevices = getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()]);
    	
        for (NetworkDevice device : managedDevices) {

        	if (device.printDevice==null) {
        		continue;
        	}
        	
        	toner = device.printDevice.toners.getByPartId(supplyPart.partId);
	        
        	if (toner==null) {
	        	continue;
	        }
	        
	        tonerOrder = toner.tonerOrders.getMaxId();
	        if (tonerOrder==null) {
	        	continue;
	        }

    		if (tonerOrder.tonerOrderSend==false && tonerOrder.erpHandled == false && tonerOrder.orderCanceled==false) {
    			boolean update = false; 
    			if (StringUtils.isNullOrEmpty(tonerOrder.supplyPartNo)==true) {
    				tonerOrder.supplyPartNo = supplyPart.supplyPartNo;
    				tonerOrder.updateTimestamp();
    				update = true;
    			}
    			if (StringUtils.isNullOrEmpty(tonerOrder.supplyPartDescription)==true) {
    				tonerOrder.supplyPartDescription = supplyPart.supplyPartDescription;
    				tonerOrder.updateTimestamp();
    				update = true;
    			}
    			if (update==true) {
    				AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(device, tonerOrder);
    			}
    		}
    	}
    }
    
    /**
     * Same as the one-argument overload, but finds toners by the given supplyPartId. Used after a
     * part was replaced, so that orders on the old id get the new part's data.
     */
    public void updateOpenOrders(SupplyPart supplyPart,String supplyPartId) throws Exception {

    	Toner toner;
    	TonerOrder tonerOrder;
    	
    	NetworkDevice[] managedDevices = getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()]);
    	
        for (NetworkDevice device : managedDevices) {

        	if (device.printDevice==null) {
        		continue;
        	}
        	
        	toner = device.printDevice.toners.getByPartId(supplyPartId);
	        
        	if (toner==null) {
	        	continue;
	        }
	        
	        tonerOrder = toner.tonerOrders.getMaxId();
	        if (tonerOrder==null) {
	        	continue;
	        }
    		
	        if (tonerOrder.tonerOrderSend==false && tonerOrder.erpHandled == false && tonerOrder.orderCanceled==false) {
    			boolean update = false; 
    			if (StringUtils.isNullOrEmpty(tonerOrder.supplyPartNo)==true) {
    				tonerOrder.supplyPartNo = supplyPart.supplyPartNo;
    				tonerOrder.updateTimestamp();
    				update = true;
    			}
    			if (StringUtils.isNullOrEmpty(tonerOrder.supplyPartDescription)==true) {
    				tonerOrder.supplyPartDescription = supplyPart.supplyPartDescription;
    				tonerOrder.updateTimestamp();
    				update = true;
    			}
    			if (update==true) {
    				AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(device, tonerOrder);
    			}
    		}
    	}
    }
    
    @Override
	public void updateSupplyInserts(SupplyPart supplyPart) throws Exception {
    	
    	Toner toner;
    	
    	NetworkDevice[] managedDevices = getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()]);
    	
        for (NetworkDevice device : managedDevices) {

        	if (device.printDevice==null) {
        		continue;
        	}
        	
        	toner = device.printDevice.toners.getByPartId(supplyPart.partId);
	        
        	if (toner==null) {
	        	continue;
	        }

        	toner.updateInsertPart(supplyPart, true);
        }
    }
    
    /**
     * Empties and drops the cached collections and the contract, so the next getter reloads them.
     * The counter-name list and supplyFilterMap keep their values.
     */
    public void clearData() {
    	
    	if (managedDevices != null) {
	    	managedDevices.clear();
    	}
    	if (unmanagedDevices != null) {
	    	unmanagedDevices.clear();
    	}
    	if (missingPrintDevices != null) {
	    	missingPrintDevices.clear();
    	}
    	if (foundPrintDevices != null) {
	    	foundPrintDevices.clear();
    	}
    	if (foundOtherDevices != null) {
	    	foundOtherDevices.clear();
    	}
    	if (deviceGroups != null) {
	    	deviceGroups.clear();
    	}
    	if (supplyParts != null) {
	    	supplyParts.clear();
    	}
    	if (filterMap != null) {
    		filterMap.clear();
    	}
    	managedDevices = null;
    	unmanagedDevices = null;
    	missingPrintDevices = null;
    	foundPrintDevices = null;
    	deviceGroups = null;
    	supplyParts = null;
    	foundOtherDevices = null;
    	filterMap = null;
    	contract = null;
    }
    
    
	@Override
	public void swapDevice(NetworkDevice device) throws Exception {
		
		String ip = NetworkManager.getInstance()
				.getUpdatedIp(device).getHostAddress();
		DeviceList scanList = new DeviceList();
		NetworkDevice newDevice = new NetworkDevice(agentId);
		newDevice.initPrintDevice();
		newDevice.ipAddress = ip;
		newDevice.name = newDevice.hostName = newDevice.ipAddress;
		newDevice.trackingWarningFlags |= TrackingWarningFlags.NotScanned
				.getValue();
		scanList.add(newDevice);

		ScanSettings scanSettings = new ScanSettings(AgentManager.getInstance()
				.getConfigHandler(agentId).getNetworkConfig());
		scanSettings.assignNewToGroup = false;
		scanSettings.scanGroupHandling = 0;
		ScanResult result = NetworkManager.getInstance().scanDeviceList(
				scanList, "");
		if (newDevice.isReachable == false
				|| result.resultCode != 0) {
			throw new LoggedException(
					ThreadLocalizer.getRestLocalizer().deviceNotReachable);
		}
		// Throws only when both MAC and serial number are unchanged; the same hardware cannot be
		// swapped onto itself.
		if (device.macAddress.equals(newDevice.macAddress)
				&& device.printDevice.serialNo
						.equals(newDevice.printDevice.serialNo)) {
			throw new Exception(ThreadLocalizer.getRestLocalizer().deviceExists);
		}
		// The old device's license is released and stored before the new device is licensed.
		device.useLicense = false;
		device.updateTimestamp();
		try {
			AgentManager.getInstance().getStoreHandler(agentId)
					.persistDevice(device);
		} catch (Exception ex) {
			AgentErrorHandler.logError("Failed to save Device.", device);
			throw ex;
		}

		// The scanned hardware may already be known. It is looked up by serial then MAC, first
		// among managed devices, then among unmanaged ones, and reused rather than added twice.
		NetworkDevice existingDevice = getManagedDevices().getBySerialNo(
				newDevice.printDevice.serialNo);

		if (existingDevice == null) {
			existingDevice = getManagedDevices()
					.getByMac(newDevice.macAddress);
		}
		if (existingDevice == null) {
			existingDevice = getUnmanagedDevices().getBySerialNo(
					newDevice.printDevice.serialNo);
		}
		if (existingDevice == null) {
			existingDevice = getUnmanagedDevices().getByMac(
					newDevice.macAddress);
		}

		if (existingDevice != null) {
			if (existingDevice.managed == false) {
				existingDevice.managed = true;
				getUnmanagedDevices().remove(existingDevice);
				getManagedDevices().add(existingDevice);
			}

			existingDevice.useLicense = true;
			AgentManager.getInstance().getLicenseHandler(agentId)
					.applyLicense(existingDevice);
			existingDevice.updateTimestamp();
			existingDevice.updateScannedData(newDevice);
			newDevice = existingDevice;
		} else {
			// add the new device
			addManagedDevice(newDevice, scanSettings);
		}

		// Copies the swap properties of both the device and its print device from the old record
		// to the new one.
		syncSwapProperties(device, newDevice);
		syncSwapProperties(device.printDevice, newDevice.printDevice);

		newDevice.updateTimestamp();
		try {
			AgentManager.getInstance().getStoreHandler(agentId)
					.persistDevice(newDevice);
		} catch (Exception ex) {
			AgentErrorHandler.logError("Failed to save Device.", newDevice);
			throw ex;
		}

		updateSnmpData(newDevice);
	}

	/**
	 * Walks the class and each superclass and copies every field annotated with DeviceSwapProperty
	 * through BeanUtils, so inherited annotated fields are copied too.
	 */
	private void syncSwapProperties(Object fromObject, Object toObject)
			throws IllegalArgumentException, IllegalAccessException,
			NoSuchFieldException {

		// Get the class
		Class cls = fromObject.getClass();

		do {
			// iterate over all fields
			for (Field field : cls.getDeclaredFields()) {
				if (field.isAnnotationPresent(DeviceSwapProperty.class) == true) {
					BeanUtils.setProperty(toObject, field,
							BeanUtils.getProperty(fromObject, field));
				}
			}
			cls = cls.getSuperclass();
		} while (cls != null);
	}
	 
    /**
     * Builds the map on first use and returns the stored map itself, without taking filterMapLock.
     */
    public Map<String, ArrayList<String>> getFilterMap() throws Exception {
		if (filterMap == null) {
			buildFilterMap();
		}
		return filterMap;
	}
	
	@Override
	public void removeDuplicateSupplies() throws Exception {
		for (NetworkDevice device : getPrintDevices() ) {
			removeDuplicateSupplies(device);
		}
	}

	@Override
	public void removeDuplicateSupplies(NetworkDevice device)  throws Exception {
		
		try {
		    LockManager.getInstance().getTrackTaskLock();
	        LockManager.getInstance().getUpstreamTaskLock();
	        LockManager.getInstance().getDownstreamTaskLock();
	        
	        device.removeDuplicateSupplies();
		}
		finally {
			LockManager.getInstance().freeTrackTaskLock();
			LockManager.getInstance().freeUpstreamTaskLock();
			LockManager.getInstance().freeDownstreamTaskLock();
		}
	    
	}
	@Override
	public synchronized boolean isColorLevelCounterEnabled() {
		return colorLevelCounterEnabled;
	}

	@Override
	public synchronized void setColorLevelCounterEnabled(boolean colorLevelCounterEnabled) {
		this.colorLevelCounterEnabled = colorLevelCounterEnabled;
	}

	@Override
	public synchronized boolean isExtendedCounterEnabled() {
		return extendedCounterEnabled;
	}

	@Override
	public synchronized void setExtendedCounterEnabled(boolean extendedCounterEnabled) {
		this.extendedCounterEnabled = extendedCounterEnabled;
	}

	@Override
	public  synchronized DeviceChangesTracker getDeviceChangesTracker() {
		return deviceChangesTracker;
	}

	public synchronized void setDeviceChangesTracker(
			DeviceChangesTracker deviceChangesTracker) {
		this.deviceChangesTracker = deviceChangesTracker;
	}

	public synchronized void setDeviceGroups(GroupList deviceGroups) {
		this.deviceGroups = deviceGroups;
	}

	@Override
	public synchronized TCounterList getTCounterNames() {
		return tCounterNames;
	}

	public synchronized void setTCounterNames(TCounterList tCounterNames) {
		this.tCounterNames = tCounterNames;
	}
}
