/*
 * Holds static lookup data for alert texts and the start-up upkeep of alert sets. The static block
 * parses the fixed code list into codeTexts once, at class load. alertLocations stays empty until
 * buildAlertLocations fills it from AlertGroups. fixAlertSets and buildAlertFilters rewrite set
 * files on disk and update the alert handler's in-memory lists, so the files and lists stay in
 * step.
 */
package components.core.device.alerts;

import components.core.device.enums.AlertGroups;
import components.core.interfaces.IAlertHandler;
import components.core.interfaces.IConfigHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Brings the alert sets and filters up to date at start-up and holds the texts of alert codes and locations.
 */
public final class AlertSetFixes
{
	/** Printer MIB alert codes (prtAlertCode) and their texts. */
	private static final String CODES = "1=Other;2=Unknown;3=Cover open;4=Cover closed;5=Interlock open;6=Interlock closed;"
			+ "7=Configuration change;8=Jam;9=Subunit missing;10=Subunit life almost over;11=Subunit life over;12=Subunit almost empty;"
			+ "13=Subunit empty;14=Subunit almost full;15=Subunit full;16=Subunit near limit;17=Subunit at limit;18=Subunit opened;"
			+ "19=Subunit closed;20=Subunit turned on;21=Subunit turned off;22=Subunit offline;23=Subunit power saver;24=Subunit warming up;"
			+ "25=Subunit added;26=Subunit removed;29=Subunit recoverable failure;30=Subunit unrecoverable failure;33=Subunit motor failure;"
			+ "34=Subunit memory exhausted;36=Subunit over temperature;501=Door open;502=Door closed;503=Powered up;504=Powered down;"
			+ "507=Printer ready to print;801=Input tray missing;807=Input media supply low;808=Input media supply empty;"
			+ "809=Input media change request;810=Manual input request;901=Output tray missing;902=Output tray almost full;903=Output tray full;"
			+ "1001=Fuser under temperature;1002=Fuser over temperature;1101=Toner empty;1102=Ink empty;1104=Toner almost empty;"
			+ "1105=Ink almost empty;1107=Waste toner almost full;1108=Waste ink almost full;1109=Waste toner full;1110=Waste ink full;"
			+ "1111=Drum life almost over;1112=Drum life over;1113=Developer almost empty;1114=Developer empty;1115=Toner cartridge missing;"
			+ "1301=Media path tray missing;1303=Media path tray full;1501=Interpreter memory increase;1502=Interpreter memory decrease";

	/**
	 * Maps each alert code to its text; only the static block fills it, and getAlertCodeDesc reads
	 * it.
	 */
	private static final Map<Integer, String> codeTexts = new HashMap<Integer, String>();
	/**
	 * Maps each alert group value to its location text; it is empty until buildAlertLocations
	 * runs, so earlier lookups take the fallback in getAlertLocation.
	 */
	private static final Map<Integer, String> alertLocations = new HashMap<Integer, String>();

	static
	{
		for (String entry : CODES.split(";"))
		{
			// Each entry needs an '=' with a whole number before it, or class loading fails;
			// '1104=Toner almost empty' maps 1104 to its text.
			String[] parts = entry.split("=");
			codeTexts.put(Integer.valueOf(parts[0]), parts[1]);
		}
	}

	/**
	 * Has only static members, so no instances are made.
	 */
	private AlertSetFixes()
	{
	}

	/** Makes sure the default set "0" exists and brings older sets to the current version. */
	public static void fixAlertSets(IAlertHandler alertHandler, IConfigHandler configHandler) throws Exception
	{
		String path = configHandler.getSystemConfig().getAlertSetsPath();
		AlertHandlingSets sets = alertHandler.getAlertHandlingSets();
		// The default set is written to disk before it joins the list, so the file and the list
		// agree.
		if (sets.getById("0") == null)
		{
			AlertHandlingSet defaults = new AlertHandlingSet("0", "Default");
			defaults.updateTimestamp();
			defaults.save(path);
			sets.add(defaults);
		}
		// The new default already carries CURRENT_VERSION, so the loop rewrites only loaded sets
		// of an older version.
		for (AlertHandlingSet set : sets)
			if (set.version < AlertHandlingSet.CURRENT_VERSION)
			{
				set.version = AlertHandlingSet.CURRENT_VERSION;
				set.updateTimestamp();
				set.save(path);
			}
	}

	/** Stores the filter sets keyed by upper case manufacturer, as the alert reading looks them up. */
	public static void buildAlertFilters(IAlertHandler alertHandler, IConfigHandler configHandler) throws Exception
	{
		String path = configHandler.getSystemConfig().getAlertFilterPath();
		AlertFilterSets filters = alertHandler.getAlertFilterSets();
		// Iterates over a copy, because the loop removes and puts entries of the same map.
		for (AlertFilterSet set : filters.values().toArray(new AlertFilterSet[0]))
			if (!set.manufacturer.equals(set.manufacturer.toUpperCase()))
			{
				// Deletes the file under the old spelling, with nothing recorded because no store
				// is passed, then saves the set under the upper case name. For example,
				// manufacturer 'Abc' moves from Abc.xml to ABC.xml and is keyed 'ABC'.
				set.delete(path, null);
				filters.remove(set.manufacturer);
				set.manufacturer = set.manufacturer.toUpperCase();
				set.updateTimestamp();
				set.save(path);
				filters.put(set.manufacturer, set);
			}
	}

	/** Builds the location texts of the alert groups. */
	public static void buildAlertLocations()
	{
		for (AlertGroups group : AlertGroups.values())
			alertLocations.put(group.getValue(), group.getDisplayValue());
	}

	/** The text of an alert code. */
	public static String getAlertCodeDesc(int alertCode)
	{
		String text = codeTexts.get(alertCode);
		// Codes not in the list get a generic text; for example, 1234 gives 'Alert 1234'.
		return text != null ? text : "Alert " + alertCode;
	}

	/** The location text of an alert group. */
	public static String getAlertLocation(int alertGroup)
	{
		String text = alertLocations.get(alertGroup);
		return text != null ? text : AlertGroups.get(alertGroup).getDisplayValue();
	}
}
