/*
 * Drains the agent's outgoing notification queue on a timer. Each run checks that delivery is
 * configured, copies the shared queue under its read lock, then handles each queued notification
 * under the write lock: it builds the recipients, checks the group, body and attachments, and
 * delivers the notification. Delivery goes by SMTP, or by posting to the sync server over HTTP or
 * HTTPS when server-side mail handling is on. Delivered notifications, and those that fail
 * permanently, are stamped, marked sent, saved, dequeued and cleaned up. Other failures leave them
 * queued for a later run, and the task lock keeps runs from overlapping.
 */
package components.agent.schedulers.tasks;

import com.sun.mail.smtp.SMTPAddressFailedException;

import components.agent.manager.AgentManager;
import components.agent.manager.QueueManager;
import components.agent.net.HTTPConnection;
import components.agent.net.HTTPSConnection;
import components.agent.notifications.Notification;
import components.agent.schedulers.NotificationQueueHandler;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.mail.smtp.SMTPMail;
import components.common.mail.smtp.SMTPMailer;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationQueue;
import components.common.notifications.NotificationTransportTypes;
import components.common.notifications.NotificationTypes;
import components.common.scheduler.Task;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.error.AgentErrorHandler;
import components.core.helpers.CertGenerator;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.sync.SyncModes;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;

import javax.mail.AuthenticationFailedException;
import javax.mail.internet.AddressException;

public class MailOutQueue extends Task {
    /**
     * Shared queue taken from QueueManager. It is only read here to make the per-run copy;
     * removals go through QueueManager.queueRemove.
     */
    private NotificationQueue mailQueue = null;
    /**
     * Static, so it holds across runs and instances. It is set when an SMTP authentication failure
     * is first reported and cleared by any successful delivery, so a bad login is logged once per
     * outage rather than on every run.
     */
    private static boolean loginFailureLogged = false;

