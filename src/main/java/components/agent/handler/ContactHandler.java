package components.agent.handler;

import components.base.log.LogManager;
import components.base.utils.BeanUtils;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.contacts.ContactTypes;
import components.common.templates.FieldReader;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.common.tplRenderer.XLSFile;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.contacts.UserLoginList;
import components.core.device.DeviceGroup;
import components.core.device.list.GroupList;
import components.core.interfaces.IContactHandler;
import components.core.interfaces.IStoreHandler;
import components.core.manager.AgentManager;
import components.core.netscan.ScanResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The contacts of an agent: its client with the client's logins, the customer with its logins, the customer's
 * locations, the notification recipients and recipient groups, kept in memory and persisted through the agent's
 * store handler. A new install gets the client with the login "admin" (password "admin") and a default group.
 */
public class ContactHandler implements IContactHandler
{
	public static final String CLIENT_ID = "11111111111111111111111111111111";
	public static final String CUSTOMER_ID = "22222222222222222222222222222222";
	public static final String ADMIN_LOGIN = "admin", ADMIN_PASSWORD = "admin";
	static final String PRINT_SMART = "Brother PrintSmart";
	private static final String LOCATION_TEMPLATE = "/import/LocationList.xml";

	protected String agentId;
	private Client client = new Client();
	private Customer customer = new Customer();
	private final LocationList locations = new LocationList();
	private final RecipientList recipients = new RecipientList();
	private final RecipientGroupList recipientGroups = new RecipientGroupList();

	protected ContactHandler(String agentId)
	{
		this.agentId = agentId;
	}

	/** Loads the contacts of the agent; with checkContact a new install gets its client, admin login and customer. */
	public static IContactHandler getNewInstance(String agentId, boolean checkContact) throws Exception
	{
		ContactHandler handler = new ContactHandler(agentId);
		handler.load(checkContact);
		return handler;
	}

	protected IStoreHandler store() throws Exception
	{
		// The store handler is looked up again on every call rather than kept.
		return AgentManager.getInstance().getStoreHandler(agentId);
	}

	void load(boolean checkContact) throws Exception
	{
		IStoreHandler store = store();
		store.loadClient(client);
		store.loadCustomer(customer);
		store.loadLocations(locations);
		store.loadRecipients(recipients);
		store.loadRecipientGroups(recipientGroups);
		// Group members are swapped for the matching objects in the recipient list, so later edits
		// to a recipient show up in every group holding it. A member with no recipient of its id
		// keeps the object it was loaded with.
		for (RecipientGroup group : recipientGroups)
			relink(group);
		// Without checkContact, nothing is created even when the store is empty.
		if (!checkContact)
			return;
		// An empty client id means a new install.
		if (StringUtils.isNullOrEmpty(client.contactId))
		{
			LogManager.logger.getLog().info("New install of agent " + agentId + ": creating client and login " + ADMIN_LOGIN);
			client.contactId = CLIENT_ID;
			client.logins.add(newAdmin());
			client.updateTimestamp();
			store.persistContact(client);
		}
		if (StringUtils.isNullOrEmpty(customer.contactId))
		{
			customer.contactId = CUSTOMER_ID;
			customer.updateTimestamp();
			store.persistContact(customer);
		}
		// The default group is created only when there are no groups at all, not whenever a
		// default is missing.
		if (recipientGroups.isEmpty())
		{
			RecipientGroup group = new RecipientGroup();
			group.agentId = agentId;
			group.groupName = "systemDefault";
			group.isDefaultManager = group.isDefaultSupply = group.isDefaultService = true;
			group.updateTimestamp();
			recipientGroups.add(group);
			store.persistRecipientGroup(group);
		}
	}

	private UserLogin newAdmin()
	{
		UserLogin admin = new UserLogin();
		admin.userId = CLIENT_ID;
		admin.contactId = CLIENT_ID;
		admin.userLogin = ADMIN_LOGIN;
		admin.userPassword = ADMIN_PASSWORD;
		admin.manageAgents = admin.manageConfig = admin.manageDevices = admin.manageNotifications = true;
		admin.manageUsers = admin.manageSupplies = admin.monitorDevices = admin.viewStatistics = true;
		admin.useServiceModule = true;
		admin.updateTimestamp();
		return admin;
	}

