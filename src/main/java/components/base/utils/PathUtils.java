package components.base.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Directory and path name helpers.
 */
public class PathUtils
{
	/** creates the directory with all missing parents */
	public static void createDirectory(String path) throws IOException
	{
		Files.createDirectories(Paths.get(path));
	}

	/**
	 * Deletes a file or directory if it exists.
	 * @param recursive true to delete a directory with all its content
	 * @return false if something could not be deleted
	 */
	public static boolean delete(String path, boolean recursive)
	{
		File file = new File(path);
		boolean ok = true;
		// A symbolic link is deleted as a link. The directory it points to is not entered.
		File[] children = recursive && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
		if (children != null)
			for (File child : children)
				ok &= delete(child.getPath(), true);
		// A path that no longer exists counts as deleted, so a missing path gives true. Any child
		// that fails makes the result false.
		return (file.delete() || !file.exists()) && ok;
	}

	/**
	 * Renames (moves) a file or directory.
	 * @param overwrite true to delete an existing target first
	 */
	public static void rename(String source, String target, boolean overwrite) throws IOException
	{
		// The target is deleted first because, with ATOMIC_MOVE, whether an existing target is
		// replaced depends on the platform.
		if (overwrite) delete(target, true);
		// ATOMIC_MOVE throws when the move can't be atomic, for example across file systems,
		// instead of falling back to a copy.
		Files.move(Paths.get(source), Paths.get(target), StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * @return the path of the named file below the base directory
	 * @throws Exception if the name, links resolved, leads out of the base directory or names the directory itself
	 */
	public static String checkedPath(String basePath, String name) throws Exception
	{
		// The joined path is returned as given, not in its canonical form.
		String path = basePath + "/" + name;
		File base = new File(basePath).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		// Path.startsWith compares whole name elements, so "/base2/x" does not pass for base
		// "/base". An empty name or "." resolves to the base itself and is rejected.
		if (target.equals(base) || !target.toPath().startsWith(base.toPath()))
			throw new Exception("Invalid file name: " + name);
		return path;
	}

	/** @return the extension of the file name without the dot, "" if none */
	public static String getFileExtension(String fileName)
	{
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		// Only the last dot counts: "a.tar.gz" gives "gz" and ".profile" gives "profile".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static String getFileExtension(File file)
	{
		return getFileExtension(file.getName());
	}

	/** @return the path without the extension of its file name */
	public static String getFileWithoutExtension(String fileName)
	{
		int dot = fileName.lastIndexOf('.');
		// A dot before the last separator doesn't count: "dir.v1/file" is returned unchanged. Both
		// separators are checked on every platform.
		return dot <= Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) ? fileName : fileName.substring(0, dot);
	}
}
