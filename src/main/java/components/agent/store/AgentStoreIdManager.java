/*
 * Hands out identifiers for agent store records. String ids are new values from
 * StringUtils.getUUDIString. Integer ids come from counters that are bumped on each request. The
 * counters are seeded from MAX queries against the store, all at once by loadStoreIds or one at a
 * time by the refresh methods; a counter that was never seeded starts at 0 and hands out 1
 * regardless of existing rows. Every method takes the inherited write lock and releases it in a
 * finally block, and all but loadStoreIds also synchronize on the instance.
 */
package components.agent.store;

import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.store.StoreIdManager;

import java.sql.ResultSet;
import java.util.logging.Logger;

public class AgentStoreIdManager extends StoreIdManager {

	/**
	 * Each counter holds the last id already in use, not the next one. After a load that reads MAX
	 * = 41, the matching getter returns 42. For an empty table MAX yields SQL NULL, and JDBC
	 * getInt turns that into 0, so the first id handed out is 1.
	 */
	int tonerLevelId = 0;
	int tonerChangeId = 0;
	int tonerChangeRequestId = 0;
	int counterId = 0;
	int clearingId = 0;
	int alertId = 0;
	int objectChangeId = 0;


	/**
	 * All string id getters work the same way: each call returns a new value from
	 * StringUtils.getUUDIString and leaves every counter untouched. The write lock only serializes
	 * these calls with the counter methods.
	 */
	public synchronized String getDeviceId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized String getTicketId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized String getEventId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized String getTonerId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Pre-increment returns one past the stored value and leaves the field equal to the id just
	 * issued. The next call therefore never repeats an id unless a refresh lowers the counter.
	 */
	public synchronized int getTonerLevelId() throws InterruptedException {
		try {
			getWriteLock();

			return ++tonerLevelId;

		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Takes the larger MAX across tonerlevels and inctonerlevels, so new ids stay above rows in
	 * both tables. For example, maxima of 120 and 135 leave the counter at 135, and the next id is
	 * 136. The first query always overwrites the counter, while the second can only raise it.
	 */
	public synchronized void refreshTonerLevelId(AgentStore store) throws Exception {
		try {
			getWriteLock();

			ResultSet result = null;
			String sql = "";
			
			sql = "SELECT MAX(tonerLevelId) as tonerLevelId " + "FROM tonerlevels";

			result = store.getResultSet(sql, false);
			if (result.next()) {
				tonerLevelId = result.getInt(1);
			}
			// The statement is taken from the result set and closed before the result set itself,
			// so it must be read while the result set is still open.
			result.getStatement().close();

			result.close();

			sql = "SELECT MAX(tonerLevelId) as tonerLevelId " + "FROM inctonerlevels";

			result = store.getResultSet(sql, false);
			if (result.next()) {
				if (result.getInt(1) > tonerLevelId) {
					tonerLevelId = result.getInt(1);
				}
			}
			result.getStatement().close();
			result.close();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized String getTonerOrderId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized int getTonerChangeId() throws InterruptedException {
		try {
			getWriteLock();

			return ++tonerChangeId;

		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Reads only tonerchanges and overwrites the counter even when the stored MAX is lower than
	 * the current value, so ids already issued but not yet written can be issued again.
	 */
	public synchronized void refreshTonerChangeId(AgentStore store) throws Exception {
		try {
			getWriteLock();

			ResultSet result = null;
			String sql = "";

			sql = "SELECT MAX(tonerChangeId) as tonerChangeId " + "FROM tonerchanges";

			result = store.getResultSet(sql, false);
			if (result.next()) {
				tonerChangeId = result.getInt(1);
			}
			result.getStatement().close();
			result.close();

		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * No refresh method exists for this counter; only loadStoreIds seeds it, from changerequests.
	 */
	public synchronized int getTonerChangeRequestId() throws InterruptedException {
		try {
			getWriteLock();

			return ++tonerChangeRequestId;

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized String getPartId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized int getCounterId() throws InterruptedException {
		try {
			getWriteLock();

			return ++counterId;

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized void refreshCounterId(AgentStore store) throws Exception {
		try {
			getWriteLock();

			ResultSet result = null;
			String sql = "";

			sql = "SELECT MAX(counterId) as counterId " + "FROM counters";

			result = store.getResultSet(sql, false);
			if (result.next()) {
				counterId = result.getInt(1);
			}
			result.getStatement().close();
			result.close();

		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Like the change request counter, this one is seeded only by loadStoreIds, from
	 * counterclearings.
	 */
	public synchronized int getClearingId() throws InterruptedException {
		try {
			getWriteLock();

			return ++clearingId;

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized String getOutputTrayId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized String getInputTrayId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized String getCoverId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized int getAlertId() throws InterruptedException {
		try {
			getWriteLock();

			return ++alertId;

		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Same overwrite behaviour as refreshTonerChangeId, against the alerts table.
	 */
	public synchronized void refreshAlertId(AgentStore store) throws Exception {
		try {
			getWriteLock();

			ResultSet result = null;
			String sql = "";

			sql = "SELECT MAX(alertId) as alertId " + "FROM alerts";

			result = store.getResultSet(sql, false);
			if (result.next()) {
				alertId = result.getInt(1);
			}
			result.getStatement().close();
			result.close();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized String getDeviceGroupId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized String getRangeId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized String getRecipientGroupId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized String getContractId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized String getContactId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized String getUserId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized String getNotificationId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized String getOrderRunId() throws InterruptedException {
		try {
			getWriteLock();

			return StringUtils.getUUDIString();

		} finally {
			releaseWriteLock();
		}
	}

	public synchronized int getObjectChangeId() throws InterruptedException {
		try {
			getWriteLock();

			return ++objectChangeId;

		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Reads the changeId column of objectchanges into objectChangeId, the counter behind
	 * getObjectChangeId.
	 */
	public synchronized void refreshChangeId(AgentStore store) throws Exception {
		try {
			getWriteLock();

			ResultSet result = null;
			String sql = "";

			sql = "SELECT MAX(changeId) as changeId " + "FROM objectchanges";

			result = store.getResultSet(sql, false);
			if (result.next()) {
				objectChangeId = result.getInt(1);
			}
			result.getStatement().close();
			result.close();

		} finally {
			releaseWriteLock();
		}
	}


	/**
	 * Seeds every integer counter in one pass, under the write lock but without instance
	 * synchronization. A null logger falls back to the shared log. The loaded flag is checked
	 * before the lock is taken, so two callers arriving together can both run the queries; later
	 * calls return at once.
	 */
	public void loadStoreIds(AgentStore store, Logger logger) throws Exception
	{
		if (logger == null) {logger = LogManager.logger.getLog();}
		
		ResultSet result = null;
		String sql = "";

		if (this.loaded) {return;}
		
		try {
			getWriteLock();
			
			// Each guarded query is retried once through the three-argument getResultSet if the
			// first attempt throws. If the retry also throws, the exception leaves the method,
			// loaded stays false, and a later call starts over.
			try {

				sql = "SELECT MAX(tonerLevelId) as tonerLevelId " + "FROM tonerlevels";

				result = store.getResultSet(sql, false);
				if (result.next()) {tonerLevelId = result.getInt(1);}
				result.getStatement().close();
				result.close();
			} catch (Exception e) {

				sql = "SELECT MAX(tonerLevelId) as tonerLevelId " + "FROM tonerlevels";

				result = store.getResultSet(sql, false, 10);
				if (result.next()) {tonerLevelId = result.getInt(1);}
				result.getStatement().close();
				result.close();
			}

			try {

				// As in refreshTonerLevelId, inctonerlevels can only raise the value read from
				// tonerlevels.
				sql = "SELECT MAX(tonerLevelId) as tonerLevelId " + "FROM inctonerlevels";

				result = store.getResultSet(sql, false);
				if (result.next()) {
					if (result.getInt(1) > tonerLevelId) {tonerLevelId = result.getInt(1);}
				}
				result.getStatement().close();
				result.close();
			} catch (Exception e) {

				sql = "SELECT MAX(tonerLevelId) as tonerLevelId " + "FROM inctonerlevels";

				result = store.getResultSet(sql, false, 10);
				if (result.next()) {
					if (result.getInt(1) > tonerLevelId) {tonerLevelId = result.getInt(1);}
				}
				result.getStatement().close();
				result.close();
			}

			try {
	
				sql = "SELECT MAX(tonerChangeId) as tonerChangeId " + "FROM tonerchanges";
	
				result = store.getResultSet(sql, false);
				if (result.next()) {tonerChangeId = result.getInt(1);}
				result.getStatement().close();
				result.close();
			} catch (Exception e) {

				sql = "SELECT MAX(tonerChangeId) as tonerChangeId " + "FROM tonerchanges";

				result = store.getResultSet(sql, false, 10);
				if (result.next()) {tonerChangeId = result.getInt(1);}
				result.getStatement().close();
				result.close();
			}

			// The queries for change requests, clearings, alerts and object changes have no retry.
			// A failure in any of them aborts the load after the earlier counters have already
			// been updated.
			sql = "SELECT MAX(tonerChangeRequestId) as tonerChangeRequestId " + "FROM changerequests";
			result = store.getResultSet(sql, false);
			if (result.next()) {tonerChangeRequestId = result.getInt(1);}
			result.getStatement().close();
			result.close();

			try {

				sql = "SELECT MAX(counterId) as counterId " + "FROM counters";

				result = store.getResultSet(sql, false);
				if (result.next()) {counterId = result.getInt(1);}
				result.getStatement().close();
				result.close();
			} catch (Exception e) {

				sql = "SELECT MAX(counterId) as counterId " + "FROM counters";

				result = store.getResultSet(sql, false, 10);
				if (result.next()) {counterId = result.getInt(1);}
				result.getStatement().close();
				result.close();
			}

			sql = "SELECT MAX(clearingId) as clearingId " + "FROM counterclearings";

			result = store.getResultSet(sql, false);
			if (result.next()) {clearingId = result.getInt(1);}
			result.getStatement().close();
			result.close();

			sql = "SELECT MAX(alertId) as alertId " + "FROM alerts";

			result = store.getResultSet(sql, false);
			if (result.next()) {alertId = result.getInt(1);}
			result.getStatement().close();
			result.close();

			sql = "SELECT MAX(changeId) as changeId " + "FROM objectchanges";

			result = store.getResultSet(sql, false);
			if (result.next()) {objectChangeId = result.getInt(1);}
			result.getStatement().close();
			result.close();

			// The flag is set only after every query has succeeded, so a partial load is repeated
			// on the next call.
			this.loaded = true;
			logger.info("Agent: " + store.agentId + " -> AgentDatabase Ids successfully loaded");
			// The per-counter values are logged only when AgentManager does not report a server
			// site; the success line is logged either way.
			if (!AgentManager.getInstance().isServerSite()) {
				logger.info("--> Last CounterId: " + this.counterId);
				logger.info("--> Last TonerLevelId: " + this.tonerLevelId);
				logger.info("--> Last TonerChangeId: " + this.tonerChangeId);
				logger.info("--> Last TonerChangeRequestId: " + this.tonerChangeRequestId);
				logger.info("--> Last AlertId: " + this.alertId);
				logger.info("--> Last ClearingId: " + this.clearingId);
				logger.info("--> Last ObjectChangeId: " + this.objectChangeId);
			}
		}

		finally {
			// The lock is released even when a query throws. The early return happens before the
			// try, so no unlock runs without a matching lock.
			releaseWriteLock();
		}

	}


}