	/** makes the group's members the recipient objects of this handler */
	private void relink(RecipientGroup group)
	{
		RecipientList members = new RecipientList();
		for (Recipient r : group.recipients)
		{
			Recipient own = recipients.getById(r.contactId);
			members.add(own != null ? own : r);
		}
		group.recipients = members;
	}

	/** @return copies of the logins without passwords, to hand to the GUI */
	private static UserLoginList withoutPasswords(UserLoginList logins)
	{
		UserLoginList result = new UserLoginList();
		for (UserLogin l : logins)
		{
			// The held logins are cloned so they keep their passwords. Only the copies lose them.
			UserLogin copy = l.clone();
			copy.userPassword = null;
			result.add(copy);
		}
		return result;
	}

	@Override
	public Client getClient()
	{
		return client;
	}

	@Override
	public synchronized Client getClientSafe() throws Exception
	{
		Client copy = new Client();
		BeanUtils.copyObject(client, copy);
		copy.logins = withoutPasswords(client.logins);
		return copy;
	}

	@Override
	public synchronized void setClient(Client client) throws Exception
	{
		// This only replaces the held object. persistClient has to be called to store it.
		this.client = client;
	}

	/** takes the client from the GUI; logins sent without password keep theirs */
	@Override
	public synchronized void setClientSafe(Client client) throws Exception
	{
		// This must run before this.client is replaced, since it reads the logins of the client
		// still held.
		client.logins.setCurrent(this.client.logins);
		this.client = client;
	}

	@Override
	public void persistClient() throws Exception
	{
		store().persistContact(client);
	}

	/** takes the client of an imported configuration set, with its logins */
	@Override
	public synchronized void importClient(Client client) throws Exception
	{
		client.logins.setCurrent(this.client.logins);
		client.updateTimestamp();
		this.client = client;
		persistClient();
	}

	@Override
	public Customer getCustomer()
	{
		return customer;
	}

	@Override
	public synchronized Customer getCustomerSafe() throws Exception
	{
		Customer copy = new Customer();
		BeanUtils.copyObject(customer, copy);
		copy.logins = withoutPasswords(customer.logins);
		return copy;
	}

	@Override
	public synchronized void setCustomer(Customer customer) throws Exception
	{
		this.customer = customer;
	}

	@Override
	public synchronized void setCustomerSafe(Customer customer) throws Exception
	{
		customer.logins.setCurrent(this.customer.logins);
		this.customer = customer;
	}

	@Override
	public void persistCustomer() throws Exception
	{
		store().persistContact(customer);
	}

	@Override
	public LocationList getLocations()
	{
		return locations;
	}

	@Override
	public void addUpdateLocation(Location location) throws Exception
	{
		location.updateTimestamp();
		persistLocation(location);
	}

	@Override
	public void deleteLocation(Location location) throws Exception
	{
		locations.removeById(location.contactId);
		store().deleteContact(location);
	}

	/** puts the location in the list (in place of the one with its id) and stores it */
	@Override
	public void persistLocation(Location location) throws Exception
	{
		locations.replace(location);
		store().persistContact(location);
	}

	@Override
	public void persistLocations() throws Exception
	{
		store().persistContacts(locations);
	}

	private static String key(Location l)
	{
		// The key is lowercased, so "Main St" and "MAIN ST" give the same key. A null field is
		// written as "null", so two locations both missing a street still match.
		return (l.fqName() + "|" + l.street + "|" + l.zip + "|" + l.city + "|" + l.country).toLowerCase();
	}

	/** Deletes locations equal in name and address to an earlier one; devices keep their location id. */
	@Override
	public synchronized int removeDuplicateLocations() throws Exception
	{
		Set<String> seen = new HashSet<>();
		int removed = 0;
		// This walks a copy because deleteLocation removes from locations during the loop. The
		// first location with each key is kept and every later one is deleted.
		for (Location l : new ArrayList<>(locations))
			if (!seen.add(key(l)))
			{
				deleteLocation(l);
				removed++;
			}
		return removed;
	}

