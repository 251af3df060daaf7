/*
 * Every definition class reads and writes through these static helpers: path looks up the agent's
 * directory in its system configuration, read turns a stream or file into the requested bean, and
 * write marshals a bean back as indented XML. Files written with crypted true must be read with
 * crypted true, because the cipher wraps the raw stream using the shared configuration key.
 */
package components.core.device.definition;

import components.base.cipher.AESFile;
import components.common.configuration.ConfigBase;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

/**
 * Reading and writing of the definition files (JAXB XML, AES encrypted when crypted) in the device definition path.
 */
final class DefinitionFiles
{
	private DefinitionFiles()
	{
	}

	/** The device definition path of the agent. */
	static String path(String agentId)
	{
		return AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath();
	}

	static <T> T read(Class<T> type, InputStream in, boolean crypted) throws Exception
	{
		InputStream source = crypted ? AESFile.decryptInputStream(in, ConfigBase.getKey()) : in;
		return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(source));
	}

	static <T> T read(Class<T> type, File file, boolean crypted) throws Exception
	{
		try (InputStream in = new java.io.FileInputStream(file))
		{
			return read(type, in, crypted);
		}
	}

	static void write(Object definition, File file, boolean crypted) throws Exception
	{
		file.getParentFile().mkdirs();
		// Resources close in reverse order, so the cipher stream closes before the file stream.
		try (OutputStream fos = new FileOutputStream(file); OutputStream out = crypted ? AESFile.encryptOutputStream(fos, ConfigBase.getKey()) : fos)
		{
			Marshaller marshaller = JAXBContext.newInstance(definition.getClass()).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(definition, out);
		}
	}
}
