package components.core.device.definition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the cleanup definitions: replacement rules for texts read from devices, loaded from a file of the
 * device definition path and reloaded when the file is newer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class CleanupDefinition
{
	public List<Rule> rules = new ArrayList<Rule>();

	/**
	 * Last-modified time of the file when it was read; not part of the XML.
	 */
	@XmlTransient
	long loaded;

	/** Replace search (regular expression) by replace. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Rule
	{
		public String search;
		public String replace;
	}

	static <T extends CleanupDefinition> T load(Class<T> type, String fileName, String agentId) throws Exception
	{
		File file = new File(DefinitionFiles.path(agentId), fileName);
		T definition = DefinitionFiles.read(type, file, false);
		definition.loaded = file.lastModified();
		return definition;
	}

	/** This definition, or the file again when it changed since it was loaded. */
	<T extends CleanupDefinition> T newest(Class<T> type, String fileName, String agentId) throws IOException
	{
		File file = new File(DefinitionFiles.path(agentId), fileName);
		try
		{
			// Reloads only when the file exists and is strictly newer; a deleted file keeps the
			// rules already loaded.
			return file.isFile() && file.lastModified() > loaded ? load(type, fileName, agentId) : type.cast(this);
		}
		catch (IOException e)
		{
			// I/O errors pass unchanged; parsing and other errors are wrapped with the file name.
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException("Cannot read " + file, e);
		}
	}
}
