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

public class DeviceHandler implements IDeviceHandler {

	private ReadWriteLockObject filterMapLock = new ReadWriteLockObject();
	private ReadWriteLockObject supplyFilterMapLock = new ReadWriteLockObject();
	
	private ReadWriteLockObject supplyUpdateLock = new ReadWriteLockObject();


	protected String agentId;
	protected Date lastAccess;
	protected boolean dataLoaded = false;
	
	private boolean colorLevelCounterEnabled = false;
	private boolean extendedCounterEnabled = false;

	private DeviceHandler() {}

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
		lastAccess = new Timestamp(new Date().getTime());
	}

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
		
		try {
			if(AgentManager.getInstance().isServerSite())
				AgentManager.getInstance().getStoreHandler(agentId).getStore().loadDeviceChangedItems();
		} catch (Exception e) {		
			LogManager.logger.getLog().severe("Unable get tracked DeviceChanges from Database. ");
		}
		

		dataLoaded = true;
		this.updateLastAccess();
		LogManager.logger.getLog().info("--> Finished loading Device data for agent: " + agentId + "!");
	}
	
	
	@Override
	public DeviceGroup createGroupFromLocation(Location location, String groupId, String groupName, String ipRangeList) throws Exception{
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
			deviceGroups.add(deviceGroup);
		}else
			deviceGroup.groupName = groupName; //update only groupName
		
		AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(deviceGroup);
		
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
		if(managedDevices == null & loadOnDemand)
			loadManagedDevices();
		updateLastAccess();

		return managedDevices;
	}
	
	@Override
	public DeviceList getUnmanagedDevices() throws Exception{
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

	public void loadManagedDevices() throws Exception{
		managedDevices = new DeviceList();
		try
		{
			managedDevices.getWriteLock();
			AgentManager.getInstance().getStoreHandler(agentId).loadManagedDevices(managedDevices);

			//apply license info to managed devices
			AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(managedDevices);
			
			colorLevelCounterEnabled = managedDevices.isFetchColorLevelCountersEnabled();
			extendedCounterEnabled = managedDevices.isFetchExtendedCountersEnabled();
		}
		finally
		{
			managedDevices.releaseWriteLock();
		}
	}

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

	private DeviceChangesTracker deviceChangesTracker = new DeviceChangesTracker();
	private GroupList deviceGroups;
	private DeviceList managedDevices;
	private DeviceList unmanagedDevices;
	private DeviceList missingPrintDevices;
	private DeviceList foundPrintDevices;
	private DeviceList foundOtherDevices;

	private TCounterList tCounterNames;
	private SupplyPartList supplyParts;

	private int lastClickFaktor = 60;
	private int partClickFaktor = 60;
	private int maxDiffClickFaktor = 25;
	private boolean useMaxDiffFaktor = false;
	private int minStepsDown = 20;
	private boolean useMonoCounters = false;
	private boolean useColorCounters = true;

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

		if (snmpDevices.count() > 0)
			snmpDeviceUpdater.updateDevices(snmpDevices, null, agentId, -1);
		if (localAgentDevices.count() > 0)
			localAgentDeviceUpdater.updateDevices(localAgentDevices, null, agentId, -1);
		

		try {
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

	private Map<String, ArrayList<String>> filterMap;
	private Map<String, ArrayList<String>> supplyFilterMap;

	private Contract contract;


}
