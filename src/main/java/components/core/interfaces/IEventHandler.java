/*
 * Declares how device events are recorded: suppressed orders and changes of a toner, and a device
 * being added, deleted or found not accessible at a given time.
 */
package components.core.interfaces;

import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;

import java.sql.Timestamp;

/** Access to the device events. */
public interface IEventHandler
{
	/**
	 * Both suppressed-event methods take the same device, toner, level and counter plus three long
	 * counts; only the final flag differs in name.
	 */
	void addOrderSuppressed(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counter, long totalCounter, long mCount, long blackCount, boolean eventTypePackOrderSuppressed) throws Exception;
	void addChangeSuppressed(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counter, long totalCounter, long mCount, long blackCount, boolean eventTypeChangeSuppressedNoOrder) throws Exception;
	void addDeviceAdded(NetworkDevice device) throws Exception;
	void addDeviceDeleted(NetworkDevice device) throws Exception;
	void addDeviceNotAccessible(NetworkDevice device, Timestamp value) throws Exception;
}
