/*
 * Copies a device's editable master data into one flat bean and back. The constructor reads a
 * NetworkDevice and, when one is present, its PrintDevice. getNetworkDevice builds a new
 * NetworkDevice from the fields and fills its print part. The bean's locationId and the device's
 * contactId are the same value, mapped the same way in both directions.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;


/**
 * The editable master data of a device, as the device list of the REST backend shows and receives it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceInfoShort
{
	public String deviceId;
	public String agentId;
	public String groupId;
	public String locationId;
	public String name = "";
	public String hostName;
	public String ipAddress;
	public String manufacturer;
	public String model;
	public boolean managed;
	public String location = "";
	public String building;
	public String floor;
	public String room;
	public String contact = "";
	public String contractNo = "";
	public int contractType;
	public String servicePartner;
	public String reference1;
	public String reference2;
	public String reference3;
	public String serialNo = "";
	public String serviceId;
	public String costCentre;
	public String inventoryNo = "";
	public String operator = "";
	public String printerName;

	public DeviceInfoShort()
	{
	}

	public DeviceInfoShort(NetworkDevice device)
	{
		deviceId = device.deviceId;
		agentId = device.agentId;
		groupId = device.groupId;
		// locationId is read from the device's contactId, and getNetworkDevice writes it back
		// there.
		locationId = device.contactId;
		name = device.name;
		hostName = device.hostName;
		ipAddress = device.ipAddress;
		manufacturer = device.manufacturer;
		model = device.model;
		managed = device.managed;
		location = device.location;
		building = device.building;
		floor = device.floor;
		room = device.room;
		contact = device.contact;
		contractNo = device.contractNo;
		contractType = device.contractType;
		servicePartner = device.servicePartner;
		reference1 = device.reference1;
		reference2 = device.reference2;
		reference3 = device.reference3;
		// Without a print part, the printer fields keep their initial values: "" for serial,
		// inventory and operator, and null for the rest.
		if (device.printDevice != null)
		{
			serialNo = device.printDevice.serialNo;
			serviceId = device.printDevice.serviceId;
			costCentre = device.printDevice.costCentre;
			inventoryNo = device.printDevice.inventoryNo;
			operator = device.printDevice.operator;
			printerName = device.printDevice.printerName;
		}
	}

	/** A new device with this data (to be added to the agent). */
	@JsonIgnore
	public NetworkDevice getNetworkDevice()
	{
		NetworkDevice device = new NetworkDevice(agentId);
		device.deviceId = deviceId;
		// A null groupId leaves the new device's own groupId as the constructor set it, instead of
		// clearing it.
		if (groupId != null)
			device.groupId = groupId;
		device.contactId = locationId;
		device.name = name;
		device.hostName = hostName;
		device.ipAddress = ipAddress;
		device.manufacturer = manufacturer;
		device.model = model;
		device.managed = managed;
		device.location = location;
		device.building = building;
		device.floor = floor;
		device.room = room;
		device.contact = contact;
		device.contractNo = contractNo;
		device.contractType = contractType;
		device.servicePartner = servicePartner;
		device.reference1 = reference1;
		device.reference2 = reference2;
		device.reference3 = reference3;
		// This call must come before the printer fields below, because they are written into
		// device.printDevice. The printer fields are always written here, even when the source
		// device had no print part. In that case they carry the bean's initial values.
		device.initPrintDevice();
		device.printDevice.serialNo = serialNo;
		device.printDevice.serviceId = serviceId;
		device.printDevice.costCentre = costCentre;
		device.printDevice.inventoryNo = inventoryNo;
		device.printDevice.operator = operator;
		device.printDevice.printerName = printerName;
		return device;
	}
}