	/** Reads locations from a CSV or Excel file (template import/LocationList.xml), adding the new ones. */
	@Override
	public synchronized ScanResult importLocationList(InputStream in, String fileName) throws Exception
	{
		String template = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath() + LOCATION_TEMPLATE;
		// Only the exact extension "xlsx" selects Excel. "XLSX" and every other extension are read
		// as CSV.
		FieldReader reader = PathUtils.getFileExtension(fileName).equals("xlsx") ? XLSFile.loadDefinition(template) : CSVFile.loadDefinition(template);
		((IORenderer) reader).openIn(in);
		reader.readHeader();
		// The header must match the template before any row is read.
		if (!reader.matchesDefinition())
			throw new Exception("Invalid input format");
		ScanResult result = new ScanResult(0, 0, 0);
		Set<String> known = new HashSet<>();
		for (Location l : locations)
			known.add(key(l));
		// The set grows with each added row, so a location repeated within the file is added only
		// once. printDevices counts the added rows and otherDevices the skipped ones.
		while (reader.readLine())
		{
			Location location = new Location();
			reader.getFieldValues(location, null);
			if (known.add(key(location)))
			{
				addUpdateLocation(location);
				result.printDevices++;
			}
			else
				result.otherDevices++;
		}
		LogManager.logger.getLog().info("Imported " + result.printDevices + " locations for agent " + agentId);
		return result;
	}

	/** Writes the locations matching the filters (field name, part of the value) as CSV or Excel. */
	@Override
	public void exportLocationList(OutputStream out, Map<String, ?> filters, String name, RenderType type) throws Exception
	{
		FieldRenderer renderer = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate("../import/LocationList", "", type);
		renderer.setReportName(name);
		((IORenderer) renderer).openOut(out);
		for (Location l : locations)
		{
			if (!matches(l, filters))
				continue;
			renderer.clearFieldValues();
			renderer.fillFieldValues(l, null);
			((IORenderer) renderer).renderLine();
		}
		((IORenderer) renderer).closeOut();
	}

	private static boolean matches(Location l, Map<String, ?> filters) throws Exception
	{
		if (filters != null)
			for (Map.Entry<String, ?> f : filters.entrySet())
			{
				Object v;
				try
				{
					v = Location.class.getField(f.getKey()).get(l);
				}
				catch (NoSuchFieldException e)
				{
					continue;
				}
				// Filter keys that are not public fields of Location are ignored. A null field
				// fails any filter on it, and an empty filter value matches any non-null field,
				// for example street "Main St" with filter "main".
				if (v == null || !v.toString().toLowerCase().contains(String.valueOf(f.getValue()).toLowerCase()))
					return false;
			}
		return true;
	}

	@Override
	public RecipientList getRecipients()
	{
		return recipients;
	}

	@Override
	public void persistRecipient(Recipient recipient) throws Exception
	{
		recipient.updateTimestamp();
		store().persistContact(recipient);
	}

	/** removes the recipient from the list and from all groups */
	@Override
	public synchronized void deleteRecipient(Recipient recipient) throws Exception
	{
		recipients.removeById(recipient.contactId);
		// Each group holding the recipient is persisted without it before the contact itself is
		// deleted.
		for (RecipientGroup group : recipientGroups)
			if (group.recipients.getById(recipient.contactId) != null)
			{
				group.removeRecipient(recipient);
				persistRecipientGroup(group);
			}
		store().deleteContact(recipient);
	}

	/** adds the recipient, or updates the equal one (same mail, else name); @return the recipient in the list */
	private Recipient importRecipient(Recipient r) throws Exception
	{
		Recipient own = recipients.findEqual(r);
		if (own != null)
			r.contactId = own.contactId;
		else
			r.contactId = null;
		recipients.replace(r);
		persistRecipient(r);
		return r;
	}

	@Override
	public synchronized void importRecipients(RecipientList imported) throws Exception
	{
		for (Recipient r : imported)
			importRecipient(r);
	}

