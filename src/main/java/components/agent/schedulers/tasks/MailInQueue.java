/*
 * Reads incoming agent mail when bidirectional sync is on and the sync mode is e-mail, and moves
 * each handled or failed message into a store under a time-stamped subject. runTask checks a
 * global skip flag, the task lock and the mail store config, and then the shared downstream lock
 * from LockManager, before calling AgentSyncHandler.checkForAgentsMail.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.NotificationQueueHandler;
import components.agent.sync.AgentSyncHandler;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.common.mail.store.MailStore;
import components.common.scheduler.Task;
import components.core.manager.LockManager;
import components.core.sync.SyncModes;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

public class MailInQueue extends Task {
    /**
     * Each task instance has its own store, which receives the renamed copies made by
     * markAsHandled and markAsFailed.
     */
    private MailStore incomingStore = new MailStore();

    public MailInQueue(String taskId) {
        super(taskId);

        setTaskIntervalConfig(
                AgentManager.getInstance().getConfigHandler(id)
                        .getSyncConfig().getMailQueueIntervalConfig());
    }

    @Override
    public synchronized boolean isEnabled() {
        // The task is disabled when bidirectional sync is off or when the sync mode is anything
        // other than e-mail.
        if (!AgentManager.getInstance().getConfigHandler(id).getSyncConfig()
                .isSyncBidiEnabled()
                || (AgentManager.getInstance().getConfigHandler(id)
                .getSyncConfig().getSyncMode() != SyncModes.eMail
                .getValue()))
            return false;
        return true;
    }

    @Override
    public boolean runTask() {
        // With the global skip flag set, the run returns success before taking any lock.
        if (RuntimeUtils.getInstance().skipSync)
            return true;

        // A busy task lock makes this run report false.
        if (!getTaskLock().tryLock())
            return false;
        try {

            if (!AgentManager.getInstance().getConfigHandler(id).getSyncConfig().checkStoreConfig()) {
                // The static counter is shared across tasks, and the check is <= 3, so counts 0 to
                // 3 allow four warnings in all.
                if (NotificationQueueHandler.mailInQueueWarnings <= 3) {
                    LogManager.logger.getLogMail().warning("Mail store not configured. Skipping IncomingMailQueue handling");

                    NotificationQueueHandler.mailInQueueWarnings++;
                }
                // The finally block still runs on this return, and the "Leaving" log below is not
                // written.
                return false;
            }

            // When another task holds the downstream lock, mail is not checked and the run still
            // returns true.
            if (!LockManager.getInstance().isDownstreamTaskLocked()) {

                LogManager.logger.getLogMail().finer("Entering Incoming MailQueue handling loop");

                LockManager.getInstance().getDownstreamTaskLock();

                AgentSyncHandler.checkForAgentsMail();
            }

        } catch (Exception e) {
            ErrorHandler.handleException(e);
            ErrorHandler.logException(LogManager.logger.getLogMail(), e);
        } finally {
            // freeDownstreamTaskLock is called on every path that enters the try, including ones
            // that did not take that lock.
            LockManager.getInstance().freeDownstreamTaskLock();
            if (getTaskLock().isHeldByCurrentThread()) getTaskLock().unlock();
        }
        LogManager.logger.getLogMail().finer("Leaving Incoming MailQueue handling loop");
        return true;
    }

    public void markAsHandled(Message message) throws Exception {
        // The MimeMessage copy constructor needs a MimeMessage, so another Message type throws
        // ClassCastException; the original is deleted only after the copy is added.
        MimeMessage copy = new MimeMessage((MimeMessage) message);
        copy.setSubject("[" + (new SimpleDateFormat("dd-MM-yyyy HH:mm")).format(new Date()) + "] " + message.getSubject());
        incomingStore.addMessage(copy);
        incomingStore.deleteMessage(message);
    }

    public void markAsFailed(Message message, String errorType) throws Exception {
        MimeMessage copy = new MimeMessage((MimeMessage) message);
        // The subject takes the form "[Failed: dd-MM-yyyy HH:mm] [errorType] original subject",
        // while markAsHandled writes only the bracketed time.
        copy.setSubject("[Failed: " + (new SimpleDateFormat("dd-MM-yyyy HH:mm")).format(new Date()) + "] [" + errorType + "] " + message.getSubject());
        incomingStore.addMessage(copy);
        incomingStore.deleteMessage(message);
    }

}
