/*
 * Declares the operations on an agent's contact data: the client and customer records, locations,
 * recipients, recipient groups and user logins. Most of these come with getters, persistence,
 * deletion or import calls. The plain client and customer getters declare no exception, while
 * their Safe variants and every setter declare Exception.
 */
package components.core.interfaces;

import components.common.backend.login.UserLogin;
import components.common.tplRenderer.RenderType;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.device.list.GroupList;
import components.core.netscan.ScanResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/** Access to the contacts of an agent: client, customer, locations, recipients and logins. */
public interface IContactHandler
{
	Client getClient();
	Client getClientSafe() throws Exception;
	void setClient(Client client) throws Exception;
	void setClientSafe(Client client) throws Exception;
	void persistClient() throws Exception;
	void importClient(Client client) throws Exception;
	Customer getCustomer();
	Customer getCustomerSafe() throws Exception;
	void setCustomer(Customer customer) throws Exception;
	void setCustomerSafe(Customer customer) throws Exception;
	void persistCustomer() throws Exception;
	LocationList getLocations();
	/**
	 * A single call covers both adding a new location and updating an existing one.
	 */
	void addUpdateLocation(Location location) throws Exception;
	void deleteLocation(Location location) throws Exception;
	void persistLocation(Location location) throws Exception;
	void persistLocations() throws Exception;
	int removeDuplicateLocations() throws Exception;
	/**
	 * Reads locations from a stream, with the file name passed alongside, and reports the outcome
	 * as a ScanResult.
	 */
	ScanResult importLocationList(InputStream in, String fileName) throws Exception;
	/**
	 * Writes the locations that match the filter map to the stream, under the given name and in
	 * the given RenderType.
	 */
	void exportLocationList(OutputStream out, Map<String, ?> filters, String name, RenderType type) throws Exception;
	RecipientList getRecipients();
	void persistRecipient(Recipient recipient) throws Exception;
	void deleteRecipient(Recipient recipient) throws Exception;
	void importRecipients(RecipientList recipients) throws Exception;
	/**
	 * Imports recipients together with their recipient groups in one call.
	 */
	void importRecipientsSupplier(RecipientList recipients, RecipientGroupList groups) throws Exception;
	RecipientGroupList getRecipientGroups();
	/**
	 * This overload takes a group id, unlike the parameterless one above.
	 */
	RecipientGroupList getRecipientGroups(String groupId);
	RecipientGroup getRecipientGroup(String groupId);
	/**
	 * withDefault is a flag on this lookup of service groups by group id.
	 */
	RecipientGroupList getServiceGroups(String groupId, boolean withDefault) throws Exception;
	void persistRecipientGroup(RecipientGroup group) throws Exception;
	void deleteRecipientGroup(RecipientGroup group) throws Exception;
	void importRecipientGroups(RecipientGroupList groups) throws Exception;
	void importRecipientGroupsSupplier(RecipientGroupList groups) throws Exception;
	/**
	 * Creates recipient groups from the given device groups.
	 */
	void createGroupsFromDeviceGroups(GroupList deviceGroups) throws Exception;
	/**
	 * Finds a login by both contact id and user id.
	 */
	UserLogin getLogin(String contactId, String userId) throws Exception;
	void deleteLogin(UserLogin login) throws Exception;
	void importUserLogins(List<? extends UserLogin> logins) throws Exception;
	void setupBrotherPrintSmart() throws Exception;
	void removeBrotherPrintSmart(String userLogin) throws Exception;
}
