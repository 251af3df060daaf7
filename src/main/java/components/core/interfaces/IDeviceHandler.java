/*
 * Declares the operations an agent offers on its devices. These cover the print, managed,
 * unmanaged, found and missing device lists, groups and supply parts, fetching device data and
 * persisting what was fetched, and adding, importing, exporting, swapping and deleting devices. It
 * also supplies the manufacturer, model, location, contract and cost-centre lists used for
 * filtering. Most methods declare a plain Exception, so callers must handle failures generically.
 */
package components.core.interfaces;

import components.common.backend.login.UserLogin;
import components.common.objects.StringValue;
import components.common.tplRenderer.RenderType;
import components.core.changedItems.DeviceChangesTracker;
import components.core.device.Contract;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterList;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

/** Access to the devices, groups and supplies of an agent. */
public interface IDeviceHandler
{
	void saveDeviceFile(NetworkDevice device, String fileName) throws XMLStreamException, IOException, JAXBException;
	void initData() throws Exception;
	DeviceList getPrintDevices() throws Exception;
	DeviceList getManagedDevices() throws Exception;
	/**
	 * The overload with loadOnDemand lets the caller pass that choice explicitly; the no-argument
	 * form takes no such flag.
	 */
	DeviceList getManagedDevices(boolean loadOnDemand) throws Exception;
	DeviceList getUnmanagedDevices() throws Exception;
	/**
	 * Unlike the list getters above, the found and missing lists declare no checked exception.
	 */
	DeviceList getFoundPrintDevices();
	DeviceList getFoundOtherDevices();
	DeviceList getMissingPrintDevices();
	GroupList getDeviceGroups() throws Exception;
	SupplyPartList getSupplyParts() throws Exception;
	/**
	 * Both fetchDeviceData overloads take the agent id and return a boolean, one for a whole
	 * DeviceList and one for a single device.
	 */
	boolean fetchDeviceData(DeviceList devices, String agentId) throws Exception;
	boolean fetchDeviceData(NetworkDevice device, String agentId) throws Exception;
	void persistFetchedDeviceData(NetworkDevice device) throws SQLException;
	/**
	 * The flagged overloads name which kinds of data were fetched (toner levels, counters, media
	 * paths or trays, covers, alerts, console, status); the nine-argument one has an extended-scan
	 * flag where this one has status, and adds checkSupplies.
	 */
	void persistFetchedDeviceData(NetworkDevice device, boolean isTonerLevel, boolean isCounter, boolean isMediaPath, boolean isCover, boolean isAlert, boolean isConsole, boolean isStatus) throws SQLException;
	void persistFetchedDeviceData( NetworkDevice targetDevice, boolean fetchedToners, boolean fetchedCounters, boolean fetchedTrays, boolean fetchedCovers, boolean fetchedAlerts, boolean fetchedConsole, boolean fetchedExtendedScan, boolean checkSupplies) throws SQLException;
	void updateDevicesCustomer() throws Exception;
	int handleFoundDevice(NetworkDevice device, boolean managed, ScanSettings settings) throws Exception;
	/**
	 * Besides Exception it lists IllegalAccessException and NoSuchFieldException, so callers
	 * catching them separately must place those catches before the general one.
	 */
	NetworkDevice updateDeviceBean(NetworkDevice device, String sc_username) throws IllegalAccessException, NoSuchFieldException, Exception;
	String updateSnmpData(NetworkDevice device) throws Exception;
	NetworkDevice getDeviceById(String deviceId) throws Exception;
	DeviceGroup getGroupById(String devGroupId);
	/**
	 * The device manufacturer and model lists take a UserLogin, while the supply lists below do
	 * not.
	 */
	ArrayList<StringValue> getManufacturers(UserLogin user) throws Exception;
	ArrayList<StringValue> getModels(String manufaturer, UserLogin user) throws Exception;
	ArrayList<StringValue> getSupplyManufacturers() throws Exception;
	ArrayList<StringValue> getSupplyModels(String manufaturer) throws Exception;
	/**
	 * Two filter-map builders, one for devices and one for supplies, both with no arguments and no
	 * result.
	 */
	void buildFilterMap() throws Exception;
	void buildSupplyFilterMap() throws Exception;
	/**
	 * Locations, contract numbers and cost centres are each listed per UserLogin.
	 */
	List<StringValue> getLocations(UserLogin login) throws Exception;
	List<StringValue> getContractNos(UserLogin login) throws Exception;
	List<StringValue> getCostCenters(UserLogin login) throws Exception;
	/**
	 * Getter and setter for the Contract; only the getter declares Exception.
	 */
	Contract getContract() throws Exception;
	void setContract(Contract pContract);
	/**
	 * Adding by IP address takes a forcePrinter flag and returns a ScanResult, while adding a
	 * NetworkDevice returns nothing.
	 */
	ScanResult addDevice(String ipAddress, boolean forcePrinter) throws Exception;
	void addDevice(NetworkDevice device) throws Exception;
	void deleteDevice(NetworkDevice device, String deleteBy) throws Exception;
	/**
	 * Import reads an InputStream together with its file name and the acting user, and reports a
	 * ScanResult, the same type that adding by address returns.
	 */
	ScanResult importDeviceList(InputStream inputStream, String fileName, String user) throws Exception;
	/**
	 * Export writes to an OutputStream for a tenant in the given RenderType, filtered by a
	 * String-keyed map; the supplies export below takes no filters.
	 */
	void exportDeviceList(OutputStream outStream, Map<String,Object> filters, String tenant, RenderType renderType) throws Exception;
	void exportSuppliesList(OutputStream outStream, String tenant, RenderType renderType) throws Exception;
	void updateOpenOrders(SupplyPart supplyPart) throws Exception;
	void updateSupplyInserts(SupplyPart supplyPart) throws Exception;
	void swapDevice(NetworkDevice device) throws Exception;
	/**
	 * Two boolean properties, each with a getter and a setter, for colour-level counters and
	 * extended counters.
	 */
	boolean isColorLevelCounterEnabled();
	void setColorLevelCounterEnabled(boolean colorLevelCounterEnabled);
	boolean isExtendedCounterEnabled();
	void setExtendedCounterEnabled(boolean extendedCounterEnabled);
	DeviceChangesTracker getDeviceChangesTracker();
	TCounterList getTCounterNames();
}
