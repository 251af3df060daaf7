/*
 * Extends DeviceAlert with descriptive device strings so an alert record carries its device
 * details for storage and XML output. Its only constructor passes a NetworkDevice to DeviceAlert
 * and sets none of the added fields.
 */
package components.agent.history;

import components.common.mapper.StoreMapper;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class AlertHistory extends DeviceAlert {

	public String name;
	public String hostName;
	public String ipAddress;
	public String manufacturer;
	public String model;
	public String location;
	public String group;
	public String serialNo;
	public String serviceId;
	public String inventoryNo;
	public String costCentre;

	public AlertHistory(NetworkDevice device) {
		super(device);
	}

}
