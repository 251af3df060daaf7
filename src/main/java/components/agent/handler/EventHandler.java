/*
 * Builds device events for one agent, fills each with a level, type and the values that describe
 * it, then stores and announces it. Each add method creates a DeviceEvent for the device, sets its
 * level and type, builds its description and event timestamp, passes it to persistEvent (except
 * for the device-added event) and then hands it to the agent's notification handler. Most add
 * methods return without doing anything when the device is inactive; the added and deleted events
 * are raised regardless. The agent id given to the factory selects which store and notification
 * handler are used.
 */
package components.agent.handler;

import components.agent.manager.AgentManager;
import components.common.events.FleetEventLevel;
import components.common.events.FleetEventTypes;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.events.DeviceEvent;
import components.core.interfaces.IEventHandler;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class EventHandler implements IEventHandler {

    /**
     * Agent this handler works for; it is passed to every DeviceEvent and used to look up the
     * agent's store and notification handler, so it must be set before any add method runs.
     */
    protected String agentId;

    /**
     * Instances are created through getNewInstance, which sets agentId right after construction.
     */
    private EventHandler() {

    }

    /**
     * Creates a handler bound to the given agent id; no event is created or stored here.
     */
    public static IEventHandler getNewInstance(final String agentId) throws Exception {
        final EventHandler e = new EventHandler();
        e.agentId = agentId;
        return e;
    }

    /**
     * Set the reviewed state of the event; the reviewed date is set to now when reviewed, otherwise it is cleared
     *
     * @param event event to update
     * @param reviewed new reviewed state
     * @throws Exception
     */
    public void setReviewedState(DeviceEvent event, final boolean reviewed) throws Exception {
        // Both branches store the event; only the reviewed flag and date differ.
        if (reviewed) {
            event.reviewed = true;
            event.updateReviewedTimestamp();
            this.persistEvent(event);
        } else {
            event.reviewed = false;
            event.reviewedDate = null;    //sets NULL to db
            this.persistEvent(event);
        }

    }

    /**
     * Records that an order for a toner was suppressed.
     */
    @Override
    public void addOrderSuppressed(NetworkDevice device,
            Toner toner, TonerLevel level, PrintCounter counter,
            long totalCounter, long mCount, long blackCount, boolean eventTypePackOrderSuppressed) throws Exception {
        // Inactive devices produce no event, no store write and no notification.
        if (device.inactive) {
            return;
        }

        DeviceEvent e = new DeviceEvent(this.agentId, device);

        e.eventLevel = FleetEventLevel.warning.getValue();
        e.eventType = FleetEventTypes.orderSuppressed.getValue();
        // The flag only swaps the event type; all other fields are filled the same way.
        if (eventTypePackOrderSuppressed) { //identifies orderSuppressed as packOrderSuppressed
            e.eventType = FleetEventTypes.packOrderSuppressed.getValue();
        }

        e.tonerId = toner.tonerId;
        e.counterId = counter.counterId;
        // Records the toner level as a percent string, e.g. a tonerPercentLevel of 35 becomes
        // "35%".
        e.newVal1 = String.format("%d%%", level.tonerPercentLevel);
        e.tonerLevelId = level.tonerLevelId;
        // Total, m and black counts go to counter1, counter2 and counter3, in this order.
        e.counter1 = totalCounter;
        e.counter2 = mCount;
        e.counter3 = blackCount;
        e.buildEventDescription(toner);
        e.updateEventTimestamp();
        // The event is stored before notifying, so a store failure throws and no notification is
        // sent.
        persistEvent(e);
        AgentManager.getInstance().getNotificationHandler(agentId).notifyEvent(e, device, toner);
    }

    /**
     * Records that a toner change was suppressed.
     */
    @Override
    public void addChangeSuppressed(NetworkDevice device,
            Toner toner, TonerLevel level, PrintCounter counter,
            long totalCounter, long mCount, long blackCount, boolean eventTypeChangeSuppressedNoOrder) throws Exception {
        if (device.inactive) {
            return;
        }

        DeviceEvent e = new DeviceEvent(this.agentId, device);

        e.eventLevel = FleetEventLevel.warning.getValue();
        e.eventType = FleetEventTypes.changeSuppressed.getValue();
        // As in addOrderSuppressed, the flag only picks the alternate event type.
        if (eventTypeChangeSuppressedNoOrder) { //identifies changeSuppressed as changeSuppressedNoOrder
            e.eventType = FleetEventTypes.changeSuppressedNoOrder.getValue();
        }

        e.tonerId = toner.tonerId;
        e.counterId = counter.counterId;
        e.newVal1 = String.format("%d%%", level.tonerPercentLevel);
        e.tonerLevelId = level.tonerLevelId;
        e.counter1 = totalCounter;
        e.counter2 = mCount;
        e.counter3 = blackCount;
        e.buildEventDescription(toner);
        e.updateEventTimestamp();
        persistEvent(e);
        AgentManager.getInstance().getNotificationHandler(agentId).notifyEvent(e, device, toner);
    }

    /**
     * Raises an inconsistentLevelDown warning for a toner level change from oldLevel to newLevel,
     * both stored as percent strings, e.g. 40 and 70 become "40%" and "70%".
     */
    public void addInconsistentLevelDown(NetworkDevice device,
            Toner toner, TonerLevel level, PrintCounter counter,
            int newLevel, int oldLevel, long totalCounter) throws Exception {
        if (device.inactive) {
            return;
        }

        DeviceEvent e = new DeviceEvent(this.agentId, device);

        e.eventLevel = FleetEventLevel.warning.getValue();
        e.eventType = FleetEventTypes.inconsistentLevelDown.getValue();
        e.tonerId = toner.tonerId;
        // counter may be null here; then counterId keeps whatever the DeviceEvent constructor set.
        if (counter != null) {
            e.counterId = counter.counterId;
        }
        e.newVal1 = String.format("%d%%", newLevel);
        e.oldVal1 = String.format("%d%%", oldLevel);
        e.tonerLevelId = level.tonerLevelId;
        // Unlike the suppressed events, the total counter goes to counter3 and counter1 and
        // counter2 are not set.
        e.counter3 = totalCounter;
        e.buildEventDescription(toner);
        e.updateEventTimestamp();
        persistEvent(e);
        AgentManager.getInstance().getNotificationHandler(agentId).notifyEvent(e, device, toner);
    }

    /**
     * Fills the same fields as addInconsistentLevelDown, with the inconsistentLevelUp type.
     */
    public void addInconsistentLevelUp(NetworkDevice device,
            Toner toner, TonerLevel level, PrintCounter counter,
            int newLevel, int oldLevel, long totalCounter) throws Exception {
        if (device.inactive) {
            return;
        }

        DeviceEvent e = new DeviceEvent(this.agentId, device);

        e.eventLevel = FleetEventLevel.warning.getValue();
        e.eventType = FleetEventTypes.inconsistentLevelUp.getValue();
        e.tonerId = toner.tonerId;
        if (counter != null) {
            e.counterId = counter.counterId;
        }
        e.newVal1 = String.format("%d%%", newLevel);
        e.oldVal1 = String.format("%d%%", oldLevel);
        e.tonerLevelId = level.tonerLevelId;
        e.counter3 = totalCounter;
        e.buildEventDescription(toner);
        e.updateEventTimestamp();
        persistEvent(e);
        AgentManager.getInstance().getNotificationHandler(agentId).notifyEvent(e, device, toner);
    }

    /**
     * Occurs when a device has been added to the device store.
     * This event is not persisted, only notified.
     *
     */
    @Override
    public void addDeviceAdded(NetworkDevice device) throws Exception {
        DeviceEvent e = new DeviceEvent(this.agentId, device);

        e.eventLevel = FleetEventLevel.info.getValue();
        e.eventType = FleetEventTypes.deviceAdded.getValue();
        // The description is built from the device rather than a toner, and the notification gets
        // a null toner.
        e.buildEventDescription(device);
        e.updateEventTimestamp();
        AgentManager.getInstance().getNotificationHandler(agentId).notifyEvent(e, device, null);
    }

    /**
     * Unlike addDeviceAdded, the deleted event is stored; neither method skips inactive devices.
     */
    @Override
    public void addDeviceDeleted(NetworkDevice device) throws Exception {
        DeviceEvent e = new DeviceEvent(this.agentId, device);

        e.eventLevel = FleetEventLevel.info.getValue();
        e.eventType = FleetEventTypes.deviceDeleted.getValue();
        e.buildEventDescription(device);
        e.updateEventTimestamp();
        persistEvent(e);
        AgentManager.getInstance().getNotificationHandler(agentId).notifyEvent(e, device, null);
    }

    /**
     * Occurs when a device value changes.
     *
     * @throws Exception
     */
    public void addDeviceValidation(NetworkDevice device,
            String oldSerial, String newSerial, String oldModel, String newModel) throws Exception {
        if (device.inactive) {
            return;
        }

        DeviceEvent e = new DeviceEvent(this.agentId, device);

        // Error level; the old and new serial go to the first value pair, the old and new model to
        // the second.
        e.eventLevel = FleetEventLevel.error.getValue();
        e.eventType = FleetEventTypes.deviceValidation.getValue();
        e.oldVal1 = oldSerial;
        e.newVal1 = newSerial;
        e.oldVal2 = oldModel;
        e.newVal2 = newModel;

        e.buildEventDescription(device);
        e.updateEventTimestamp();
        persistEvent(e);
        AgentManager.getInstance().getNotificationHandler(agentId).notifyEvent(e, device, null);
    }

    /**
     * Occurs when a device cannot be reached.
     *
     * @param device
     * @param value  date stored in the event, may be null
     *
     * @throws Exception
     */
    @Override
    public void addDeviceNotAccessible(NetworkDevice device, Timestamp value) throws Exception {
        if (device.inactive) {
            return;
        }

        DeviceEvent e = new DeviceEvent(this.agentId, device);

        e.eventLevel = FleetEventLevel.warning.getValue();
        e.eventType = FleetEventTypes.deviceNotAccessible.getValue();
        if (value != null) {
            // Formatted in the JVM's default time zone; when value is null, newVal1 is left unset.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            e.newVal1 = sdf.format(value);
        }

        e.buildEventDescription(device);
        e.updateEventTimestamp();
        persistEvent(e);
        AgentManager.getInstance().getNotificationHandler(agentId).notifyEvent(e, device, null);
    }

    /**
     * Common store path for every persisted event: refreshes the object timestamp, which is
     * separate from the event timestamp set by the callers, then writes through the agent's store
     * handler with false as the second argument.
     */
    private void persistEvent(DeviceEvent event) throws Exception {
        event.updateTimestamp(); //updates the object timestamp
        AgentManager.getInstance().getStoreHandler(agentId).persistEvent(event, false);
    }
}
