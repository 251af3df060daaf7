package components.common.configuration;

import components.base.cipher.AESFile;
import components.base.mapper.TimestampAdapter;
import components.common.mapper.JSONMapper;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * Base of the settings classes: saves them as XML (JAXB) to &lt;path&gt;/&lt;className&gt;.xml, e.g.
 * databaseConfig.xml, optionally AES encrypted, and keeps a &lt;file&gt;.bak copy of the state last saved with bak.
 */
@XmlTransient
public class ConfigBase
{
	private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

	/** time of the last change that was synced */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	private Timestamp recordTimestamp;

	@XmlTransient
	public Timestamp getRecordTimestamp()
	{
		return recordTimestamp;
	}

	public void setRecordTimestamp(Timestamp recordTimestamp)
	{
		this.recordTimestamp = recordTimestamp;
	}

	/** sets the record timestamp to the given one if that is later */
	public void updateMaxTimestamp(Timestamp timestamp)
	{
		if (timestamp != null && (recordTimestamp == null || timestamp.after(recordTimestamp))) recordTimestamp = timestamp;
	}

	/** @return the key the settings and sync files are encrypted with */
	public static Key getKey()
	{
		try
		{
			return new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256")
					.digest("SimpleClicks.Agent.Config".getBytes(StandardCharsets.UTF_8)), 16), "AES");
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** @return the file name in the config path: the class name starting lower case, with .xml */
	protected String getFileName()
	{
		String name = getClass().getSimpleName();
		return Character.toLowerCase(name.charAt(0)) + name.substring(1) + ".xml";
	}

	private File getFile(String path)
	{
		return new File(path, getFileName());
	}

	private JAXBContext context() throws Exception
	{
		JAXBContext ctx = CONTEXTS.get(getClass());
		if (ctx == null)
		{
			ctx = JAXBContext.newInstance(getClass());
			CONTEXTS.put(getClass(), ctx);
		}
		return ctx;
	}

	/** loads the settings from the config path; @return false if there is no file */
	public boolean load(String path) throws Exception
	{
		return load(path, false);
	}

	/** @param encrypted true if the file is AES encrypted */
	public boolean load(String path, boolean encrypted) throws Exception
	{
		return loadFile(getFile(path), encrypted);
	}

	/** loads the settings from the .bak copy; @return false if there is none */
	public boolean loadBak(String path) throws Exception
	{
		return loadFile(new File(getFile(path).getPath() + ".bak"), false);
	}

	private boolean loadFile(File file, boolean encrypted) throws Exception
	{
		if (!file.isFile()) return false;
		try (InputStream fis = new BufferedInputStream(new FileInputStream(file)))
		{
			// a file saved encrypted (as tasksRunned at stop) is read so even when asked for plain XML
			fis.mark(1);
			boolean crypted = encrypted || fis.read() != '<';
			fis.reset();
			InputStream is = crypted ? AESFile.decryptInputStream(fis, getKey()) : fis;
			copyFrom(context().createUnmarshaller().unmarshal(new StreamSource(is), getClass()).getValue());
		}
		return true;
	}

	/** @return the persisted fields: not static, final, transient or @XmlTransient */
	private List<Field> persistedFields()
	{
		List<Field> result = new ArrayList<>();
		for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
			{
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod)
						|| f.isAnnotationPresent(XmlTransient.class)) continue;
				f.setAccessible(true);
				result.add(f);
			}
		return result;
	}

	/** copies the persisted fields of the loaded instance into this one */
	private void copyFrom(Object loaded) throws IllegalAccessException
	{
		for (Field f : persistedFields())
			f.set(this, f.get(loaded));
	}

	/**
	 * Compares the persisted fields with those of an older state (by their JSON form).
	 * @param old the older state, e.g. loaded from the .bak copy
	 * @param changes the list to add to, null for a new one
	 * @return the list with an "update" change (field name, new value as JSON) per differing field
	 */
	public ObjectChangesList buildChangesList(ConfigBase old, ObjectChangesList changes) throws Exception
	{
		ObjectChangesList result = changes != null ? changes : new ObjectChangesList();
		String type = getClass().getSimpleName();
		for (Field f : persistedFields())
		{
			if (f.getDeclaringClass() == ConfigBase.class) continue;
			String value = JSONMapper.toJSON(f.get(this));
			if (old == null || !value.equals(JSONMapper.toJSON(f.get(old))))
				result.add(new ObjectChange(type, type, "update", f.getName(), value));
		}
		return result;
	}

	/**
	 * Merges settings received from the server (this) with the local ones: fields changed locally (an update in
	 * localChanges) and not changed on the server (none in remoteChanges) keep the local value.
	 * @return this, merged
	 */
	@SuppressWarnings("unchecked")
	public <T extends ConfigBase> T syncPropertyChanges(T local, ObjectChangesList localChanges, ObjectChangesList remoteChanges)
			throws IllegalAccessException
	{
		ObjectChangesList.keepLocalChanges(this, local, persistedFields(), localChanges, remoteChanges);
		return (T) this;
	}

	/**
	 * @param forced a full sync
	 * @param changes the changes to send
	 * @param lastUpSync the time of the last sync to the server, null if none
	 * @return true if the settings must go with the sync: forced, never synced, or changed
	 */
	public boolean needsSync(boolean forced, ObjectChangesList changes, Date lastUpSync)
	{
		return forced || lastUpSync == null || (changes != null && changes.containsType(getClass().getSimpleName()));
	}

	/**
	 * Saves the settings to the config path (created if missing).
	 * @param overwrite false to keep an existing file
	 * @param bak also write the .bak copy
	 */
	public void save(String path, boolean overwrite, boolean bak) throws Exception
	{
		save(path, false, overwrite, bak);
	}

	/** @param encrypted true to write the file AES encrypted (the .bak copy is always plain) */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void save(String path, boolean encrypted, boolean overwrite, boolean bak) throws Exception
	{
		File file = getFile(path);
		file.getParentFile().mkdirs();
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		Marshaller m = context().createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		m.marshal(new JAXBElement(new QName(getFileName().replace(".xml", "")), getClass(), this), xml);
		if (overwrite || !file.exists())
			try (OutputStream fos = new FileOutputStream(file);
					OutputStream os = encrypted ? AESFile.encryptOutputStream(fos, getKey()) : fos)
			{
				xml.writeTo(os);
			}
		if (bak)
			try (OutputStream os = new FileOutputStream(file.getPath() + ".bak"))
			{
				xml.writeTo(os);
			}
	}
}
