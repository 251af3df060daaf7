package components.agent.amq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.common.rabbitmq.AmqMultiXmlConsumer;
import components.common.rabbitmq.AmqSupplyWidgetData;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.error.AgentErrorHandler;

/**
 * Class to handle Supply widget related Rabbit MQ commands sent from the
 * Contact.
 * 
 */
public class AmqSupplyWidgetConsumer extends AmqMultiXmlConsumer<AmqSupplyWidgetData>
{
	// Methods
	public AmqSupplyWidgetConsumer(String agentId, String dealerNo)
	{
		super(agentId, dealerNo);
	}

	/**
	 * This handles supply messages for supply configurations coming from contact.
	 * @param envelope This variable is not used within this method.
	 * @param properties This variable is not used within this method.
	 * @param object Data to process.
	 * @return true for successfully handled messages, false for messages to return to the Amq Message Queue 
	 */
	public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, Object object)
	{
		// Initialize variable to be returned
		boolean blnReturn = false;

		// A message of another type fails the cast with ClassCastException, caught below and
		// returned as false.
		try
		{
			// Cast data to right class object
			AmqSupplyWidgetData supplyMessage = (AmqSupplyWidgetData) object;

			// retrieve the device on which to set the data
			NetworkDevice device = AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getDeviceHandler().getDeviceById(supplyMessage.deviceId);

			// Check if a device was found
			if(device != null && device.useStatusWidget == true)
			{
				// Print some text to the log
				LogManager.logger.getLog().info("Got Rabbit MQ supply widget data for Device: " + supplyMessage.deviceId + " and serial:" + supplyMessage.deviceSerial); //$NON-NLS-1$ //$NON-NLS-2$
				
				// A device without a printDevice or toner list throws NullPointerException on the
				// lookup below, which the outer catch turns into false.
				Toner toner;
			
				// retrieve the toner on which to set the data
				toner = device.printDevice.toners.getById(supplyMessage.tonerId);

				// An unknown toner id leaves the result false even though the device was found.
				if(toner != null)
				{
					// Only the toner is write-locked here, not the device; release sits in finally
					// so the lock is freed if persisting throws.
					try
					{
						// lock toner
						toner.getWriteLock();

						//simply take the values from the transferred data object
						toner.statusMessageLong = supplyMessage.tonerStatusMessageLong;
						toner.statusMessageShort = supplyMessage.tonerStatusMessageShort;
						toner.statusMessageValue = supplyMessage.tonerStatusValue;

						toner.updateTimestamp();

						//persist toner
						AgentManager.getInstance().getStoreHandler(this.agentId).persistToner(device, toner);

						// Reached only after persistToner returns without throwing.
						blnReturn = true;
					}
					finally
					{
						// unlock
						toner.releaseWriteLock();
					}
				}
			}
		}
		catch(Exception ex)
		{
			AgentErrorHandler.handleException(ex);
		}

		return blnReturn;
	}

}