	/** imports the suppliers only and makes them members of the groups that list them in the import */
	@Override
	public synchronized void importRecipientsSupplier(RecipientList imported, RecipientGroupList groups) throws Exception
	{
		for (Recipient r : imported)
		{
			if (r.contactType != ContactTypes.Supplier.getValue())
				continue;
			// The imported id has to be saved here because importRecipient overwrites r.contactId.
			// Group membership in the import refers to the imported ids.
			String importedId = r.contactId;
			Recipient own = importRecipient(r);
			for (RecipientGroup g : groups)
			{
				// Groups are matched by name, ignoring case. A group that is missing here is
				// skipped, so importRecipientGroupsSupplier must run first to create the missing
				// groups.
				RecipientGroup target = recipientGroups.getByNameCI(g.groupName);
				if (target != null && g.recipients.getById(importedId) != null)
				{
					target.addRecipient(own);
					persistRecipientGroup(target);
				}
			}
		}
	}

	@Override
	public RecipientGroupList getRecipientGroups()
	{
		return recipientGroups;
	}

	/**
	 * @return the groups of the comma separated ids; "-2" gives the default supply and manager groups, none or
	 * "-1" the default manager groups
	 */
	@Override
	public RecipientGroupList getRecipientGroups(String groupId)
	{
		RecipientGroupList result = new RecipientGroupList();
		for (RecipientGroup g : recipientGroups)
			if (String.valueOf(-2).equals(groupId) ? g.isDefaultSupply || g.isDefaultManager
					: StringUtils.isNullOrEmpty(groupId) || groupId.equals("-1") ? g.isDefaultManager : isIn(g, groupId))
				result.add(g);
		return result;
	}

	private static boolean isIn(RecipientGroup g, String groupIds)
	{
		for (String id : groupIds.split(","))
			if (id.trim().equals(g.groupId))
				return true;
		return false;
	}

	@Override
	public RecipientGroup getRecipientGroup(String groupId)
	{
		// "-99" returns a fresh group on every call. It is neither held in the list nor persisted.
		if (!"-99".equals(groupId))
			return recipientGroups.getById(groupId);
		// the group of sync mails: the sync mail address as recipient -99
		RecipientGroup sync = new RecipientGroup();
		sync.groupId = groupId;
		Recipient r = new Recipient();
		r.contactId = groupId;
		r.mail = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getSyncMailAddress();
		sync.addRecipient(r);
		return sync;
	}

	/** @return the groups of the comma separated ids; with withDefault, or for "-1", the default service groups if none */
	@Override
	public RecipientGroupList getServiceGroups(String groupId, boolean withDefault) throws Exception
	{
		RecipientGroupList result = new RecipientGroupList();
		for (RecipientGroup g : recipientGroups)
			if (!StringUtils.isNullOrEmpty(groupId) && isIn(g, groupId))
				result.add(g);
		// The default service groups are used only when none of the listed ids matched a group.
		if (result.isEmpty() && (withDefault || "-1".equals(groupId)))
			for (RecipientGroup g : recipientGroups)
				if (g.isDefaultService)
					result.add(g);
		return result;
	}

	@Override
	public void persistRecipientGroup(RecipientGroup group) throws Exception
	{
		// The agent id is set on every persist, so groups created without it are still stored
		// under this agent.
		group.agentId = agentId;
		group.updateTimestamp();
		store().persistRecipientGroup(group);
	}

	@Override
	public synchronized void deleteRecipientGroup(RecipientGroup group) throws Exception
	{
		recipientGroups.removeById(group.groupId);
		store().deleteRecipientGroup(group);
	}

