/*
 * Uploads queued widget data messages to a sync server in the background and keeps the pending
 * queue on disk between runs. A daemon timer thread wakes once a minute, starts a handler thread
 * when none is active and then calls notifyAll on queueNotify, which wakes a handler waiting
 * there. The handler sends each queued AmqWidgetData by HTTPS or HTTP according to the agent's
 * sync mode, drops sent or expired items and writes what is left to the store file after every
 * pass. The singleton instance, agentId, messageQueue and queueNotify are shared with the base
 * class, and loadMessageQueue restores the saved file into the queue.
 */
package components.agent.widget;

import components.agent.manager.AgentManager;
import components.agent.net.HTTPConnection;
import components.agent.net.HTTPSConnection;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.rabbitmq.AmqWidgetData;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.helpers.CertGenerator;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.sync.SyncModes;
import components.core.widget.BaseWidgetMessageQueue;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;

public class WidgetMessageQueue extends BaseWidgetMessageQueue {
	/**
	 * Last handler thread started by the timer; the timer decides whether to start another from
	 * inHandler, not from this field.
	 */
	private Thread messageHandlerThread = null;
	/**
	 * True while handleMessageQueue is running; the timer only starts a new handler thread while
	 * this is false.
	 */
	private boolean inHandler = false;
	
	/**
	 * Run flag for both loops: the timer loop and the handler loop each end once this is false.
	 */
	private boolean queueStartet = false;
	private Thread queueThread = null;

	/**
	 * Relative path, so it is resolved against the process working directory; saveMessageQueue
	 * overwrites it on every call.
	 */
	private String messageQueueStore = "config/messageQueue.obj";

	/**
	 * Returns null until initInstance has created the singleton.
	 */
	public static WidgetMessageQueue getInstance() { 
		return (WidgetMessageQueue)instance;
	}

	/**
	 * Creates the singleton only on the first call; later calls return the existing instance and
	 * ignore p_agentId, so the agent id cannot be changed here.
	 */
	public static WidgetMessageQueue initInstance(String p_agentId) throws Exception {
		if (instance == null) {
			instance = new WidgetMessageQueue();
			instance.agentId = p_agentId;
		}

		return (WidgetMessageQueue)instance;
	}

	/**
	 * Replaces the singleton with a fresh one that has the same agentId; the instance must already
	 * exist, or reading instance.agentId fails.
	 */
	public static WidgetMessageQueue reinitInstance() throws Exception {
		String hostname = instance.agentId;
		instance = null;
		return initInstance(hostname);
	}

