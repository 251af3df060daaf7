package components.common.backup;

import components.base.utils.StringUtils;
import components.common.configuration.ConfigBase;
import components.core.configuration.BackupConfig;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * Base of backups: builds .tgz archives in a work directory, copies them to the backup target of the
 * BackupConfig (a local or UNC path, optionally as FILE:/// URL) and keeps the newest archives there.
 */
public class BackupUtil
{
	/** archives kept per prefix in the target */
	public static final int KEEP_ARCHIVES = 10;

	private final ConfigBase targetConfig;
	private final String archivePath;
	private final List<String> archives = new ArrayList<>();

	/**
	 * @param targetConfig the BackupConfig
	 * @param archivePath the work directory the archives are built in
	 */
	public BackupUtil(ConfigBase targetConfig, String archivePath)
	{
		this.targetConfig = targetConfig;
		this.archivePath = archivePath;
	}

	public ConfigBase getTargetConfig()
	{
		return targetConfig;
	}

	public String getArchivePath()
	{
		return archivePath;
	}

	/** registers an archive built in the archive path for upload */
	public void addArchive(String name)
	{
		archives.add(name);
	}

	/** packs the files below sourcePath into &lt;prefix&gt;&lt;timestamp&gt;.tgz in the archive path */
	public String buildArchive(String prefix, String sourcePath) throws IOException
	{
		String name = prefix + StringUtils.FormatDateTimeShort(new Date()) + ".tgz";
		Path source = new File(sourcePath).toPath();
		try (OutputStream os = Files.newOutputStream(new File(archivePath, name).toPath());
				TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(os));
				Stream<Path> files = Files.walk(source))
		{
			tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
			{
				tar.putArchiveEntry(new TarArchiveEntry(p.toFile(), source.relativize(p).toString().replace('\\', '/')));
				Files.copy(p, tar);
				tar.closeArchiveEntry();
			}
		}
		addArchive(name);
		return name;
	}

	/** @return the backup target directory */
	public File getTargetDir()
	{
		String path = ((BackupConfig) targetConfig).getBackupUncPath().replaceFirst("(?i)^file:/*", "");
		if (!path.matches("^([A-Za-z]:|\\\\\\\\).*")) path = "/" + path.replaceFirst("^/+", "");
		return new File(path);
	}

	/** copies the archives to the backup target */
	public void uploadArchives() throws IOException
	{
		File target = getTargetDir();
		target.mkdirs();
		for (String name : archives)
			Files.copy(new File(archivePath, name).toPath(), new File(target, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** deletes the uploaded archives from the archive path */
	public void cleanArchiveSources() throws IOException
	{
		for (String name : archives)
			Files.deleteIfExists(new File(archivePath, name).toPath());
		archives.clear();
	}

	/** deletes all but the newest {@link #KEEP_ARCHIVES} archives of each prefix in the backup target */
	public void cleanArchives(List<String> prefixes)
	{
		File[] files = getTargetDir().listFiles();
		if (files == null) return;
		Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
		for (String prefix : prefixes)
		{
			int count = 0;
			for (File f : files)
				if (f.getName().startsWith(prefix) && f.getName().endsWith(".tgz") && ++count > KEEP_ARCHIVES) f.delete();
		}
	}
}
