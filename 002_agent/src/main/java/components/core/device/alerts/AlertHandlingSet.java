package components.core.device.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.DeviceObject;
import components.core.interfaces.IStoreHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A named set of alert handlings, stored as setId.xml in the alert sets path. Set "0" is the default set.
 */
@XmlRootElement(name = "alertHandlingSet")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertHandlingSet extends DeviceObject
{
	/** Version of the set format; older sets are updated by AlertSetFixes. */
	public static final int CURRENT_VERSION = 1;

	public String setId;
	public String setName;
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
		for (AlertHandlingEntry entry : entries)
			if (entry.alertCode == alertCode)
				return entry;
		return null;
	}

	/** Replaces the entry of the same alert code, or adds it. */
	public void replace(AlertHandlingEntry entry)
	{
		entries.remove(getEntry(entry.alertCode));
		entries.add(entry);
	}

	private File file(String path)
	{
		return new File(path, setId + ".xml");
	}

	public void save(String path) throws Exception
	{
		new File(path).mkdirs();
		JAXBContext.newInstance(AlertHandlingSet.class).createMarshaller().marshal(this, file(path));
	}

	public static AlertHandlingSet load(File file) throws Exception
	{
		return (AlertHandlingSet) JAXBContext.newInstance(AlertHandlingSet.class).createUnmarshaller().unmarshal(file);
	}

	/** Deletes the file of the set; with a store the deletion is recorded for the sync. */
	public void delete(String path, IStoreHandler store)
	{
		file(path).delete();
		if (store != null)
		{
			ObjectChangesList changes = new ObjectChangesList();
			changes.add(new ObjectChange(setId, "AlertHandlingSet", "delete", "", ""));
			try
			{
				store.persistObjectChanges(changes);
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Unable to record the deletion of AlertHandlingSet " + setId, e);
			}
		}
	}
}
