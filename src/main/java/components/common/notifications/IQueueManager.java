package components.common.notifications;

import components.common.mail.smtp.SMTPMail;
import components.common.mail.smtp.SMTPProperties;

/**
 * Keeps the queue of notifications to send and persists them.
 */
public interface IQueueManager
{
	/**
	 * Adding and removing may wait and can be interrupted, so callers must handle the interrupt.
	 */
	void queueAdd(NotificationBase notification) throws InterruptedException;

	void queueRemove(NotificationBase notification) throws InterruptedException;

	/**
	 * Take the queue's lock around iteration, as NotificationQueue's copy constructor requires.
	 */
	NotificationQueue getNotificationQueue();

	/** fills the queue with the unsent notifications of the store */
	void loadNotificationQueue() throws Exception;

	void saveNotification(NotificationBase notification) throws Exception;

	void sendTestMail(String recipient, SMTPProperties smtpProperties) throws Exception;

	/** removes the files of a sent notification (as configured) and the notification */
	void cleanUp(NotificationBase notification) throws Exception;

	void clean(NotificationBase notification) throws Exception;

	/** sets the recipients from the notification's recipient group */
	void buildRecipients(NotificationBase notification, String agentId) throws Exception;

	/** @return true if the notification's recipient group exists */
	boolean checkRecipientGroup(NotificationBase notification, String agentId) throws Exception;

	SMTPMail getSMTPMail(NotificationBase notification, String agentId) throws Exception;
}