	/**
	 * Timer loop: each minute it starts a handler if none is running and wakes one that is waiting
	 * on queueNotify.
	 */
	private class messageHandler extends Thread {
		@Override
		public void run() {
			Thread.currentThread().setName("WidgetData Message Queue Timer");
			while (queueStartet) {
				// Because handleMessageQueue clears inHandler in its finally block, a handler that
				// has ended, for instance after skipAMQ or an interrupt, is replaced on a later
				// tick.
				if (!inHandler) {

					messageHandlerThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.currentThread().setName("WidgetData MessageHandler");
								// An interrupt while the handler waits ends it quietly; inHandler
								// is then already false, so the timer can start a new one.
								handleMessageQueue();
							} catch (InterruptedException e) {
							}
						}
					});
					messageHandlerThread.setDaemon(true);
					messageHandlerThread.start();
				}

				// Wakes a handler blocked in queueNotify.wait(), so a queue that waits after a
				// failure is retried at least once a minute.
				synchronized (queueNotify) {
					queueNotify.notifyAll();
				}

				try {
					// The sleep is cut short by the interrupt from stopMessageQueue, so the loop
					// rechecks queueStartet at once.
					Thread.sleep((long) (60 * 1000));
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void startMessageQueue() {
		if (!isQueueStartet()) {
			queueThread = new messageHandler();
			queueThread.setDaemon(true);

			// The flag is set before start() so the timer's while condition is already true when
			// run() first checks it.
			setQueueStartet(true);

			queueThread.start();
		}
	}

	public void stopMessageQueue() {
		if (isQueueStartet()) {
			// Clearing the flag ends both loops on their next check; the interrupt only reaches
			// the timer thread.
			setQueueStartet(false);

			if (queueThread != null) {
				queueThread.interrupt();
			}
			queueThread = null;
		}
	}

	/**
	 * Runs until queueStartet turns false, doing one upload pass per wakeup and saving the queue
	 * after each pass. Unsent items stay queued for the next pass.
	 */
	public void handleMessageQueue() throws InterruptedException {
		// With skipAMQ set it returns at once without touching inHandler, so the timer starts
		// another handler on its next tick and that handler skips again.
		if (RuntimeUtils.getInstance().skipAMQ) {
			LogManager.logger.getLogSync().info(new String("Skipping Agent Widget Messages Upload to Server."));
			return;
		}

		try {
			inHandler = true;
			boolean failed = false;

			while (queueStartet) {
				// Blocks while there is nothing to send or the last pass failed, so a failed pass
				// is not repeated in a tight loop but waits for the next notification.
				if (messageQueue.size() == 0 || failed) {
					synchronized (queueNotify) {
						queueNotify.wait();
					}
				}
				

				if (messageQueue.size() > 0) {

					LogManager.logger.getLogSync().info(new String("Uploading Agent Widget Messages to Server."));
					
					try
					{
						boolean sendFailed = false;
						// Iterates over a snapshot so items can be removed from messageQueue
						// during the loop without disturbing the iteration.
						Object itemsToDelete[] = messageQueue.toArray(new Object[messageQueue.size()]);
						for (Object item : itemsToDelete) {
							// Items that are not AmqWidgetData are neither sent nor removed, so
							// they stay in the queue and in the saved file.
							if (AmqWidgetData.class.isAssignableFrom(item.getClass())) {
								AmqWidgetData data = (AmqWidgetData) item;
								if (data.isTooOld()) {
									LogManager.logger.getLogSync().warning(new String("Bouncing old Widget Message with timestamp: " + data.timestamp));
									messageQueue.remove(item);
									continue;
								}

								SyncConfig sync = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
								SyncModes mode = SyncModes.get(sync.getSyncMode());
								switch (mode) {
									case HTTPS: {
										try {
											// A single attempt with no wait between tries. A
											// non-200 status comes back as a LoggedException whose
											// cause is a LoggedException carrying the status code,
											// which is why the cause is inspected below.
											sendByHTTPS(agentId, data, 1, 0);
											messageQueue.remove(item);
										} catch (Exception e) {
											if (e.getCause() instanceof LoggedException) {
												// Example: status 410 for a message older than a day
												// drops it; 410 for a newer one, or 403, 500 and the
												// like, marks the pass as failed and moves on to the
												// next item.
												if (((LoggedException) e.getCause()).resultCode == 410 && data.is24hOld()) {
													messageQueue.remove(item);
													LogManager.logger.getLogSync().warning(new String("Bouncing old Widget Message with timestamp: " + data.timestamp));
												} else {
													sendFailed = true;
												}
											} else throw e;
										}
										break;
									}
									case HTTP: {
										try {
											sendByHTTP(agentId, data, 1, 0);
											messageQueue.remove(item);
										} catch (Exception e) {
											if (e.getCause() instanceof LoggedException) {
												if (((LoggedException) e.getCause()).resultCode == 410 && data.is24hOld()) {
													messageQueue.remove(item);
													LogManager.logger.getLogSync().warning(new String("Bouncing old Widget Message with timestamp: " + data.timestamp));
												} else {
													sendFailed = true;
												}
											} else throw e;
										}
										break;
									}
									default:
										// Sync modes other than HTTPS and HTTP discard the message
										// without sending it.
										messageQueue.remove(item);
								}
							}
						}
						
						// One failed item is enough to make the loop wait for the next
						// notification before the next pass.
						failed = sendFailed;
					}
					catch (Exception e)
					{
						ErrorHandler.handleException(e);
						failed = true;
					}
					finally
					{
						// Runs after every pass, including one that threw, so the file matches the
						// queue after removals.
						saveMessageQueue();
					}
				}
			}
		}
		finally
		{
			// Always cleared on exit, whether by stop or by an exception, so the timer can start a
			// replacement.
			inHandler = false;
		}
	}

	/**
	 * Writes each queued object as its own serialized record with no count or header;
	 * loadMessageQueue reads records until end of stream. Every item must be Serializable,
	 * otherwise writeObject throws, ErrorHandler reports it and the file is left partly written.
	 */
	public void saveMessageQueue() {
		try {
			FileOutputStream out = new FileOutputStream(messageQueueStore);
			ObjectOutputStream oout = new ObjectOutputStream(out);

			for (Object item : messageQueue) {
				oout.writeObject(item);
			}

			oout.close();
			out.close();
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
	}

	public void loadMessageQueue() {
		// Cleared first, so a missing store file leaves an empty queue and a failed read leaves
		// only the records read before the failure.
		messageQueue.clear();

		try {
			if (FileUtils.exists(messageQueueStore)) {
				// A zero-length file makes the ObjectInputStream constructor throw EOFException,
				// which the outer catch reports with the queue still empty.
				FileInputStream in = new FileInputStream(messageQueueStore);
				ObjectInputStream oin = new ObjectInputStream(in);

				Object item = null;
				try {
					item = oin.readObject();
				} catch (EOFException e) {
				}

				// Stops at end of stream, where item stays null, or at a record that was itself
				// serialized as null.
				while (item != null) {
					messageQueue.add(item);

					item = null;
					try {
						item = oin.readObject();
					} catch (EOFException e) {
					}
				}

				oin.close();
				in.close();
			}
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
	}

	public synchronized boolean isQueueStartet() {
		return queueStartet;
	}

	public synchronized void setQueueStartet(boolean queueStartet) {
		this.queueStartet = queueStartet;
	}

	/**
	 * Makes up to attempts tries, sleeping p_interval milliseconds between tries that fail to
	 * connect or time out, and returns true only on status 200. An empty sync URL returns false
	 * without throwing, which the caller treats like a successful send and removes the item.
	 */
	protected boolean sendByHTTPS(String agentId, AmqWidgetData data, int attempts, int p_interval) throws Exception {
		SyncConfig syncer = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig network = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

        if (StringUtils.isNullOrEmpty(syncer.getSyncServerURL())) {
        	return false;
        }
        
		boolean retry = true;
		int attempt = 0;
		int responseCode = 0;

		while (retry) {
			HTTPSConnection client = new HTTPSConnection();

			// With certificate checking on, only the root CA loaded from agentCA.p12 under the
			// configured cert path is trusted and host checks stay on; otherwise no trust list is
			// set and all hosts are accepted.
			if (syncer.isCheckServerCert()) {
				X509Certificate trusted[] = new X509Certificate[1];
				trusted[0] = CertGenerator.loadRootCa("rootCa", CertGenerator.CA_PASSWORD.toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12");
				client.setTrusted(trusted);
				client.setThrustAllHosts(false);
			} else {
				client.setTrusted(null);
				client.setThrustAllHosts(true);				
			}
			
			client.setUseSSLTunnel(network.isProxyUseSSLTunnel());
			client.setTimeout(syncer.getSyncServerTimeout());
			client.setProxyServer(network.getProxyServer());
			client.setProxyPort(network.getProxyPort());
			client.setProxyUser(network.getProxyUser());
			client.setProxyPassword(network.getProxyPassword());
			client.setProxyUseDefault(network.isProxyUseDefault());
			
			String serverAddress =  syncer.getSyncServerURL();
			// A URL U and port P give the target U:P/sync/pushAmq/, so the URL setting must not
			// already contain a port.
			String completeServerAddress =  serverAddress + ":" + syncer.getSyncServerPort();
			String syncAddress = completeServerAddress + "/sync/pushAmq/";

			try {
				
				client.sendAmq(syncAddress, data, agentId, syncer.getSyncServerLoginName(), syncer.getSyncServerLoginPasswd(), syncer.getSyncPostSpeedLimit());
				LogManager.logger.getLogSync().fine("Waiting for server response.");
				responseCode = client.getResponse();
				client.close();
				// Cleared before the status switch; each non-200 status throws a LoggedException
				// with the code, which the catch-all below wraps in a syncFailed LoggedException.
				retry = false;

				switch (responseCode) {
					case 200: {
						break;
					}
					case 403: {
						LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError403, completeServerAddress));
						throw(new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError403, completeServerAddress), responseCode));
					}
					case 406: {
						LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError406, completeServerAddress));
						throw(new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError406, completeServerAddress), responseCode));
					}
					case 407: {
						LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError407, completeServerAddress));
						throw(new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError407, completeServerAddress), responseCode));
					}
					case 408: {
						LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError408, completeServerAddress));
						throw(new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError408, completeServerAddress), responseCode));
					}
					case 410: {
						LogManager.logger.getLogSync().warning(String.format(ThreadLocalizer.getRestLocalizer().syncError410, completeServerAddress));
						LogManager.logger.getLogSync().warning(client.getHeaderField("ServerErrorMessage"));
						throw(new LoggedException(client.getHeaderField("ServerErrorMessage"), responseCode));
					}
					// Prefers the server's ServerErrorMessage header as the exception text and
					// falls back to the localized 500 message.
					case 500: {
						LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError500, completeServerAddress));
						if (!StringUtils.isNullOrEmpty(client.getHeaderField("ServerErrorMessage"))) {
							LogManager.logger.getLogSync().severe(client.getHeaderField("ServerErrorMessage"));
							throw(new LoggedException(client.getHeaderField("ServerErrorMessage"), responseCode));
						}
						throw(new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError500, completeServerAddress), responseCode));
					}
					default: {
						LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, completeServerAddress, responseCode));
						throw(new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, completeServerAddress, responseCode), responseCode));
					}
				}
			} catch (ConnectException | SocketTimeoutException oops) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), oops);
				// With attempts 3 and p_interval 5000: first and second failures sleep 5 s and
				// retry, and the third makes 3 < 3 false and throws. With attempts 1, as the queue
				// passes, the first failure throws.
				retry = (++attempt) < attempts;

				if (!retry) {
					LogManager.logger.getLogSync().severe("Failed to send Widget Message to Server: " + completeServerAddress);
					throw(new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, oops));
				}

				Thread.sleep(p_interval);
			} catch (Exception oops) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), oops);
				LogManager.logger.getLogSync().severe("Failed to send Widget Message to Server: " + completeServerAddress);
				throw(new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, oops));
			}
		}

		// Only reached after a 200 response, because every other status throws.
		return (responseCode == 200);
	}

	/**
	 * Same retry, status and return rules as sendByHTTPS, over plain HTTP with no certificate or
	 * SSL tunnel settings.
	 */
	protected boolean sendByHTTP(String agentId, AmqWidgetData data, int attempts, int p_interval) throws Exception {
		SyncConfig syncer = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig network = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

        if (StringUtils.isNullOrEmpty(syncer.getSyncServerURL())) {
        	return false;
        }
		
		boolean retry = true;
		int attempt = 0;
		int responseCode = 0;

		while (retry) {
			HTTPConnection client = new HTTPConnection();
			client.setTimeout(syncer.getSyncServerTimeout());
			
			client.setProxyServer(network.getProxyServer());
			client.setProxyPort(network.getProxyPort());
			client.setProxyUser(network.getProxyUser());
			client.setProxyPassword(network.getProxyPassword());
			client.setProxyUseDefault(network.isProxyUseDefault());

			String serverAddress =  syncer.getSyncServerURL();
			String completeServerAddress =  serverAddress + ":" + syncer.getSyncServerPort();
			String syncAddress = completeServerAddress + "/sync/pushAmq/";

			try {
				
				client.sendAmq(syncAddress, data, agentId, syncer.getSyncServerLoginName(), syncer.getSyncServerLoginPasswd(), syncer.getSyncPostSpeedLimit());
				LogManager.logger.getLogSync().fine("Waiting for server response.");
				responseCode = client.getResponse();
				client.close();
				retry = false;

				switch (responseCode) {
					case 200: {
						break;
					}
					case 403: {
						LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError403, completeServerAddress));
						throw(new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError403, completeServerAddress), responseCode));
					}
					case 406: {
						LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError406, completeServerAddress));
						throw(new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError406, completeServerAddress), responseCode));
					}
					case 407: {
						LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError407, completeServerAddress));
						throw(new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError407, completeServerAddress), responseCode));
					}
					case 408: {
						LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError408, completeServerAddress));
						throw(new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError408, completeServerAddress), responseCode));
					}
					case 410: {
						LogManager.logger.getLogSync().warning(String.format(ThreadLocalizer.getRestLocalizer().syncError410, completeServerAddress));
						LogManager.logger.getLogSync().warning(client.getHeaderField("ServerErrorMessage"));
						throw(new LoggedException(client.getHeaderField("ServerErrorMessage"), responseCode));
					}
					case 500: {
						LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError500, completeServerAddress));
						if (!StringUtils.isNullOrEmpty(client.getHeaderField("ServerErrorMessage"))) {
							LogManager.logger.getLogSync().severe(client.getHeaderField("ServerErrorMessage"));
							throw(new LoggedException(client.getHeaderField("ServerErrorMessage"), responseCode));
						}
						throw(new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError500, completeServerAddress), responseCode));
					}
					default: {
						LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, completeServerAddress, responseCode));
						throw(new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, completeServerAddress, responseCode), responseCode));
					}
				}
			} catch (ConnectException | SocketTimeoutException oops) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), oops);
				// Counts only connection and timeout failures; one attempt per call from the queue
				// handler.
				retry = (++attempt) < attempts;

				if (!retry) {
					LogManager.logger.getLogSync().severe("Failed to send Widget Message to Server: " + completeServerAddress);
					throw(new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, oops));
				}

				Thread.sleep(p_interval);
			} catch (Exception oops) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), oops);
				LogManager.logger.getLogSync().severe("Failed to send Widget Message to Server: " + completeServerAddress);
				throw(new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, oops));
			}
		}

		// Only reached after a 200 response, because every other status throws.
		return (responseCode == 200);
	}
}
