/*
 * Holds the English texts as public String fields whose names serve as keys, and translateDefaults
 * resolves a key to its text by reflection. Texts containing %s are format strings for
 * String.format, where %% gives a literal percent sign.
 */
package components.core.locale;

import java.lang.reflect.Field;

/**
 * The English texts of the REST answers, notifications and logs. Texts with %s are format strings.
 */
public class RestLocalizer_EN
{
	/**
	 * The add texts take four arguments in order: the device, then three values inside the
	 * parentheses, the last two separated only by a space.
	 */
	public String addFailed = "Failed to add device %s (%s, %s %s).";
	public String addFailedGeneral = "Failed to add device %s (%s, %s %s): general error.";
	/**
	 * Takes a fifth argument, the group name, after the four device arguments.
	 */
	public String addGroupCreated = "Added device %s (%s, %s %s) and created the group %s.";
	public String addIgnored = "Device %s (%s, %s %s) ignored.";
	public String addKnown = "Device %s (%s, %s %s) is already known.";
	public String addManaged = "Added managed device %s (%s, %s %s).";
	public String addNoLicense = "Added device %s (%s, %s %s) without a licence.";
	public String addUnmanaged = "Added unmanaged device %s (%s, %s %s).";
	/**
	 * The first argument follows "update" and the second follows "from"; the NoSupport variant
	 * below takes the same two and adds the support note.
	 */
	public String agentUpdateAvailable = "Agent update %s from %s is available.";
	public String agentUpdateAvailableNoSupport = "Agent update %s from %s is available, but your support contract does not cover it.";
	public String all = "All";
	public String allDevices = "All devices";
	public String allManufacturers = "All manufacturers";
	public String allModels = "All models";
	/**
	 * Field names are matched exactly by translateDefaults, so allreadyScanning keeps its
	 * spelling; after a rename, a lookup by the old name returns that name unchanged.
	 */
	public String allreadyScanning = "A network scan is already running.";
	/**
	 * Takes the four device arguments and then the group, five in all.
	 */
	public String assignGroup = "Device %s (%s, %s %s) assigned to group %s.";
	public String backupSuccess = "Backup finished.";
	public String copierColor = "Copier colour";
	public String copierMono = "Copier mono";
	public String deviceExists = "The device exists already.";
	public String deviceMacInvalid = "The MAC address of the device is invalid.";
	public String deviceNotReachable = "The device is not reachable.";
	public String downgradeNotAllowed = "A downgrade is not allowed.";
	public String empty = "empty";
	/**
	 * One argument, placed before the words "extension keys found".
	 */
	public String extensionKeysFound = "%s extension keys found.";
	public String fax = "Fax";
	public String importKeys = "Licence keys imported.";
	public String incompatibleConfigSetVersion = "The configuration set has an incompatible version.";
	public String invalidInputFormat = "Invalid input format.";
	public String invalidInterfaceParameteres = "IP address, net mask, gateway and DNS server are needed without DHCP.";
	public String invalidRestCall = "Invalid REST call: %s";
	public String invalidUpdatePackage = "Invalid update package.";
	public String keySuccess = "Licence key accepted.";
	public String keyUpdateSuccess = "Licence keys updated.";
	public String licenseDeactivated = "The licence is deactivated.";
	public String low = "low";
	/**
	 * These group texts are the kind of default names translateDefaults maps to display text, such
	 * as machineServiceGroup.
	 */
	public String machineManagerGroup = "Device manager";
	public String machineNotPartOfDevicelist = "The device is not part of the device list.";
	public String machineServiceGroup = "Device service";
	public String machineServiceManagerGroup = "Device service manager";
	public String machineSupplyGroup = "Device supplier";
	/**
	 * Two arguments: the source store, then the target store.
	 */
	public String migrateStoreSuccess = "Database migrated from %s to %s.";
	/**
	 * The argument is appended directly after the full stop with no space, so any separator must
	 * come with it; pass an empty string for none, because String.format with no argument throws
	 * MissingFormatArgumentException.
	 */
	public String noAgentUpdateAvailable = "No agent update available.%s";
	public String noGroup = "No group";
	public String noKeysAvailable = "No licence keys available.";
	public String noLicense = "No licence.";
	public String noNewDevices = "No new devices found.";
	public String noRecipients = "No recipients.";
	public String noSuppliesNotification = "No supplies notification to send.";
	public String noSuppliesOrder = "No supplies order to send.";
	public String noSuppliesOrderedNotification = "No ordered supplies notification to send.";
	public String noSupport = "Not supported.";
	public String noSupport2 = "This function is not supported for this device.";
	public String noTrayLevelNotification = "No tray level notification to send.";
	public String noUpdateSupport = "Your support contract does not cover updates.";
	public String none = "None";
	public String oldConfigSetVersion = "The configuration set has an old version; some settings may be missing.";
	/**
	 * The %% renders as one percent sign, so "Black" and 15 give "Black ordered manually at 15%."
	 */
	public String orderManual = "%s ordered manually at %s%%.";
	public String orderReach = "Expected to run out on %s.";
	/**
	 * Three arguments: the supply, its level and the threshold; "Cyan", 8, 10 give "Cyan at 8%
	 * reached the order threshold of 10%."
	 */
	public String orderString = "%s at %s%% reached the order threshold of %s%%.";
	public String printerColor = "Printer colour";
	public String printerMono = "Printer mono";
	public String remoteCmdRequested = "Remote command requested.";
	public String scannerTotal = "Scanner total";
	public String snmpSetFailed = "Writing the SNMP value failed.";
	public String successContingentNotification = "Contingent notification sent.";
	public String successCounterNotification = "Counter notification sent.";
	public String successCreateDeviceGroups = "Device groups created.";
	public String successCreateRecipientGroups = "Recipient groups created.";
	public String successDeviceSwap = "Device swapped.";
	public String successRemovePrintSmart = "PrintSmart removed.";
	public String successSetupPrintSmart = "PrintSmart set up.";
	public String successSuppliesChangedNotification = "Supplies change notification sent.";
	public String successSuppliesNotification = "Supplies notification sent.";
	public String successSuppliesOrder = "Supplies order sent.";
	public String successSuppliesOrderedNotification = "Ordered supplies notification sent.";
	public String successTrayLevelNotification = "Tray level notification sent.";
	public String supplyAllreadyOrdered = "The supply is already ordered.";
	public String supportKeysFound = "%s support keys found.";
	/**
	 * The syncError suffixes are HTTP status codes, and each of these texts takes the server as
	 * its one argument.
	 */
	public String syncError302 = "Sync server %s redirected the request.";
	public String syncError403 = "Sync server %s refused the login.";
	public String syncError406 = "Sync server %s did not accept the data.";
	public String syncError407 = "Proxy authentication for %s failed.";
	public String syncError408 = "Sync server %s timed out.";
	public String syncError410 = "Sync server %s: the agent is unknown.";
	public String syncError500 = "Sync server %s had an internal error.";
	/**
	 * The fallback takes the server and then a detail text.
	 */
	public String syncErrorDefault = "Sync with server %s failed: %s";
	public String syncFailed = "Synchronisation failed.";
	/**
	 * The mail variants exist only for 403, 406, 408 and 500, with no 302, 407 or 410 counterpart.
	 */
	public String syncMailError403 = "Mail sending through server %s was refused.";
	public String syncMailError406 = "Mail sending through server %s: data not accepted.";
	public String syncMailError408 = "Mail sending through server %s timed out.";
	public String syncMailError500 = "Mail sending through server %s: internal server error.";
	public String syncMailFailed = "Sending mails through the server failed.";
	public String syncRequested = "Synchronisation requested.";
	public String syncSuccess = "Synchronisation finished.";
	public String systemDefault = "System default";
	public String systemGroupDefault = "Default of the device group";
	/**
	 * One argument, naming the store that was connected to.
	 */
	public String testStoreConnectionSuccess = "Connection to %s succeeded.";
	public String totalColor = "Total colour";
	public String totalMono = "Total mono";
	/**
	 * Both update server errors take one detail argument; the 500 case has its own text.
	 */
	public String updateServerError = "Update server error: %s";
	public String updateServerError500 = "Update server internal error: %s";
	public String updateServerNoConnect = "No connection to the update server.";
	public String updateWrongBrand = "The update package is for another brand.";
	public String updateWrongProduct = "The update package is for another product.";

	/** @return the text of the field named by value (a default name such as machineServiceGroup), else value */
	public String translateDefaults(String value)
	{
		// Class.getField throws NullPointerException on a null name, which the catch below would
		// not handle, so null is returned first.
		if (value == null) return null;
		try
		{
			// getField finds only public fields of the runtime class, matched by exact,
			// case-sensitive name; a method name such as translateDefaults is not a field and
			// falls to the catch.
			Field f = getClass().getField(value);
			// Only String fields yield their current value, read from this instance; for example,
			// translateDefaults("machineServiceGroup") returns "Device service", while a field of
			// another type gives back the key.
			return f.getType() == String.class ? (String) f.get(this) : value;
		}
		catch (ReflectiveOperationException e)
		{
			// An unknown name raises NoSuchFieldException, a ReflectiveOperationException, so
			// translateDefaults("Printer") returns "Printer" unchanged.
			return value;
		}
	}
}
