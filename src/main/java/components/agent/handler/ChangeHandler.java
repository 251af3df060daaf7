/*
 * Deprecated holder of an agent's object change list. The factory fills the list at once by asking
 * the agent's store handler, reached through AgentManager, to write its changes into it.
 */
package components.agent.handler;

import components.agent.manager.AgentManager;
import components.common.objectchanges.ObjectChangesList;

@Deprecated
public class ChangeHandler {
	protected String agentId;

	private ObjectChangesList objectChangesList = new ObjectChangesList();

	private ChangeHandler() {
	}

	/**
	 *
	 * @return new instance of the ChangeHandler
	 * @throws Exception
	 */
	public static ChangeHandler getNewInstance(final String agentId) throws Exception {
		final ChangeHandler changeH = new ChangeHandler();
		changeH.agentId = agentId;

		changeH.loadChanges();

		return changeH;
	}

	public synchronized ObjectChangesList getObjectChanges() {
		return this.objectChangesList;
	}

	public synchronized void setObjectChanges(final ObjectChangesList objectChanges) {
		this.objectChangesList = objectChanges;
	}

	/**
	 * Each call swaps in a new list, so callers keeping the old reference do not see the reload.
	 * The write lock is held while the store fills the list.
	 */
	public void loadChanges() throws Exception {
		this.objectChangesList = new ObjectChangesList();
		try {
			this.objectChangesList.getWriteLock();

			AgentManager.getInstance().getStoreHandler(this.agentId).fillObjectChanges(
					this.objectChangesList, "", null, 0, 0);
		} finally {
			// Released in finally so a failed fill does not leave the list locked.
			this.objectChangesList.releaseWriteLock();
		}
	}
}
