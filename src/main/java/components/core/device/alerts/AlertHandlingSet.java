package components.core.device.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A named set of alert handlings, stored as setId.xml in the alert sets path. Set "0" is the default set.
 */
@XmlRootElement(name = "alertHandlingSet")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertHandlingSet extends AlertSetFile
{
	/** Version of the set format; older sets are updated by AlertSetFixes. */
	public static final int CURRENT_VERSION = 1;

	public String setId;
	public String setName;
	/**
	 * New sets start at the current version, so fixAlertSets leaves them alone.
	 */
	public int version = CURRENT_VERSION;
	public List<AlertHandlingEntry> entries = new ArrayList<AlertHandlingEntry>();

	public AlertHandlingSet()
	{
	}

	public AlertHandlingSet(String setId, String setName)
	{
		this.setId = setId;
		this.setName = setName;
	}

	public AlertHandlingEntry getEntry(int alertCode)
	{
		// Linear search; the first entry of the code wins, null when there is none.
		for (AlertHandlingEntry entry : entries)
			if (entry.alertCode == alertCode)
				return entry;
		return null;
	}

	/** Replaces the entry of the same alert code, or adds it. */
	public void replace(AlertHandlingEntry entry)
	{
		// remove(null) only drops a null element, so with no old entry the list just grows; the
		// entry always ends up last.
		entries.remove(getEntry(entry.alertCode));
		entries.add(entry);
	}

	@Override
	protected String fileId()
	{
		return setId;
	}

	public static AlertHandlingSet load(File file) throws Exception
	{
		return load(AlertHandlingSet.class, file);
	}
}
