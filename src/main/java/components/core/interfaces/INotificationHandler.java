/*
 * Declares the notifications an agent builds and sends. These cover new devices and device events,
 * counter and contingent clearings and checks, toner order runs and change requests, supply, tray
 * and alert notifications, manual tickets and MIB walk mails. It also gives access to clearings,
 * contingent counters and renderer templates.
 */
package components.core.interfaces;

import components.common.templates.FieldRenderer;
import components.common.tplRenderer.RenderType;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.list.ClearingList;
import components.core.device.tickets.ManualTicket;
import components.core.events.DeviceEvent;

import java.util.Map;
import javax.xml.stream.XMLStreamException;

/** Access to the notifications built and sent by an agent. */
public interface INotificationHandler
{
	void notifyNewDevice(NetworkDevice networkDevice);
	void notifyEvent(DeviceEvent deviceEvent, NetworkDevice networkDevice, Toner toner);
	void runCounterClearing();
	void runContingentClearing();
	void checkGlobalContingents() throws Exception;
	void checkDeviceContingent(NetworkDevice networkDevice) throws Exception;
	/**
	 * Each of these four order methods returns a boolean and takes throwOnError.
	 */
	boolean runTonerOrderRun(boolean throwOnError) throws Exception;
	boolean buildTonerOrderNotifications(boolean throwOnError) throws Exception;
	boolean buildTonerOrderedNotification(boolean throwOnError) throws Exception;
	boolean clearFinishedOrderRuns(boolean throwOnError) throws Exception;
	void buildTonerChangeRequest();
	void buildTonerChangeNotification() throws Exception;
	/**
	 * Takes throwOnError but returns nothing, unlike the order methods above.
	 */
	void buildSuppliesLevelNotifications(boolean throwOnError) throws Exception;
	void buildCounterClearingNotifications();
	void buildCounterNotifications() throws Exception;
	void buildContingentNotifications();
	void buildContingentClearingNotifications();
	void buildContingentWarnings();
	void buildAlertNotifications();
	/**
	 * Returns a boolean and takes throwOnError, yet declares no checked exception.
	 */
	boolean buildTrayLevelNotifications(boolean throwOnError);
	void sendManualTicket(ManualTicket manualTicket) throws Exception;
	void sendMibWalk(String attachment1, String recipients, String subject) throws Exception;
	ClearingList getClearings();
	/**
	 * The system contingent counter is a single PrintCounter, while the group counters come as a
	 * map keyed by String.
	 */
	PrintCounter getSystemContingentCounter();
	Map<String, PrintCounter> getGroupContingentCounters();
	/**
	 * Templates are chosen by name, variant and RenderType; XMLStreamException is listed although
	 * Exception already covers it.
	 */
	FieldRenderer loadRendererTemplate(String name, String variant, RenderType type) throws XMLStreamException, Exception;
}
