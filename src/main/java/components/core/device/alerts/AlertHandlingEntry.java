package components.core.device.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The handling of one alert code: method (AlertHandlingMethods) and who gets the ticket
 * (0/1 service groups, 2 manager groups, 3 supply groups, 4 service and manager groups).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertHandlingEntry
{
	public int alertCode;
	/**
	 * New entries notify; ticketRecipient defaults to 0, the service groups.
	 */
	public int handlingMethod = AlertHandlingMethods.notify.getValue();
	public int ticketRecipient;

	public AlertHandlingEntry()
	{
	}

	public AlertHandlingEntry(int alertCode)
	{
		this.alertCode = alertCode;
	}
}
