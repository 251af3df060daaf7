/*
 * Stores a notification group and answers, per notification kind, which members should get it.
 * Members live in a RecipientList keyed by contactId. Each getRecipients method filters that list
 * by one receive flag and returns a new list holding the same Recipient objects. Jackson getter
 * detection is off, so these filter methods are not written out as properties; only the public
 * fields are.
 */
package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A named group of recipients that notifications are sent to; each kind of notification goes to the members
 * that receive it.
 */
@StoreMapper.Entity
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecipientGroup
{
	/**
	 * Must stay a public field: the group list finds ids by reflection on the field named groupId
	 * and fills it with a random hex id when it is empty.
	 */
	public String groupId;
	public String agentId;
	public String groupName = "";
	public boolean isDefaultManager;
	public boolean isDefaultSupply;
	public boolean isDefaultService;
	public RecipientList recipients = new RecipientList();
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	public void updateTimestamp()
	{
		// The sync lists read this field by name through reflection and send the group when it is
		// later than the last sync, so call this after every change meant to reach the server.
		recordTimestamp = new Timestamp(System.currentTimeMillis());
	}

	/** adds the recipient unless it is a member already */
	public void addRecipient(Recipient r)
	{
		// Membership is decided by contactId, so a different object with the same id is not added.
		if (recipients.getById(r.contactId) == null) recipients.add(r);
	}

	public void removeRecipient(Recipient r)
	{
		recipients.removeById(r.contactId);
	}

	public RecipientList getRecipients() { return recipients; }
	public RecipientList getRecipientsSuppliesOrders() { return recipients.select(r -> r.receiveSuppliesOrders); }
	public RecipientList getRecipientsSuppliesOrderNotifications() { return recipients.select(r -> r.receiveSuppliesOrderNotifications); }
	public RecipientList getRecipientsSuppliesNotifications() { return recipients.select(r -> r.receiveSuppliesNotifications); }
	public RecipientList getRecipientsSuppliesChanges() { return recipients.select(r -> r.receiveSuppliesChanges); }
	public RecipientList getRecipientsSuppliesChangeRequests() { return recipients.select(r -> r.receiveSuppliesChangeRequests); }
	public RecipientList getRecipientsTrayLevelNotifications() { return recipients.select(r -> r.receiveTrayLevelNotifications); }
	public RecipientList getRecipientsCounterNotifications() { return recipients.select(r -> r.receiveCounterNotifications); }
	public RecipientList getRecipientsCounterClearings() { return recipients.select(r -> r.receiveCounterClearings); }
	public RecipientList getRecipientsContingentNotifications() { return recipients.select(r -> r.receiveContingentNotifications); }
	public RecipientList getRecipientsContingentClearingNotifications() { return recipients.select(r -> r.receiveContingentNotifications); }
	public RecipientList getRecipientsContingentWarnings() { return recipients.select(r -> r.receiveContingentWarnings); }
	public RecipientList getRecipientsEvents() { return recipients.select(r -> r.receiveEventNotifications); }
	public RecipientList getRecipientsNewDevice() { return recipients.select(r -> r.receiveNewDeviceNotifications); }
	public RecipientList getRecipientsTicket() { return recipients.select(r -> r.receiveTickets); }
}
