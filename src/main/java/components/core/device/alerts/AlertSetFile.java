package components.core.device.alerts;

import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.DeviceObject;
import components.core.interfaces.IStoreHandler;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the alert sets kept as one XML file (id.xml) each in a folder.
 */
@XmlTransient
public abstract class AlertSetFile extends DeviceObject
{
	/** the id naming the file of the set */
	protected abstract String fileId();

	private File file(String path)
	{
		// fileId must give a name usable as a file name; a null id gives "null.xml".
		return new File(path, fileId() + ".xml");
	}

	public void save(String path) throws Exception
	{
		// Creates the folder on first save; an existing file of the same id is overwritten.
		new File(path).mkdirs();
		JAXBContext.newInstance(getClass()).createMarshaller().marshal(this, file(path));
	}

	static <T> T load(Class<T> type, File file) throws Exception
	{
		// A file whose root is of another type fails the cast with ClassCastException.
		return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(file));
	}

	/** Deletes the file of the set; with a store the deletion is recorded for the sync. */
	public void delete(String path, IStoreHandler store)
	{
		// The file goes before the change is recorded, so a failing store still leaves it deleted.
		file(path).delete();
		if (store != null)
		{
			ObjectChangesList changes = new ObjectChangesList();
			changes.add(new ObjectChange(fileId(), getClass().getSimpleName(), "delete", "", ""));
			try
			{
				store.persistObjectChanges(changes);
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Unable to record the deletion of " + getClass().getSimpleName() + " " + fileId(), e);
			}
		}
	}
}