	/** takes the groups of an imported set: a group with the same name is replaced, members map to own recipients */
	@Override
	public synchronized void importRecipientGroups(RecipientGroupList groups) throws Exception
	{
		for (RecipientGroup g : groups)
		{
			RecipientGroup own = recipientGroups.getByNameCI(g.groupName);
			// A group with the same name (ignoring case) is replaced under its own id. A new name
			// gets a null id. Only members equal to a recipient already held are kept, so the
			// recipients must be imported before the groups.
			g.groupId = own != null ? own.groupId : null;
			RecipientList members = new RecipientList();
			for (Recipient r : g.recipients)
			{
				Recipient mine = recipients.findEqual(r);
				if (mine != null)
					members.add(mine);
			}
			g.recipients = members;
			recipientGroups.replace(g);
			persistRecipientGroup(g);
		}
	}

	/** creates the imported groups missing here, without members; the suppliers join them on their import */
	@Override
	public synchronized void importRecipientGroupsSupplier(RecipientGroupList groups) throws Exception
	{
		for (RecipientGroup g : groups)
			if (recipientGroups.getByNameCI(g.groupName) == null)
			{
				// A group created here has no members and no default flags.
				RecipientGroup group = new RecipientGroup();
				group.groupName = g.groupName;
				recipientGroups.add(group);
				persistRecipientGroup(group);
			}
	}

	/** creates a recipient group for each device group that has none of its name */
	@Override
	public synchronized void createGroupsFromDeviceGroups(GroupList deviceGroups) throws Exception
	{
		for (DeviceGroup d : deviceGroups)
			if (!StringUtils.isNullOrEmpty(d.groupName) && recipientGroups.getByNameCI(d.groupName) == null)
			{
				RecipientGroup group = new RecipientGroup();
				group.groupName = d.groupName;
				recipientGroups.add(group);
				persistRecipientGroup(group);
			}
	}

	@Override
	public UserLogin getLogin(String contactId, String userId) throws Exception
	{
		// Any contactId other than the client's, including null, looks up the customer's logins.
		UserLoginList logins = client.contactId != null && client.contactId.equals(contactId) ? client.logins : customer.logins;
		return logins.getById(userId);
	}

	@Override
	public synchronized void deleteLogin(UserLogin login) throws Exception
	{
		// The login is removed from both lists by userId, since the caller does not say whose it
		// is.
		client.logins.removeById(login.userId);
		customer.logins.removeById(login.userId);
		store().deleteLogin(login);
	}

	/** adds the imported logins to the customer's (a login with the same name is replaced) */
	@Override
	public synchronized void importUserLogins(List<? extends UserLogin> logins) throws Exception
	{
		for (UserLogin l : logins)
		{
			// Logins are matched by login name, and a match takes over the existing userId. Every
			// imported login is attached to the customer, whatever contact it came with.
			UserLogin own = customer.logins.getByLogin(l.userLogin);
			if (own != null)
				l.userId = own.userId;
			l.contactId = customer.contactId;
			customer.logins.replace(l);
			store().persistLogin(l);
		}
	}

	/** sets up Brother PrintSmart as supplier with a recipient group of its own */
	@Override
	public synchronized void setupBrotherPrintSmart() throws Exception
	{
		// The existence of the group makes this a no-op, so a second call adds no second supplier.
		if (recipientGroups.getByNameCI(PRINT_SMART) != null)
			return;
		Recipient supplier = new Recipient();
		supplier.company = PRINT_SMART;
		supplier.setTypeDefaults(ContactTypes.Supplier);
		recipients.add(supplier);
		persistRecipient(supplier);
		RecipientGroup group = new RecipientGroup();
		group.groupName = PRINT_SMART;
		group.addRecipient(supplier);
		recipientGroups.add(group);
		persistRecipientGroup(group);
	}

	@Override
	public synchronized void removeBrotherPrintSmart(String userLogin) throws Exception
	{
		RecipientGroup group = recipientGroups.getByNameCI(PRINT_SMART);
		if (group == null)
			return;
		// This walks a copy because deleteRecipient removes members from this group. Only members
		// whose company is exactly PRINT_SMART are deleted; other members stay as recipients.
		for (Recipient r : new ArrayList<>(group.recipients))
			if (PRINT_SMART.equals(r.company))
				deleteRecipient(r);
		deleteRecipientGroup(group);
		LogManager.logger.getLog().info(PRINT_SMART + " removed from agent " + agentId + " by user: " + userLogin);
	}
}
