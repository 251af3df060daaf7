package components.core.interfaces;

import components.core.device.alerts.AlertFilterSets;
import components.core.device.alerts.AlertHandlingSets;

/** Access to the alert filter and handling sets. */
public interface IAlertHandler
{
	AlertFilterSets getAlertFilterSets();
	AlertHandlingSets getAlertHandlingSets();
}
