package components.agent.amq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.base.log.LogManager;
import components.common.rabbitmq.AmqMultiXmlConsumer;
import components.common.rabbitmq.AmqServiceWidgetData;
import components.core.device.NetworkDevice;
import components.core.error.AgentErrorHandler;

/**
 * Class to handle Status widget related Rabbit MQ commands sent from the
 * Contact.
 * 
 */
public class AmqServiceWidgetConsumer extends AmqMultiXmlConsumer<AmqServiceWidgetData> {
	/**
	 * Only the two ids are passed to the base class; no channel or routing key is given here.
	 */
	public AmqServiceWidgetConsumer(String agentId, String dealerNo) {
		super(agentId, dealerNo);
	}

	/**
	 * This handles status messages for service configurations coming from
	 * contact.
	 * 
	 * @param envelope
	 *            This variable is not used within this method.
	 * @param properties
	 *            This variable is not used within this method.
	 * @param object
	 *            Data to process.
	 * @return true for successfully handled messages, false for messages to
	 *         return to the Amq Message Queue
	 */
	public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, Object object) {
		boolean blnReturn = false;

		// A message of another type fails the cast with ClassCastException, which is caught below
		// and yields false.
		try {
			// Cast data to right class object
			AmqServiceWidgetData serviceMessage = (AmqServiceWidgetData) object;

			// retrieve the device on which to set the data
			NetworkDevice device = AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getDeviceHandler()
					.getDeviceById(serviceMessage.deviceId);

			// Check if a device was found
			if (device != null && device.useStatusWidget) {
				// Print some text to the log
				LogManager.logger.getLog().info(
						"Got Rabbit MQ service widget data for Device: " + serviceMessage.deviceId + " and serial:"
								+ serviceMessage.deviceSerial); //$NON-NLS-1$ //$NON-NLS-2$

				// The three status fields, the timestamp and the stored copy are all changed while
				// the device write lock is held.
				try {
					// lock device
					device.getWriteLock();

					// Set all the different values
					device.serviceInfo = serviceMessage.serviceStatusMessageLong;
					device.serviceInfoShort = serviceMessage.serviceStatusMessageShort;
					device.serviceInfoStatus = serviceMessage.serviceStatusValue;

					device.updateTimestamp();

					// Persisting uses the agent id from the current config, not this consumer's
					// agentId field.
					AgentManager.getInstance()
							.getStoreHandler(ConfigManager.getCurrentConfig().getAgentId())
							.persistDevice(device);

					// Reached only after persistDevice returns without throwing, so a store
					// failure leaves the result false.
					blnReturn = true;
				} finally {
					// unlock
					device.releaseWriteLock();
				}
			}

		} catch (Exception ex) {
			AgentErrorHandler.handleException(ex);
		}

		return blnReturn;
	}

}
