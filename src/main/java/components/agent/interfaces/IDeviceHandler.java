/*
 * Extends the core device-handler contract with agent-side operations on device groups, supply
 * part lists, and toner orders and changes. Every declared method throws a checked Exception, so
 * callers must handle failure. Groups are built from Location objects, supply lists are read from
 * an InputStream with a file name, and toner work is done per NetworkDevice, often together with
 * its DeviceDefinition.
 */
package components.agent.interfaces;

import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.definition.DeviceDefinition;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.netscan.ScanSettings;

import java.io.InputStream;
import java.util.List;
import java.util.logging.Logger;

public interface IDeviceHandler extends components.core.interfaces.IDeviceHandler {
    /**
     * Overload of the next method that also takes a shortcut name; both return the DeviceGroup
     * built for the location.
     */
    DeviceGroup createGroupFromLocation(Location location, String groupName, String co, String shortcutName) throws Exception;

    DeviceGroup createGroupFromLocation(Location location, String groupName, String co) throws Exception;

    /**
     * Takes a whole LocationList and returns nothing, unlike the single-location overloads.
     */
    void createGroupsFromLocations(LocationList locationList) throws Exception;

    void deleteGroup(DeviceGroup group, String reason) throws Exception;

    GroupList getDeviceGroups(String context, boolean withDevices) throws Exception;

    GroupList getDeviceGroupsWithCounter() throws Exception;

    void loadDeviceGroups() throws Exception;

    void assignDeviceGroup(NetworkDevice device, ScanSettings scanSettings, boolean noReassign) throws Exception;

    /**
     * The SupplyPartList returned here is the same type that importSuppliesList and
     * importNeededSupplyParts take as input.
     */
    SupplyPartList loadSuppliesList(InputStream inputStream, String fileName) throws Exception;

    void importSuppliesList(SupplyPartList supplyPartList, boolean noOverwrite) throws Exception;

    /**
     * Takes a Logger as a parameter, unlike the other supply methods.
     */
    void importNeededSupplyParts(SupplyPartList supplyPartList, boolean fullImport, Logger log) throws Exception;

    void resetSuppliesList() throws Exception;

    void clearSuppliesList() throws Exception;

    void cleanUnusedParts() throws Exception;

    void reasignParts() throws Exception;

    void removeDuplicateSupplies() throws Exception;

    /**
     * Overload of the method above that takes a single NetworkDevice.
     */
    void removeDuplicateSupplies(NetworkDevice device) throws Exception;

    void checkForTonerOrder(NetworkDevice device, DeviceDefinition devDef) throws Exception;

    /**
     * Takes a list of active TonerOrder objects, the type that buildTonerOrder returns.
     */
    void checkForTonerPackOrder(NetworkDevice device, List<TonerOrder> activeOrders) throws Exception;

    void checkForTonerChange(NetworkDevice device, DeviceDefinition devDef) throws Exception;

    void checkForTonerChangeRequest(NetworkDevice device) throws Exception;

    void buildInitialTonerChanges(NetworkDevice device) throws Exception;

    /**
     * Builds a toner change entry for the given device and toner
     */
    void buildTonerChange(NetworkDevice device, Toner toner, boolean urgent, DeviceDefinition devDef) throws Exception;

    /**
     * Returns the TonerOrder it builds; createFollowUp and createEntry are passed as separate
     * flags.
     */
    TonerOrder buildTonerOrder(NetworkDevice device, Toner toner, boolean createFollowUp, boolean createEntry, DeviceDefinition devDef) throws Exception;

    void buildTonerChangeRequest(NetworkDevice device, Toner toner) throws Exception;
}