    /**
     * The inherited id selects this agent's config handler, whose SMTP settings supply the run
     * interval.
     */
    public MailOutQueue(String startName) {
        super(startName);

        setLogExecution(false);

        mailQueue = QueueManager.getInstance().getNotificationQueue();

        // The interval comes from configuration, so changing the mail queue interval in the SMTP
        // config changes how often runTask is scheduled.
        setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getSmtpConfig().getMailQueueIntervalConfig());
    }

    @Override
    public boolean runTask() {
        // Non-blocking: if another run holds the task lock this call returns at once instead of
        // waiting behind it.
        if (!getTaskLock().tryLock()) {
            return false;
        }

        try {
            // In eMail or disabled sync mode there is no server to hand mails to, so server-side
            // handling is switched off in the config before the checks below read it.
            if (SyncModes.get(AgentManager.getInstance().getConfigHandler(id).getSyncConfig().getSyncMode()) == SyncModes.eMail ||
                    SyncModes.get(AgentManager.getInstance().getConfigHandler(id).getSyncConfig().getSyncMode()) == SyncModes.disabled) {
                AgentManager.getInstance().getConfigHandler(id).getSyncConfig().setServerSideMailHandling(false);
            }

            // Nothing can be delivered when SMTP fails its config check and the server is not
            // taking over delivery either.
            if (!AgentManager.getInstance().getConfigHandler(id).getSmtpConfig().checkConfig() &&
                    !AgentManager.getInstance().getConfigHandler(id).getSyncConfig().isServerSideMailHandling()) {
                // The counter lives in NotificationQueueHandler and is only incremented here. The
                // warning is written while it is at most 3, so from 0 it appears four times and
                // then stays quiet.
                if (NotificationQueueHandler.mailOutQueueWarnings <= 3) {
                    LogManager.logger.getLogMail().warning("SMTP not configured. Skipping MailOutQueue handling");
                    NotificationQueueHandler.mailOutQueueWarnings++;
                }

                return false;
            }

            // Server-side handling needs HTTP or HTTPS sync mode. With any other mode there is no
            // way to hand the notification over, so the run stops.
            if (AgentManager.getInstance().getConfigHandler(id).getSyncConfig().isServerSideMailHandling() &&
                    SyncModes.get(AgentManager.getInstance().getConfigHandler(id).getSyncConfig().getSyncMode()) != SyncModes.HTTPS &&
                    SyncModes.get(AgentManager.getInstance().getConfigHandler(id).getSyncConfig().getSyncMode()) != SyncModes.HTTP) {
                LogManager.logger.getLogMail().warning("HTTP/HTTPS Upsync not configured. Skipping MailOutQueue handling");
                return false;
            }

            // skipMailout alone ends the run. With syncMailout also set the loop still runs, and
            // the check inside it lets only syncData notifications through.
            if (RuntimeUtils.getInstance().skipMailout) {
                LogManager.logger.getLogMail().warning("Dev Environment. Skipping MailOutQueue handling");

                if (!RuntimeUtils.getInstance().syncMailout) {
                    return false;
                }
            }

            LogManager.logger.getLogMail().finer("Entering MailQueue handling loop");

            // Copies the queue and drops the read lock at once, so the loop walks a fixed snapshot
            // while the shared queue may change. Removal acts on the shared queue, not on
            // lastQueue.
            mailQueue.getReadLock(LogManager.logger.getLogMail());

            NotificationQueue lastQueue = new NotificationQueue(mailQueue);

            mailQueue.releaseReadLock(LogManager.logger.getLogMail());

            for (Iterator<NotificationBase> iterator = lastQueue.iterator(); iterator.hasNext(); ) {
                NotificationBase notificationBase = iterator.next();

                // With skipMailout set, every type except syncData is passed over and stays
                // queued.
                if (NotificationTypes.get(notificationBase.notificationType) != NotificationTypes.syncData && RuntimeUtils.getInstance().skipMailout) {
                    continue;
                }

                try {
                    // Taken once per notification and released in the finally below, which also
                    // runs on the continue and break paths.
                    mailQueue.getWriteLock(LogManager.logger.getLogMail());

                    // Fills recipients from the notification's group. The logging, the
                    // empty-recipient check and the SMTP mail built later all read that field.
                    QueueManager.getInstance().buildRecipients(notificationBase, id);

                    // An unknown group can never be delivered, so the notification is bounced:
                    // stamped, marked sent, saved, dequeued and cleaned up, which keeps it from
                    // being retried.
                    if (!QueueManager.getInstance().checkRecipientGroup(notificationBase, id)) {
                        LogManager.logger.getLogMail().warning("Not existing RecipientGroup. Bounced " +
                                "NotificationId: " + notificationBase.notificationId + " Group: " + notificationBase.recipientGroupId +
                                " Type: " + NotificationTypes.get(notificationBase.notificationType));

                        notificationBase.recordTimestamp = new Timestamp(new Date().getTime());
                        notificationBase.isSend = true;
                        QueueManager.getInstance().saveNotification(notificationBase);
                        QueueManager.getInstance().queueRemove(notificationBase);
                        QueueManager.getInstance().cleanUp(notificationBase);

                        continue;
                    }

                    // Group id "0" is logged with masked addresses; any other id is logged with
                    // the group name looked up from the contact handler.
                    if (notificationBase.recipientGroupId.equals("0")) {
                        LogManager.logger.getLogMail().finer("Handling NotificationId: " + notificationBase.notificationId +
                                " Recipients: " + maskRecipients(notificationBase.recipients) +
                                " Type: " + NotificationTypes.get(notificationBase.notificationType));
                    } else {
                        LogManager.logger.getLogMail().finer("Handling NotificationId: " + notificationBase.notificationId +
                                " Group: " + AgentManager.getInstance().getContactHandler(id).getRecipientGroup(notificationBase.recipientGroupId).groupName +
                                " Type: " + NotificationTypes.get(notificationBase.notificationType));
                    }

                    // A body file that fails its check is treated as permanent, so the
                    // notification is bounced in the same way as an unknown group.
                    if (!notificationBase.checkBody()) {
                        if (notificationBase.recipientGroupId.equals("0")) {
                            LogManager.logger.getLogMail().warning("Invalid Bodyfile. Bounced " +
                                    "NotificationId: " + notificationBase.notificationId + " Recipients: " + maskRecipients(notificationBase.recipients) +
                                    " Type: " + NotificationTypes.get(notificationBase.notificationType));
                        } else {
                            LogManager.logger.getLogMail().warning("Invalid Bodyfile. Bounced " +
                                    "NotificationId: " + notificationBase.notificationId + " Group: " + notificationBase.recipientGroupId +
                                    " Type: " + NotificationTypes.get(notificationBase.notificationType));
                        }

                        notificationBase.recordTimestamp = new Timestamp(new Date().getTime());
                        notificationBase.isSend = true;
                        QueueManager.getInstance().saveNotification(notificationBase);
                        QueueManager.getInstance().queueRemove(notificationBase);
                        QueueManager.getInstance().cleanUp(notificationBase);

                        continue;
                    }

                    // Attachments that fail their check are likewise final and bounced rather than
                    // retried.
                    if (!notificationBase.checkAttachements()) {
                        if (notificationBase.recipientGroupId.equals("0")) {
                            LogManager.logger.getLogMail().warning("Invalid Attachements. Bounced " +
                                    "NotificationId: " + notificationBase.notificationId + " Recipients: " + maskRecipients(notificationBase.recipients) +
                                    " Type: " + NotificationTypes.get(notificationBase.notificationType));
                        } else {
                            LogManager.logger.getLogMail().warning("Invalid Attachements. Bounced " +
                                    "NotificationId: " + notificationBase.notificationId + " Group: " + AgentManager.getInstance().getContactHandler(id).getRecipientGroup(notificationBase.recipientGroupId).groupName +
                                    " Type: " + NotificationTypes.get(notificationBase.notificationType));
                        }

                        notificationBase.recordTimestamp = new Timestamp(new Date().getTime());
                        notificationBase.isSend = true;
                        QueueManager.getInstance().saveNotification(notificationBase);
                        QueueManager.getInstance().queueRemove(notificationBase);
                        QueueManager.getInstance().cleanUp(notificationBase);

                        continue;
                    }

                    // If building yields no recipients, the notification is only logged (branch at
                    // the end) and stays queued untouched, with tryCount unchanged, so it is seen
                    // again next run.
                    if (!StringUtils.isNullOrEmpty(notificationBase.recipients)) {
                        // Incremented before sending, so an attempt that throws still counts on
                        // this object.
                        notificationBase.tryCount++;

                        // With server-side handling on, the sync mode picks the transport. Given
                        // the earlier guard, the default SMTP branch is reached only if the mode
                        // is neither HTTP nor HTTPS at this point.
                        if (AgentManager.getInstance().getConfigHandler(id).getSyncConfig().isServerSideMailHandling()) {
                            switch (SyncModes.get(AgentManager.getInstance().getConfigHandler(id).getSyncConfig().getSyncMode())) {
                                case HTTP:
                                    notificationBase.transportType = NotificationTransportTypes.http.getValue();
                                    // One attempt with no sleep. A false result (empty sync server
                                    // URL) is turned into an exception, so the generic catch logs
                                    // it and the notification stays queued.
                                    if (!sendByHTTP(new Notification(notificationBase), 1, 0)) {
                                        throw new LoggedException("Failed to send Agentnotification to Server");
                                    }
                                    break;
                                case HTTPS:
                                    notificationBase.transportType = NotificationTransportTypes.https.getValue();
                                    if (!sendByHTTPS(new Notification(notificationBase), 1, 0)) {
                                        throw new LoggedException("Failed to send Agentnotification to Server");
                                    }
                                    break;
                                default:
                                    notificationBase.transportType = NotificationTransportTypes.smtp.getValue();

                                    SMTPMail smtpMail = QueueManager.getInstance().getSMTPMail(notificationBase, id);

                                    // SMTPMailer.getInstance is handed the SMTP, SSL protocol and
                                    // network settings on each call. send reports failure by
                                    // throwing, and the catch blocks below sort those exceptions.
                                    SMTPMailer.getInstance(AgentManager.getInstance().getConfigHandler(id).getSmtpConfig(),
                                            AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getAllowedSSLProtocols(),
                                            AgentManager.getInstance().getConfigHandler(id).getNetworkConfig()).send(smtpMail, id);
                            }
                        } else {
                            notificationBase.transportType = NotificationTransportTypes.smtp.getValue();

                            SMTPMail smtpMail = QueueManager.getInstance().getSMTPMail(notificationBase, id);

                            SMTPMailer.getInstance(AgentManager.getInstance().getConfigHandler(id).getSmtpConfig(),
                                    AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getAllowedSSLProtocols(),
                                    AgentManager.getInstance().getConfigHandler(id).getNetworkConfig()).send(smtpMail, id);
                        }

                        // Reached only when the send returned without throwing. Stamping, saving,
                        // dequeuing and cleanup follow the same order as a bounce, with sentDate
                        // set as well.
                        notificationBase.sentDate = new Timestamp(new Date().getTime());
                        notificationBase.recordTimestamp = new Timestamp(new Date().getTime());
                        notificationBase.isSend = true;
                        QueueManager.getInstance().saveNotification(notificationBase);
                        QueueManager.getInstance().queueRemove(notificationBase);
                        QueueManager.getInstance().cleanUp(notificationBase);

                        // A delivery succeeded, so the next authentication failure will be
                        // reported again.
                        loginFailureLogged = false;

                        LogManager.logger.getLogMail().info("NotificationId: " + notificationBase.notificationId + " with subject: "
                                + notificationBase.subject + " send to:" +
                                maskRecipients(notificationBase.recipients));
                        LogManager.logger.getLogMail().finer("NotificationId: " + notificationBase.notificationId +
                                " send and dequeued");
                    } else {
                        LogManager.logger.getLogMail().warning("No valid recipients. Skipped " +
                                "NotificationId: " + notificationBase.notificationId + " Group: " + notificationBase.recipientGroupId +
                                " Type: " + NotificationTypes.get(notificationBase.notificationType));
                    }
                } catch (SMTPAddressFailedException sAFE) {
                    LogManager.logger.getLog().severe("Failed to send Notification: " + notificationBase.notificationId +
                            " Type: " + NotificationTypes.get(notificationBase.notificationType));
                    AgentErrorHandler.handleException(LogManager.logger.getLogMail(), sAFE,
                            "Failed to send Notification: " + notificationBase.notificationId +
                                    " Type: " + NotificationTypes.get(notificationBase.notificationType), true);
                    notificationBase.recordTimestamp = new Timestamp(new Date().getTime());
                    notificationBase.isSend = true;
                    QueueManager.getInstance().saveNotification(notificationBase);
                    QueueManager.getInstance().queueRemove(notificationBase);
                    QueueManager.getInstance().cleanUp(notificationBase);
                } catch (AddressException adrE) {
                    LogManager.logger.getLog().severe("Failed to send Notification: " + notificationBase.notificationId +
                            " Type: " + NotificationTypes.get(notificationBase.notificationType));
                    AgentErrorHandler.handleException(LogManager.logger.getLogMail(), adrE,
                            "Failed to send Notification: " + notificationBase.notificationId +
                                    " Type: " + NotificationTypes.get(notificationBase.notificationType), true);
                    notificationBase.recordTimestamp = new Timestamp(new Date().getTime());
                    notificationBase.isSend = true;
                    QueueManager.getInstance().saveNotification(notificationBase);
                    QueueManager.getInstance().queueRemove(notificationBase);
                    QueueManager.getInstance().cleanUp(notificationBase);
                } catch (AuthenticationFailedException aUFE) {
                    if (!loginFailureLogged) {
                        AgentErrorHandler.handleException(aUFE);
                        AgentErrorHandler.logException(LogManager.logger.getLogMail(), aUFE);

                        loginFailureLogged = true;
                    }

                    break;
                } catch (Exception ex) {
                    LogManager.logger.getLog().severe("Failed to send Notification: " + notificationBase.notificationId +
                            " Type: " + NotificationTypes.get(notificationBase.notificationType));
                    AgentErrorHandler.handleException(LogManager.logger.getLogMail(), ex,
                            "Failed to send Notification: " + notificationBase.notificationId +
                                    " Type: " + NotificationTypes.get(notificationBase.notificationType), true);
                } finally {
                    mailQueue.releaseWriteLock(LogManager.logger.getLogMail());
                }
            }
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
            AgentErrorHandler.logException(LogManager.logger.getLogMail(), ex);
        } finally {
            // Every return inside the try passes through here, so the task lock taken at the start
            // is released on all those paths.
            if (getTaskLock().isHeldByCurrentThread()) {
                getTaskLock().unlock();
            }
        }

        LogManager.logger.getLogMail().finer("Leaving MailQueue handling loop");
        return true;
    }

    // Replaces most characters of each comma-separated address with '*' for logging
    private String maskRecipients(String recipients) {
        String recipientMasked = "";

        // Each address is masked on its own and the results are rejoined with commas; a comma goes
        // before every address except the first, detected by the result still being empty.
        for (String recipient : recipients.split(",")) {
            if (!StringUtils.isNullOrEmpty(recipientMasked)) {
                recipientMasked += ",";
            }

            recipientMasked += recipient.replaceAll("(?<=.{1}).(?=[^@]*?@)|(?:(?<=@.{2})|(?!^)\\G(?=[^@]*$)).(?=.*\\.)",
                    "*");
        }

        return recipientMasked;
    }

    /**
     * Posts one notification to the sync server's pushNotification endpoint over HTTPS. An empty
     * server URL returns false without trying. Status 200 passes, and every other status or
     * non-connection error is logged and thrown as LoggedException. Connect and timeout errors
     * retry up to tryMax attempts, sleeping time2Sleep milliseconds between them.
     */
    private boolean sendByHTTPS(NotificationBase notification, int tryMax, int time2Sleep) throws Exception {
        SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(id).getSyncConfig();
        NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(id).getNetworkConfig();

        if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
            return false;
        }

        int tryCount = 0;
        boolean retry = true;
        int serverResCode = 0;

        while (retry) {
            // A new connection is built on each attempt, so trust and proxy settings are applied
            // afresh before every retry.
            HTTPSConnection connection = new HTTPSConnection();

            // With certificate checking on, only the agent CA loaded from agentCA.p12 under the
            // configured cert path is trusted and host checking stays enabled. Otherwise any
            // certificate and host are accepted.
            if (syncConfig.isCheckServerCert()) {
                X509Certificate[] trustedCerts = new X509Certificate[1];

                trustedCerts[0] = CertGenerator.loadRootCa("rootCa",
                        "KEYSTORE_PASSWORD".toCharArray(),
                        ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12");

                connection.setTrusted(trustedCerts);
                connection.setThrustAllHosts(false);
            } else {
                connection.setTrusted(null);
                connection.setThrustAllHosts(true);
            }

            connection.setUseSSLTunnel(networkConfig.isProxyUseSSLTunnel());
            connection.setTimeout(syncConfig.getSyncServerTimeout());
            connection.setProxyServer(networkConfig.getProxyServer());
            connection.setProxyPort(networkConfig.getProxyPort());
            connection.setProxyUser(networkConfig.getProxyUser());
            connection.setProxyPassword(networkConfig.getProxyPassword());
            connection.setProxyUseDefault(networkConfig.isProxyUseDefault());

            String postServerURI = syncConfig.getSyncServerURL();
            // A URL U and port P give the target U:P/sync/pushNotification/, so the configured URL
            // is expected without its own port.
            String postServer = postServerURI + ":" + syncConfig.getSyncServerPort();
            String pushData = postServer + "/sync/pushNotification/";

            try {
                connection.sendMail(pushData, notification, id, syncConfig.getSyncServerLoginName(),
                        syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit());

                LogManager.logger.getLogMail().finer("Waiting for server response.");

                // The status is read before the connection is closed.
                serverResCode = connection.getResponse();

                connection.close();

                // Any received response ends the loop; only connect and timeout errors go round
                // again.
                retry = false;

                // Non-200 statuses are logged with a localized message and thrown inside this try,
                // so the generic catch below logs them again and rethrows them wrapped as
                // syncMailFailed.
                switch (serverResCode) {
                    case 200:
                        break;
                    case 408:
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer().syncMailError408, postServer));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError408, postServer));
                    case 403:
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer().syncMailError403, postServer));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError403, postServer));
                    case 406:
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer().syncMailError406, postServer));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError406, postServer));
                    case 407:
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError407, postServer));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError407, postServer));
                    case 500:
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer().syncMailError500, postServer));

                        // For 500 the server's ServerErrorMessage header, when present, becomes
                        // the exception message instead of the generic localized text.
                        if (!StringUtils.isNullOrEmpty(connection.getHeaderField("ServerErrorMessage"))) {
                            LogManager.logger.getLogMail().severe(connection.getHeaderField("ServerErrorMessage"));
                            throw new LoggedException(connection.getHeaderField("ServerErrorMessage"));
                        } else {
                            throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError500, postServer));
                        }
                    default:
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, postServer, serverResCode));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, postServer, serverResCode));
                }
            } catch (ConnectException | SocketTimeoutException e) {
                ErrorHandler.handleException(LogManager.logger.getLogMail(), e);

                // Example: tryMax 3. The first and second connect errors give tryCount 1 and 2,
                // both below 3, so the method sleeps and retries; the third makes tryCount 3,
                // retry false, and throws. runTask passes 1, so the first such error throws.
                tryCount++;

                retry = tryCount < tryMax;

                if (!retry) {
                    LogManager.logger.getLogMail().severe("Failed to send Agentnotification to Server: " + postServer);
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncMailFailed, e);
                }

                Thread.sleep(time2Sleep);
            } catch (Exception e) {
                ErrorHandler.handleException(LogManager.logger.getLogMail(), e);

                LogManager.logger.getLogMail().severe("Failed to send Agentnotification to Server: " + postServer);
                throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncMailFailed, e);
            }
        }

        // Every non-200 status has already thrown, so reaching this line means the response was
        // 200.
        return serverResCode == 200;
    }

    /**
     * Same request, status handling and retry rules as sendByHTTPS, over plain HTTP, so no
     * certificate trust or SSL tunnel settings are applied.
     */
    private boolean sendByHTTP(NotificationBase notification, int tryMax, int time2Sleep) throws Exception {
        SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(id).getSyncConfig();
        NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(id).getNetworkConfig();

        if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
            return false;
        }

        int tryCount = 0;
        boolean retry = true;
        int serverResCode = 0;

        while (retry) {
            HTTPConnection connection = new HTTPConnection();

            connection.setTimeout(syncConfig.getSyncServerTimeout());
            connection.setProxyServer(networkConfig.getProxyServer());
            connection.setProxyPort(networkConfig.getProxyPort());
            connection.setProxyUser(networkConfig.getProxyUser());
            connection.setProxyPassword(networkConfig.getProxyPassword());
            connection.setProxyUseDefault(networkConfig.isProxyUseDefault());

            String postServerURI = syncConfig.getSyncServerURL();
            String postServer = postServerURI + ":" + syncConfig.getSyncServerPort();
            String pushData = postServer + "/sync/pushNotification/";

            try {
                connection.sendMail(pushData, notification, id, syncConfig.getSyncServerLoginName(),
                        syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit());

                LogManager.logger.getLogMail().finer("Waiting for server response.");

                serverResCode = connection.getResponse();

                connection.close();

                retry = false;

                switch (serverResCode) {
                    case 200:
                        break;
                    case 408:
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer().syncMailError408, postServer));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError408, postServer));
                    case 403:
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer().syncMailError403, postServer));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError403, postServer));
                    case 406:
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer().syncMailError406, postServer));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError406, postServer));
                    case 407:
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError407, postServer));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError407, postServer));
                    case 500:
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer().syncMailError500, postServer));

                        if (!StringUtils.isNullOrEmpty(connection.getHeaderField("ServerErrorMessage"))) {
                            LogManager.logger.getLogMail().severe(connection.getHeaderField("ServerErrorMessage"));
                            throw new LoggedException(connection.getHeaderField("ServerErrorMessage"));
                        } else {
                            throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError500, postServer));
                        }
                    default:
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, postServer, serverResCode));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, postServer, serverResCode));
                }
            } catch (ConnectException | SocketTimeoutException e) {
                ErrorHandler.handleException(LogManager.logger.getLogMail(), e);

                tryCount++;

                retry = tryCount < tryMax;

                if (!retry) {
                    LogManager.logger.getLogMail().severe("Failed to send Agentnotification to Server: " + postServer);
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncMailFailed, e);
                }

                Thread.sleep(time2Sleep);
            } catch (Exception e) {
                ErrorHandler.handleException(LogManager.logger.getLogMail(), e);

                LogManager.logger.getLogMail().severe("Failed to send Agentnotification to Server: " + postServer);
                throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncMailFailed, e);
            }
        }

        return serverResCode == 200;
    }
}
