/*
 * Declares the operations on device model definitions: loading them, listing manufacturers and the
 * models of one manufacturer, looking up one definition, starting a MIB walk that yields a
 * DeviceWalker, and importing a model file into a directory.
 */
package components.core.interfaces;

import components.common.objects.StringValue;
import components.core.device.NetworkDevice;
import components.core.device.definition.DeviceCapabilities;
import components.core.device.definition.ModelDefinition;
import components.core.snmp.DeviceWalker;

import java.io.IOException;
import java.util.List;
import javax.xml.stream.XMLStreamException;

/** Access to the device model definitions. */
public interface IDefinitionHandler
{
	void loadDefinitions() throws XMLStreamException, IOException;
	List<StringValue> getManufacturers();
	List<StringValue> getModels(String manufacturer);
	ModelDefinition getDefinition(String manufacturer, String model);
	/**
	 * The two mibWalk overloads differ only in whether the target is given as an address string or
	 * as a NetworkDevice; both declare a plain Exception.
	 */
	DeviceWalker mibWalk(String deviceAddress, DeviceCapabilities capabilities, String defaultDefinitionId, boolean allowAnyAddress) throws Exception;
	DeviceWalker mibWalk(NetworkDevice device, DeviceCapabilities capabilities, String defaultDefinitionId, boolean allowAnyAddress) throws Exception;
	boolean isEnableCrypt();
	void importModelFile(String defintionFile, String directory, boolean overwriteExisting) throws Exception;
}
