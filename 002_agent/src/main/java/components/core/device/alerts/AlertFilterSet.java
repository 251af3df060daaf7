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
 * The alert codes not taken from the printers of a manufacturer, stored as MANUFACTURER.xml in the alert filter path.
 */
@XmlRootElement(name = "alertFilterSet")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertFilterSet extends DeviceObject
{
	public String manufacturer;
	public List<Integer> alertCodes = new ArrayList<Integer>();

	public AlertFilterSet()
	{
	}

	public AlertFilterSet(String manufacturer)
	{
		this.manufacturer = manufacturer;
	}

	public boolean isFiltered(int alertCode)
	{
		return alertCodes.contains(alertCode);
	}

	private File file(String path)
	{
		return new File(path, manufacturer + ".xml");
	}

	public void save(String path) throws Exception
	{
		new File(path).mkdirs();
		JAXBContext.newInstance(AlertFilterSet.class).createMarshaller().marshal(this, file(path));
	}

	public static AlertFilterSet load(File file) throws Exception
	{
		return (AlertFilterSet) JAXBContext.newInstance(AlertFilterSet.class).createUnmarshaller().unmarshal(file);
	}

	/** Deletes the file of the set; with a store the deletion is recorded for the sync. */
	public void delete(String path, IStoreHandler store)
	{
		file(path).delete();
		if (store != null)
		{
			ObjectChangesList changes = new ObjectChangesList();
			changes.add(new ObjectChange(manufacturer, "AlertFilterSet", "delete", "", ""));
			try
			{
				store.persistObjectChanges(changes);
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Unable to record the deletion of AlertFilterSet " + manufacturer, e);
			}
		}
	}
}
