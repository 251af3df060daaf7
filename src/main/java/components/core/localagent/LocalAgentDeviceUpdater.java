package components.core.localagent;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Updates devices served by local agents in background threads.
 */
public class LocalAgentDeviceUpdater
{
	private static final int defaultThreads = 4;

	private final LocalAgentCore core;
	private ExecutorService executor = null;

	public LocalAgentDeviceUpdater(LocalAgentCore core)
	{
		this.core = core;
	}

	/**
	 * Starts the update of the devices.
	 * @param log logger for failures, the agent's log when null
	 * @param maxThreads number of parallel updates, a default when not positive
	 */
	public synchronized void updateDevices(DeviceList devices, Logger log, String agentId, int maxThreads)
	{
		Logger logger = log != null ? log : LogManager.logger.getLog();
		List<NetworkDevice> todo = new ArrayList<>();
		// The devices are copied under the read lock, so the list can change while the updates
		// run.
		devices.getReadLock();
		try
		{
			todo.addAll(devices);
		}
		finally
		{
			devices.releaseReadLock();
		}
		// Pool size is the device count capped by maxThreads (4 when maxThreads is 0 or less),
		// with at least one thread. For example, 10 devices give 4 threads, 2 devices give 2, and
		// an empty list gives 1.
		this.executor = Executors.newFixedThreadPool(Math.max(1, Math.min(todo.size(), maxThreads > 0 ? maxThreads : defaultThreads)));
		for (NetworkDevice device : todo)
		{
			this.executor.submit(() -> {
				LocalAgentRequest request = this.core.getNewRequest(device);
				try
				{
					// An unreachable local agent is logged as a warning only; other failures go to
					// the error handler.
					if (this.core.connectAgent(device, request, false))
						this.core.updateLocalDevice(device, request, false, null);
					else
						logger.warning("Local agent not reachable for device: " + device.getDeviceLogShort() + " of agent: " + agentId);
				}
				catch (Exception e)
				{
					ErrorHandler.handleException(logger, e);
				}
				finally
				{
					request.closeSession();
				}
			});
		}
		// shutdown lets the submitted updates finish but does not wait for them; waitFinished does
		// the waiting.
		this.executor.shutdown();
	}

	/** Waits until the updates of the last {@link #updateDevices} are done */
	public void waitFinished() throws InterruptedException
	{
		ExecutorService running;
		// The executor is read under the lock but awaited outside it, so updateDevices is not
		// blocked during the wait. It returns at once when no update has run yet.
		synchronized (this)
		{
			running = this.executor;
		}
		if (running != null)
			running.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
	}
}
