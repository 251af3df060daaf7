package components.base.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

/**
 * Facts about the running platform and the versions of the application packages, plus the developer switches
 * that are set as JVM system properties (e.g. -DskipSync=true).
 */
public class RuntimeUtils
{
	/** version data of one package, read from its jar manifest */
	public static class PackageInfo
	{
		public String name;
		public String implementationVersion;
		public String specificationTitle;
		public String specificationVersion;
		public String specificationVendor;
	}

	private static RuntimeUtils instance;

	/** the packages added, in order */
	public List<PackageInfo> packages = new ArrayList<>();

	/**
	 * These are read once, when the single instance is created. Later changes to the system
	 * properties are not seen.
	 */
	public String javaVendor = System.getProperty("java.vendor");
	public String javaVersion = System.getProperty("java.version");
	public String javaHome = System.getProperty("java.home");
	public String osName = System.getProperty("os.name");
	public String osVersion = System.getProperty("os.version");
	public String osArch = System.getProperty("os.arch");

	/**
	 * Boolean.getBoolean is true only for the value "true", ignoring case. A missing or other
	 * value gives false.
	 */
	public boolean logRestRequests = Boolean.getBoolean("logRestRequests");
	public boolean logRestParams = Boolean.getBoolean("logRestParams");
	public boolean useDevGUI = Boolean.getBoolean("useDevGUI");
	public boolean skipSync = Boolean.getBoolean("skipSync");
	public boolean skipAMQ = Boolean.getBoolean("skipAMQ");
	public boolean skipMailout = Boolean.getBoolean("skipMailout");
	public boolean syncMailout = Boolean.getBoolean("syncMailout");
	public boolean skipTrack = Boolean.getBoolean("skipTrack");
	public boolean enableSNMPDataInjecting = Boolean.getBoolean("enableSNMPDataInjecting");
	/** SNMP implementation forced for this run, null if not set */
	public String snmpImplementation = System.getProperty("snmpImplementation");

	public static synchronized RuntimeUtils getInstance()
	{
		// Creation happens under the class lock, so all callers share the one instance.
		if (instance == null) instance = new RuntimeUtils();
		return instance;
	}

	/** adds the version data of the package from the manifest of the jar holding its Version class */
	public void addPackage(String name)
	{
		PackageInfo info = new PackageInfo();
		info.name = name;
		Package p = null;
		try
		{
			// Loading name.Version ties the package to the jar holding that class, whose manifest
			// supplies the versions.
			p = Class.forName(name + ".Version").getPackage();
		}
		catch (ClassNotFoundException e)
		{
			// Without a Version class, only a package this class loader already defined is found.
			// Otherwise the info keeps just its name.
			p = RuntimeUtils.class.getClassLoader().getDefinedPackage(name);
		}
		if (p != null)
		{
			info.implementationVersion = p.getImplementationVersion();
			info.specificationTitle = p.getSpecificationTitle();
			info.specificationVersion = p.getSpecificationVersion();
			info.specificationVendor = p.getSpecificationVendor();
		}
		// The info is added even without version data, so getPackage finds it next time instead of
		// retrying.
		packages.add(info);
	}

	/** adds the version data of the Java runtime as package "java" */
	public void addJavaPackage()
	{
		PackageInfo info = new PackageInfo();
		info.name = "java";
		info.implementationVersion = javaVersion;
		info.specificationTitle = System.getProperty("java.specification.name");
		info.specificationVersion = System.getProperty("java.specification.version");
		info.specificationVendor = System.getProperty("java.specification.vendor");
		packages.add(info);
	}

	/** @return the version data of the package, added first if it was not yet */
	public PackageInfo getPackage(String name)
	{
		for (PackageInfo info : packages)
			if (info.name.equals(name)) return info;
		addPackage(name);
		// addPackage always appends, so the last entry is the one just added.
		return packages.get(packages.size() - 1);
	}

	public boolean isWindows()
	{
		// os.name starts with "Windows" on Windows. It is lower-cased before the comparison.
		return osName.toLowerCase().startsWith("windows");
	}

	public boolean isUnix()
	{
		// Every system other than Windows counts as unix.
		return !isWindows();
	}

	/** @return true on a Raspberry Pi (its device tree model names it) */
	public boolean isRaspberry()
	{
		try
		{
			// A missing or unreadable model file gives false. The bytes are decoded with the
			// default charset.
			return isUnix() && new String(Files.readAllBytes(Paths.get("/proc/device-tree/model"))).contains("Raspberry");
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** @return total, used and free space in MB of the disk holding the working directory */
	public int[] getDiskSpaceStats()
	{
		File dir = new File("").getAbsoluteFile();
		// Shifting by 20 turns bytes into whole MB, rounded down. Usable space serves as free, so
		// "used" also covers space this JVM can't use.
		long total = dir.getTotalSpace() >> 20, free = dir.getUsableSpace() >> 20;
		return new int[] { (int) total, (int) (total - free), (int) free };
	}

	/** writes the heap figures of the JVM to the log */
	public void logMemoryStats(Logger log)
	{
		Runtime rt = Runtime.getRuntime();
		// "used" is part of the heap reserved now (total). max is the limit the heap may grow to.
		log.info(String.format("Memory (MB): max %d, total %d, free %d, used %d", rt.maxMemory() >> 20, rt.totalMemory() >> 20,
				rt.freeMemory() >> 20, (rt.totalMemory() - rt.freeMemory()) >> 20));
	}

	/** flushes the file system buffers to disk (unix "sync") */
	public void flushDisk()
	{
		if (isUnix()) run("sync");
	}

	/** sets the system clock of the machine to the given date */
	public void setMaschineDate(Date date) throws Exception
	{
		if (isWindows())
		{
			// The date and time take two commands. The time is set only if setting the date
			// succeeded.
			if (run("cmd", "/c", "date " + new SimpleDateFormat("dd-MM-yy").format(date)) != 0
					|| run("cmd", "/c", "time " + new SimpleDateFormat("HH:mm:ss").format(date)) != 0)
				throw new Exception("Unable to set the machine date");
		}
		else if (run("date", "-s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)) != 0)
			throw new Exception("Unable to set the machine date");
	}

	/** runs the command and waits for it; @return its exit code, -1 if it could not run */
	private int run(String... command)
	{
		try
		{
			// Output is discarded so the child can't block on a full pipe. Any failure to start,
			// or an interrupt while waiting, gives -1.
			return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
