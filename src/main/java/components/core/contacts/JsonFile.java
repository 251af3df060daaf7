package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import components.common.mapper.JSONMapper;

import java.io.File;

/**
 * Export and import of contacts as JSON files in a folder (client.json, recipientList.json ...), field by field.
 */
final class JsonFile
{
	/**
	 * This is a copy, so the shared mapper keeps its settings. Only fields are read and written,
	 * never getters or setters, so computed getters do not appear in the files.
	 */
	static final ObjectMapper MAPPER = JSONMapper.getMapper().copy().setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

	private JsonFile()
	{
	}

	/** @return the file of the object's class in path: the class name starting lower case, with .json */
	static File file(Object o, String path)
	{
		String name = o.getClass().getSimpleName();
		// Client gives "client.json" and RecipientList gives "recipientList.json". An anonymous
		// class has an empty simple name, and charAt(0) then throws.
		return new File(path, Character.toLowerCase(name.charAt(0)) + name.substring(1) + ".json");
	}

	static void save(Object o, String path) throws Exception
	{
		MAPPER.writeValue(file(o, path), o);
	}

	static boolean load(Object o, String path) throws Exception
	{
		File f = file(o, path);
		// With no file the object stays unchanged.
		if (!f.isFile()) return false;
		// Fills the existing object, so fields missing from the file keep their current values.
		MAPPER.readerForUpdating(o).readValue(f);
		return true;
	}
}
