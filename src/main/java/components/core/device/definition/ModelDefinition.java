package components.core.device.definition;

import components.common.objects.StringValue;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The definition of one printer model, stored as MANUFACTURER/MODEL.scmf in the device definition path.
 */
@XmlRootElement(name = "modelDefinition")
public class ModelDefinition extends DeviceDefinition
{
	public static final String EXTENSION = ".scmf";

	/**
	 * Field names are the XML element names (field access is inherited), so renaming them changes
	 * the .scmf format.
	 */
	public String Manufacturer;
	public String Model;
	/** MANUFACTURER/MODEL, the file without extension relative to the definition path. */
	public String definitionFile;

	public static ModelDefinition loadDefinition(InputStream in, boolean crypted) throws Exception
	{
		return DefinitionFiles.read(ModelDefinition.class, in, crypted);
	}

	/** The definition of the model, null when there is none. */
	public static ModelDefinition loadDefinition(String manufacturer, String model, boolean crypted, String agentId) throws Exception
	{
		// Upper-cased like the key DefinitionCache checks, so both look at the same file; null
		// arguments throw.
		File file = new File(DefinitionFiles.path(agentId), manufacturer.toUpperCase() + "/" + model.toUpperCase() + EXTENSION);
		return file.isFile() ? DefinitionFiles.read(ModelDefinition.class, file, crypted) : null;
	}

	/** The manufacturers having a definition directory. */
	public static List<String> getKnownManufacturersAsString(String agentId)
	{
		List<String> result = new ArrayList<String>();
		File[] dirs = new File(DefinitionFiles.path(agentId)).listFiles(File::isDirectory);
		if (dirs != null)
			for (File dir : dirs)
				result.add(dir.getName().toUpperCase());
		// Natural string order; names are already upper case.
		result.sort(null);
		return result;
	}

	public static List<StringValue> getKnownManufacturers(String agentId)
	{
		List<StringValue> result = new ArrayList<StringValue>();
		for (String name : getKnownManufacturersAsString(agentId))
			result.add(new StringValue(name, name));
		return result;
	}

	/** The models of the manufacturer having a definition. */
	public static List<StringValue> getKnownDefinitions(String manufacturer, String agentId)
	{
		List<StringValue> result = new ArrayList<StringValue>();
		// The extension is compared without case, so .SCMF files are listed too; a missing
		// manufacturer directory gives null and an empty list.
		File[] files = new File(DefinitionFiles.path(agentId), manufacturer).listFiles((dir, name) -> name.toLowerCase().endsWith(EXTENSION));
		if (files != null)
			for (File file : files)
			{
				// Cuts off the extension by its length, e.g. "M500.scmf" gives "M500", whatever
				// its case.
				String model = file.getName().substring(0, file.getName().length() - EXTENSION.length());
				result.add(new StringValue(model, model));
			}
		// Sorted ignoring case, since the file names keep their own case.
		result.sort((a, b) -> a.value.compareToIgnoreCase(b.value));
		return result;
	}

	/** Makes sure the directory of the manufacturer exists, false when it cannot be made. */
	public boolean checkManufacturerPath(String agentId)
	{
		File dir = new File(DefinitionFiles.path(agentId), Manufacturer);
		// isDirectory first, because mkdirs returns false for a directory that already exists.
		return dir.isDirectory() || dir.mkdirs();
	}

	public void saveDefinition(boolean crypted, String agentId) throws Exception
	{
		DefinitionFiles.write(this, new File(DefinitionFiles.path(agentId), definitionFile + EXTENSION), crypted);
	}

	/** Saves this definition as the definition of another model of the manufacturer. */
	public void copyDefinition(String manufacturer, String targetModel, boolean crypted, String agentId) throws Exception
	{
		// Upper-cased to match the path loadDefinition builds; this instance itself is changed to
		// describe the target model.
		Manufacturer = manufacturer.toUpperCase();
		Model = targetModel.toUpperCase();
		definitionFile = Manufacturer + "/" + Model;
		// Nothing is saved when the directory can't be made, and no exception is raised for that.
		if (checkManufacturerPath(agentId))
			saveDefinition(crypted, agentId);
	}
}
