/*
 * Keeps the current agent's in-memory notification queue and links it to that agent's store, mail
 * sending and files on disk. initInstance builds the singleton and fills the queue from the store,
 * so AgentManager and the current config must be set up first. Adding to and removing from the
 * queue go through the queue's write lock. getSMTPMail turns a notification into a mail, and
 * buildRecipients and validateRecipient filter the group's members by notification type. cleanUp
 * and clean delete the notification's files and, for clean or depending on config, its stored
 * records.
 */
package components.agent.manager;

import components.base.branding.Branding;
import components.base.utils.StringUtils;
import components.common.mail.smtp.SMTPMail;
import components.common.mail.smtp.SMTPMailer;
import components.common.mail.smtp.SMTPProperties;
import components.common.notifications.IQueueManager;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationQueue;
import components.common.notifications.NotificationTypes;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class QueueManager implements IQueueManager
{
	/**
	 * Stays null until initInstance runs, so getInstance returns null before that.
	 */
	private static IQueueManager instance = null;
	
	private QueueManager()
	{
	}
	
	/**
	 * The same queue object lives as long as this instance; loadNotificationQueue empties and
	 * refills it rather than replacing it.
	 */
	private NotificationQueue notificationQueue = new NotificationQueue();
	
	public static IQueueManager getInstance()
	{
		return instance;
	}
	
	public static IQueueManager initInstance() throws Exception
	{
		if (instance == null)
		{
			instance = new QueueManager();
			// Loading happens only when the instance is first created. Later initInstance calls
			// return the existing queue without reloading it.
			instance.loadNotificationQueue();
		}
		
		return instance;
	}

	public static IQueueManager reinitInstance() throws Exception
	{
		// Dropping the reference makes initInstance build a fresh instance and reload from the
		// store. Any holder of the old instance keeps the old queue.
		instance = null;
		return initInstance();
	}

	@Override
	public void queueAdd(NotificationBase notification) throws InterruptedException
	{
		// The lock is taken before the try, so finally releases only a lock that was actually
		// acquired. If the wait is interrupted, nothing is added and nothing is released.
		notificationQueue.getWriteLock();
		try
		{
			notificationQueue.add(notification);
		}
		finally
		{
			notificationQueue.releaseWriteLock(); 
		}
	}

	@Override
	public void queueRemove(NotificationBase notification) throws InterruptedException
	{
		notificationQueue.getWriteLock();

		try
		{
			notificationQueue.remove(notification);
		}
		finally
		{
			notificationQueue.releaseWriteLock();
		}
	}

	@Override
	public synchronized NotificationQueue getNotificationQueue()
	{
		return notificationQueue;
	}
	
	@Override
	public void loadNotificationQueue() throws Exception
	{
		// Emptying the queue first means the store loads into an empty queue instead of adding to
		// entries already held.
		notificationQueue.clear();
		// The store handler is looked up by the current config's agent id, which must already be
		// registered with AgentManager.
		AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).loadNotificationQueue(notificationQueue);
	}
	
	@Override
	public void saveNotification(NotificationBase aNotification) throws Exception
	{
		AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).persistNotification(aNotification);		
	}
	
	public void deleteNotification(NotificationBase aNotification) throws Exception
	{
		AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).deleteNotification(aNotification);		
	}
	
	public void deletePreviousNotifications(NotificationBase aNotification) throws Exception
	{
		AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).deletePreviousNotifications(aNotification);	
	}
	
	@Override
	public void sendTestMail(String recipient, SMTPProperties smtpProperties) throws Exception
	{
		SMTPMail aMail = new SMTPMail(smtpProperties);
		// The subject and body carry Branding.agentShortName, so the recipient can tell which
		// agent sent the test.
		aMail.setSubject(Branding.agentShortName + " test eMail");
		aMail.setTo(recipient);
		aMail.setBody("Test mail from " + Branding.agentShortName + "." + "\r\n" + "\r\n" + " Have a nice day.");
		// The mailer uses the passed SMTP properties but takes the allowed SSL protocols, network
		// settings and agent id from the current configuration.
		SMTPMailer.getInstance(smtpProperties, ConfigManager.getCurrentConfig().getNetworkConfig().getAllowedSSLProtocols(), ConfigManager.getCurrentConfig().getNetworkConfig()).send(aMail, ConfigManager.getCurrentConfig().getAgentId());
	}
	
	@Override
	public void cleanUp(NotificationBase notification) throws Exception
	{
		// Attachments are removed when the config does not keep them, or always for syncData
		// notifications. For example, a syncData notification loses its attachment files even with
		// keep-attachments on.
		if (!ConfigManager.getCurrentConfig().getNotificationConfig().isKeepAttachments() || 
				notification.notificationType == NotificationTypes.syncData.getValue())
		{
			if (!StringUtils.isNullOrEmpty(notification.attachment1))
			{
				File file = new File(notification.attachment1);
				if(file.exists())
				{
					// The return value of delete is not checked, so a file that cannot be removed
					// stays on disk without any error.
					file.delete();
				}		
			}
			if (!StringUtils.isNullOrEmpty(notification.attachment2))
			{
				File file = new File(notification.attachment2);
				if(file.exists())
				{
					file.delete();
				}		
			}
			if (!StringUtils.isNullOrEmpty(notification.attachment3))
			{
				File file = new File(notification.attachment3);
				if(file.exists())
				{
					file.delete();
				}		
			}

			// cleaned is set only when the attachment branch ran.
			notification.cleaned = true;
		}

		// This check is independent of the attachment branch, so both blocks can run for the same
		// notification.
		if (!ConfigManager.getCurrentConfig().getNotificationConfig().isKeepNotifications())
		{
			if (!StringUtils.isNullOrEmpty(notification.bodyFile))
			{
				File file = new File(notification.bodyFile);
				if(file.exists())
				{
					file.delete();
				}		
			}	

			notification.cleaned = true;

			// Besides removing the body file, this deletes earlier stored notifications through
			// the store handler.
			deletePreviousNotifications(notification);
		}
	}
	
	@Override
	public void clean(NotificationBase notification) throws Exception
	{
		// Unlike cleanUp, clean ignores the keep settings: it deletes all three attachments and
		// the body file, then the stored notification.
		if (!StringUtils.isNullOrEmpty(notification.attachment1))
		{
			File file = new File(notification.attachment1);
			if(file.exists())
			{
				file.delete();
			}		
		}
		if (!StringUtils.isNullOrEmpty(notification.attachment2))
		{
			File file = new File(notification.attachment2);
			if(file.exists())
			{
				file.delete();
			}		
		}
		if (!StringUtils.isNullOrEmpty(notification.attachment3))
		{
			File file = new File(notification.attachment3);
			if(file.exists())
			{
				file.delete();
			}		
		}
		if (!StringUtils.isNullOrEmpty(notification.bodyFile))
		{
			File file = new File(notification.bodyFile);
			if(file.exists())
			{
				file.delete();
			}		
		}
		
		deleteNotification(notification);
	}
	
	@Override
	public void buildRecipients(NotificationBase aNotification, String agentId) throws Exception
	{
		// A null agentId, or a group id with no group, leaves recipients exactly as they were.
		if (agentId != null)
		{
			RecipientGroup recipientGrp = AgentManager.getInstance().getContactHandler(agentId).getRecipientGroup(aNotification.recipientGroupId);
			if (recipientGrp != null)
			{
				// Reset first so that a second call rebuilds the list instead of appending to the
				// previous one.
				aNotification.recipients = "";
				for (Recipient recipient:recipientGrp.getRecipients())
				{
					if (validateRecipient(recipient, aNotification))
					{
						if (!StringUtils.isNullOrEmpty(recipient.mail))
						{
							// Each accepted address is followed by a comma. Mail values A and B
							// give "A,B," and the trailing comma is removed below, giving "A,B".
							aNotification.recipients += recipient.mail + ",";
						}
					}
				}
				aNotification.recipients = StringUtils.removeLastChar(aNotification.recipients, ",");
			}
		}
	}
	
	@Override
	public boolean checkRecipientGroup(NotificationBase aNotification, String agentId) throws Exception
	{
		// Stays false when agentId is null.
		boolean groupOK = false;
		if (agentId != null)
		{
			// Group id "0" is accepted without any lookup in the contact handler.
			if (aNotification.recipientGroupId.equals("0"))
			{
				groupOK = true;	
			}
			else if (AgentManager.getInstance().getContactHandler(agentId).getRecipientGroup(aNotification.recipientGroupId) != null)
			{
				groupOK = true;
			}
			else
			{
				groupOK = false;
			}
		}

		return groupOK;
	}
	
	@Override
	public SMTPMail getSMTPMail(NotificationBase aNotification, String agentId) throws Exception
	{
		// The SMTP settings come from the given agent's config handler, not from the current
		// configuration used by sendTestMail.
		SMTPMail aMail = new SMTPMail(AgentManager.getInstance().getConfigHandler(agentId).getSmtpConfig());
		aMail.setSubject(aNotification.subject);
		
		// The body is the inline text, then "<br><br>", then the body file's content when both
		// exist, or only one of them otherwise. For example, body "Hi" with a body file gives
		// "Hi<br><br>" plus the file text.
		String body = "";
		try
		{
			if (!StringUtils.isNullOrEmpty(aNotification.body))
			{
				body += aNotification.body;
			}
			
			if (!StringUtils.isNullOrEmpty(aNotification.body) && !StringUtils.isNullOrEmpty(aNotification.bodyFile))
			{
				body += "<br><br>" + aNotification.getBody(aNotification.bodyFile);
			}
			else if (!StringUtils.isNullOrEmpty(aNotification.bodyFile))
			{
				body += aNotification.getBody(aNotification.bodyFile);
			}
		}
		catch (IOException ex)
		{
			// A read failure is only logged. The mail is still built with the body assembled so
			// far, for example "Hi" without the file part.
			AgentErrorHandler.handleException(ex);
		}
		aMail.setBody(body);
		// This must run before setTo because it fills aNotification.recipients. If the group is
		// missing, the previous recipients value is sent to.
		buildRecipients(aNotification, agentId);
		aMail.setTo(aNotification.recipients);
		if (!StringUtils.isNullOrEmpty(aNotification.copyRecipients))
		{
			aMail.setCc(aNotification.copyRecipients);
		}
		// The sent date is the notification's creation date, not the time of sending.
		aMail.setSentDate(aNotification.createDate);
		if (!StringUtils.isNullOrEmpty(aNotification.attachment1))
		{
			aMail.addAttachment(aNotification.attachment1, aNotification.getAttachmentDisplayName("attachment1"));
		}
		if (!StringUtils.isNullOrEmpty(aNotification.attachment2))
		{
			aMail.addAttachment(aNotification.attachment2, aNotification.getAttachmentDisplayName("attachment2"));
		}
		if (!StringUtils.isNullOrEmpty(aNotification.attachment3))
		{
			aMail.addAttachment(aNotification.attachment3, aNotification.getAttachmentDisplayName("attachment3"));
		}
		
		return aMail;
	}
	
	public boolean validateRecipient(Recipient recipient, NotificationBase notification)
	{
		// NotificationTypes.get maps the stored numeric type to its enum. Each case returns the
		// recipient flag for that type. Several types share a flag: contingent with
		// contingentClearing, and ticket, alert and service with receiveTickets. mibWalk accepts
		// every recipient, and any type not listed is rejected.
		switch (NotificationTypes.get(notification.notificationType))
		{
		case contingent: 
		case contingentClearing:
			if (recipient.receiveContingentNotifications)
			{
				return true;
			}
			else
			{
				return false;
			}
		case contingentWarning:
			if (recipient.receiveContingentWarnings)
			{
				return true;
			}
			else
			{
				return false;
			}
		case counter:
			if (recipient.receiveCounterNotifications)
			{
				return true;
			}
			else
			{
				return false;
			}
		case counterClearing:
			if (recipient.receiveCounterClearings)
			{
				return true;
			}
			else
			{
				return false;
			}
		case mibWalk: 
			return true;
		case suppliesChange: 
			if (recipient.receiveSuppliesChanges)
			{
				return true;
			}
			else
			{
				return false;
			}
		case suppliesChangeRequest: 
			if (recipient.receiveSuppliesChangeRequests)
			{
				return true;
			}
			else
			{
				return false;
			}
		case suppliesLevel: 
			if (recipient.receiveSuppliesNotifications)
			{
				return true;
			}
			else
			{
				return false;
			}
		case suppliesOrder: 
			if (recipient.receiveSuppliesOrders)
			{
				return true;
			}
			else
			{
				return false;
			}
		case suppliesOrdered: 
			if (recipient.receiveSuppliesOrderNotifications)
			{
				return true;
			}
			else
			{
				return false;
			}
		case ticket:
		case alert:
		case service:
			if (recipient.receiveTickets)
			{
				return true;
			}
			else
			{
				return false;
			}
		case newDeviceNotification:
			if (recipient.receiveNewDeviceNotifications)
			{
				return true;
			}
			else
			{
				return false;
			}
		case eventNotification:
			if (recipient.receiveEventNotifications)
			{
				return true;
			}
			else
			{
				return false;
			}
		case trayLevelNotification:
			if (recipient.receiveTrayLevelNotifications)
			{
				return true;
			}
			else
			{
				return false;
			}
		case syncData:
			// The contact id is compared as text, so only the exact strings "-99" and "-98" pass
			// for syncData.
			if (recipient.contactId.equals(String.valueOf(-99)) || recipient.contactId.equals(String.valueOf(-98)))
			{
				return true;
			}
			else
			{
				return false;
			}
			default: return false;
		}
	}
}
