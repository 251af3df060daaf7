/*
 * Holds an agent's alert handling sets and alert filter sets. The factory loads both for the agent
 * id, handling sets first, and the synchronized accessors then read or replace them.
 */
package components.agent.handler;

import components.core.device.alerts.AlertFilterSets;
import components.core.device.alerts.AlertHandlingSets;
import components.core.interfaces.IAlertHandler;

public class AlertHandler implements IAlertHandler {
	protected String agentId;

	private AlertFilterSets alertFilterSets;

	private AlertHandlingSets alertHandlingSets;

	private AlertHandler() {
	}

	/**
	 *
	 * @param agentId
	 * @return new instance of the AlertHandler
	 * @throws Exception
	 */
	public static IAlertHandler getNewInstance(final String agentId) throws Exception {
		new AlertHandler();
		final AlertHandler alertH = new AlertHandler();
		alertH.agentId = agentId;

		alertH.alertHandlingSets = new AlertHandlingSets();
		// Any load failure propagates out of the factory, so no partly loaded handler is returned.
		alertH.alertHandlingSets.load(agentId);

		alertH.alertFilterSets = new AlertFilterSets();
		alertH.alertFilterSets.load(agentId);

		return alertH;
	}

	@Override
	public synchronized AlertFilterSets getAlertFilterSets() {
		return this.alertFilterSets;
	}

	/**
	 * Replaces the reference only; nothing is reloaded for the agent.
	 */
	public synchronized void setAlertFilterSets(final AlertFilterSets alertFilterSets) {
		this.alertFilterSets = alertFilterSets;
	}

	@Override
	public synchronized AlertHandlingSets getAlertHandlingSets() {
		return this.alertHandlingSets;
	}

	public synchronized void setAlertHandlingSets(final AlertHandlingSets alertHandlingSets) {
		this.alertHandlingSets = alertHandlingSets;
	}
}
