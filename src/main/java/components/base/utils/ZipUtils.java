package components.base.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import components.base.cipher.AESFile;

/**
 * Zip archives of directories, plain or AES encrypted (see {@link AESFile}).
 */
public class ZipUtils
{
	/** zips the content of the directory (recursively, paths relative to it) into the archive */
	public static void zipDir(String archive, String dir) throws Exception
	{
		zipDir(archive, dir, true);
	}

	/**
	 * Zips the content of the directory (recursively, paths relative to it) into the archive.
	 * @param compress true to deflate the entries, false to store them
	 */
	public static void zipDir(String archive, String dir, boolean compress) throws Exception
	{
		try (OutputStream out = new FileOutputStream(archive))
		{
			zip(out, Paths.get(dir), compress);
		}
	}

	/** zips the content of the directory into the archive encrypted with the key */
	public static void zipDir(String archive, String dir, Key key) throws Exception
	{
		try (OutputStream out = AESFile.encryptOutputStream(new FileOutputStream(archive), key))
		{
			zip(out, Paths.get(dir), true);
		}
	}

	/** zips the log files of the directory (without sub directories) into the archive */
	public static void zipLogDir(String archive, String logDir) throws Exception
	{
		try (OutputStream out = new FileOutputStream(archive); ZipOutputStream zip = new ZipOutputStream(out);
				Stream<Path> files = Files.list(Paths.get(logDir)))
		{
			for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
			{
				zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
	}

	private static void zip(OutputStream out, Path base, boolean compress) throws IOException
	{
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.setLevel(compress ? 9 : 0);
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(base))
		{
			paths = walk.filter(p -> !p.equals(base)).sorted().collect(Collectors.toList());
		}
		for (Path p : paths)
		{
			String name = base.relativize(p).toString().replace(File.separatorChar, '/');
			if (Files.isDirectory(p)) zip.putNextEntry(new ZipEntry(name + "/"));
			else
			{
				zip.putNextEntry(new ZipEntry(name));
				Files.copy(p, zip);
			}
			zip.closeEntry();
		}
		zip.finish();
	}

	/**
	 * Extracts the archive file into the directory.
	 * @param overwrite true to replace existing files, false to keep them
	 */
	public static long unzipArchive(String archive, String dir, boolean overwrite) throws Exception
	{
		try (InputStream in = new FileInputStream(archive))
		{
			return unzip(in, Paths.get(dir), overwrite);
		}
	}

	/** extracts the archive stream into the directory, replacing existing files; @return the bytes extracted */
	public static long unzipArchive(InputStream in, String dir) throws Exception
	{
		return unzip(in, Paths.get(dir), true);
	}

	/** extracts the archive stream encrypted with the key into the directory; @return the bytes extracted */
	public static long unzipArchive(InputStream in, String dir, Key key) throws Exception
	{
		return unzip(AESFile.decryptInputStream(in, key), Paths.get(dir), true);
	}

	private static long unzip(InputStream in, Path dir, boolean overwrite) throws IOException
	{
		long size = 0;
		Path base = dir.toAbsolutePath().normalize();
		ZipInputStream zip = new ZipInputStream(in);
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
		{
			Path target = base.resolve(entry.getName()).normalize();
			if (!target.startsWith(base)) throw new IOException("Zip entry outside the target directory: " + entry.getName());
			if (entry.isDirectory()) Files.createDirectories(target);
			else if (overwrite || !Files.exists(target))
			{
				Files.createDirectories(target.getParent());
				size += Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return size;
	}
}
