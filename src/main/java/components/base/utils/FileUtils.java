package components.base.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * File helpers: copy, delete, list and stream files.
 */
public class FileUtils
{
	/** @throws IOException when the path can't be resolved */
	public static boolean exists(String fileName) throws IOException
	{
		// Null gives false rather than an exception. The canonical form resolves ".." and links
		// before the check.
		return fileName != null && new File(fileName).getCanonicalFile().exists();
	}

	/** @return the name part of the path */
	public static String getFileName(String path)
	{
		return new File(path).getName();
	}

	/** @return the name part of the path without its extension */
	public static String getFileNameWithoutExtension(String path)
	{
		return PathUtils.getFileWithoutExtension(getFileName(path));
	}

	/** deletes the file; @return true if it was deleted */
	public static boolean delete(String fileName)
	{
		return new File(fileName).delete();
	}

	/** deletes the file; @return true if it was deleted */
	public static boolean delete(File file)
	{
		return file.delete();
	}

	/** deletes the files of the directory whose names match the glob pattern (e.g. "memoryusage*.*") */
	public static void deletWildcard(String dir, String pattern) throws IOException
	{
		// A missing directory, or a path to a plain file, is skipped rather than reported.
		if (!new File(dir).isDirectory()) return;
		// The pattern is a glob on the names only, not a regular expression. Subdirectories are
		// neither deleted nor entered.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(dir), pattern))
		{
			for (Path file : files)
				if (Files.isRegularFile(file)) Files.delete(file);
		}
	}

	/**
	 * Copies a file, or a directory with all its content, replacing existing target files.
	 * @param keepDate true to give the copies the modification time of their source, false for the time of the copy
	 */
	public static void copy(String source, String target, boolean keepDate) throws IOException
	{
		copyNew(source, target, null, keepDate, null);
	}

	/** copies a file, or the files and directories of a directory tree accepted by the filter */
	public static void copy(String source, String target, boolean keepDate, FilenameFilter filter) throws IOException
	{
		copyNew(source, target, null, keepDate, filter);
	}

	/** copies the files of the source directory tree that were modified after the given time (all if null) */
	public static void copyNew(String source, String target, Date since, boolean keepDate) throws IOException
	{
		copyNew(source, target, since, keepDate, null);
	}

	/**
	 * Copies the files (and directories, recursively) of the source accepted by the filter (all if null) that were
	 * modified after the given time (all if null), replacing existing target files.
	 * @param keepDate true to give the copies the modification time of their source, false for the time of the copy
	 */
	public static void copyNew(String source, String target, Date since, boolean keepDate, FilenameFilter filter) throws IOException
	{
		File src = new File(source), dst = new File(target);
		if (src.isDirectory())
		{
			// Target directories are created even when none of their files are copied, for example
			// when since is newer than every file.
			dst.mkdirs();
			// The filter is applied in every directory and also sees directory names. A directory
			// it rejects is not entered.
			String[] names = filter == null ? src.list() : src.list(filter);
			for (String name : names)
				copyNew(new File(src, name).getPath(), new File(dst, name).getPath(), since, keepDate, filter);
		}
		else if (src.isFile() && (since == null || src.lastModified() > since.getTime()))
		{
			// The parents are created so a single file can be copied into a new directory.
			if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
			// COPY_ATTRIBUTES carries the modification time over. Without it, the copy gets the
			// time of copying.
			if (keepDate)
				Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			else
				Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** @return the files of the directory whose names match the regular expression, sorted by name */
	public static File[] getFiles(String dir, String regex)
	{
		// String.matches needs the whole name to match the regex. Directories are left out.
		File[] files = new File(dir).listFiles((d, name) -> name.matches(regex) && new File(d, name).isFile());
		// listFiles returns null when dir is not a directory or can't be read. Callers get an
		// empty array instead.
		if (files == null) return new File[0];
		Arrays.sort(files);
		return files;
	}

	/**
	 * @return the paths of the files of the directory and its subdirectories whose names start with prefix and end
	 *         with suffix (null for any), sorted by name
	 */
	public static List<String> getFiles(String dir, String prefix, String suffix)
	{
		List<String> result = new ArrayList<>();
		File[] files = new File(dir).listFiles();
		if (files == null) return result;
		// The entries are sorted before descending, so a subdirectory's files come where its name
		// sorts (depth first).
		Arrays.sort(files);
		for (File file : files)
			if (file.isDirectory())
				result.addAll(getFiles(file.getPath(), prefix, suffix));
			else if ((prefix == null || file.getName().startsWith(prefix)) && (suffix == null || file.getName().endsWith(suffix)))
				result.add(file.getPath());
		return result;
	}

	/** copies the whole input to the output and closes the input (the output stays open) */
	public static void rewrite(InputStream in, OutputStream out) throws IOException
	{
		// A limit of 0 means the whole input.
		rewriteLimited(in, out, 0);
	}

	/** copies the file to the output (the output stays open) */
	public static void rewrite(String fileName, OutputStream out) throws IOException
	{
		rewrite(new FileInputStream(fileName), out);
	}

	/** copies the whole input as UTF-8 text to the writer and closes the input (the writer stays open) */
	public static void rewrite(InputStream in, Writer out) throws IOException
	{
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
		{
			// The input is decoded as UTF-8. The writer is flushed but not closed, so the caller
			// can keep writing.
			reader.transferTo(out);
		}
		out.flush();
	}

	/** writes the whole input to the file and closes both */
	public static void rewrite(InputStream in, String fileName) throws IOException
	{
		try (OutputStream out = new FileOutputStream(fileName))
		{
			// The inner rewrite closes the input, and this try closes the file.
			rewrite(in, out);
		}
	}

	/**
	 * Copies at most limit bytes (all if not positive) of the input to the output and closes the input (the output
	 * stays open).
	 */
	public static void rewriteLimited(InputStream in, OutputStream out, int limit) throws IOException
	{
		try (InputStream input = in)
		{
			byte[] buffer = new byte[8192];
			// A limit of 0 or below becomes Long.MAX_VALUE, which means copy everything.
			long left = limit > 0 ? limit : Long.MAX_VALUE;
			int read;
			// Each read is capped by what is left, so at most limit bytes are copied. For example,
			// limit 10000 reads 8192 and then 1808. A read of 0 also ends the loop.
			while (left > 0 && (read = input.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0)
			{
				out.write(buffer, 0, read);
				left -= read;
			}
			out.flush();
		}
	}
}
