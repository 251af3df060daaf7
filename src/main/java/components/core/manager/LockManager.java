/*
 * Gives the agent's background jobs one blocking lock per job kind (track, upstream, downstream,
 * scan, SNMP and others) on a single eagerly created instance, plus a one-way shutdown flag. A job
 * calls get before its work and free after it, best in a finally block. A waiting get has no
 * timeout and throws InterruptedException if the thread is interrupted. The locks are not
 * reentrant, so a second get by the holding thread waits forever.
 */
package components.core.manager;

/**
 * The agent's task locks: a job takes its lock (waiting while another holds it) and frees it when done.
 * The shutdown lock, once taken, blocks database access for good.
 */
public class LockManager
{
	private static final LockManager instance = new LockManager();

	/** a lock that any thread may free */
	private static class TaskLock
	{
		private boolean locked;

		synchronized void get() throws InterruptedException
		{
			// This is a loop because notifyAll wakes every waiter and only one may claim the lock;
			// the others go back to waiting.
			while (locked)
				wait();
			locked = true;
		}

		synchronized void free()
		{
			// There is no owner check: a free call from any thread clears the flag and wakes the
			// waiters.
			locked = false;
			notifyAll();
		}

		synchronized boolean isLocked()
		{
			// The answer can be stale as soon as the monitor is released.
			return locked;
		}
	}

	private final TaskLock track = new TaskLock(), upstream = new TaskLock(), downstream = new TaskLock(),
			notification = new TaskLock(), syncData = new TaskLock(), counter = new TaskLock(), orderRun = new TaskLock(),
			scan = new TaskLock(), snmp = new TaskLock(), localAgent = new TaskLock();
	/**
	 * Volatile, so a set on one thread is seen by readers without locking; no method clears it.
	 */
	private volatile boolean shutDown;

	public static LockManager getInstance()
	{
		return instance;
	}

	public void getTrackTaskLock() throws InterruptedException { track.get(); }
	public void freeTrackTaskLock() { track.free(); }
	public void getUpstreamTaskLock() throws InterruptedException { upstream.get(); }
	public void freeUpstreamTaskLock() { upstream.free(); }
	public boolean isUpstreamTaskLocked() { return upstream.isLocked(); }
	public void getDownstreamTaskLock() throws InterruptedException { downstream.get(); }
	public void freeDownstreamTaskLock() { downstream.free(); }
	public boolean isDownstreamTaskLocked() { return downstream.isLocked(); }
	public void getNotificationTaskLock() throws InterruptedException { notification.get(); }
	public void freeNotificationTaskLock() { notification.free(); }
	public void getSyncDataTaskLock() throws InterruptedException { syncData.get(); }
	public void freeSyncDataTaskLock() { syncData.free(); }
	public void getCounterTaskLock() throws InterruptedException { counter.get(); }
	public void freeCounterTaskLock() { counter.free(); }
	public boolean isCounterTaskLocked() { return counter.isLocked(); }
	public void getOrderRunTaskLock() throws InterruptedException { orderRun.get(); }
	public void freeOrderRunTaskLock() { orderRun.free(); }
	public boolean isOrderRunTaskLocked() { return orderRun.isLocked(); }
	public void getScanLock() throws InterruptedException { scan.get(); }
	public void freeScanLock() { scan.free(); }
	public boolean isScanLocked() { return scan.isLocked(); }
	public void getSnmpLock() throws InterruptedException { snmp.get(); }
	public void freeSnmpLock() { snmp.free(); }
	public void getLocalAgentLock() throws InterruptedException { localAgent.get(); }
	public void freeLocalAgentLock() { localAgent.free(); }

	/** locks the database access for the shutdown */
	public void getShutDownLock() { shutDown = true; }
	public boolean isShutDownLock() { return shutDown; }
}
