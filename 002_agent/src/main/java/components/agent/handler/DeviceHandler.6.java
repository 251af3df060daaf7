package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.agent.store.AgentStore;
import components.agent.thinagent.ThinAgentCore;
import components.base.error.ErrorHandler;
import components.base.locking.ReadWriteLockObject;
import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.contacts.Contact;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.objects.StringValue;
import components.common.store.DbEngineTypes;
import components.common.templates.FieldReader;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.XLSFile;
import components.core.device.Contract;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.device.list.SupplyPartList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.interfaces.CommandEnum;
import components.core.locale.ThreadLocalizer;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;
import java.io.InputStream;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class DeviceHandler implements IDeviceHandler {

	protected String agentId;
	
	private Contract contract;
	
	private DeviceList managedDevices;
	private DeviceList unmanagedDevices;

	private ReadWriteLockObject supplyUpdateLock = new ReadWriteLockObject();
	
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
		
		result = new ScanResult(0,0,1, ThreadLocalizer.getRestLocalizer().deviceExists);
		
		if(deviceList.count() > 0)
		{
			ScanSettings settings = new ScanSettings(AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig());
			settings.scanMode = 99;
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
			
			store.getDataStore().connection.setAutoCommit( false );
			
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
					
					oldPart = getSupplyParts().getByPart(part);
						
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


}
