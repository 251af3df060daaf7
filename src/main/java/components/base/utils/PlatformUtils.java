package components.base.utils;

import java.io.File;

/**
 * Operating system services.
 */
public class PlatformUtils
{
	/**
	 * Stops the system service (Windows: "net stop", else "systemctl stop") and waits for it.
	 * @param path the working directory of the command
	 * @return the exit code of the command
	 */
	public static int stopService(String path, String serviceName) throws Exception
	{
		ProcessBuilder pb = RuntimeUtils.getInstance().isWindows() ? new ProcessBuilder("net", "stop", serviceName)
				: new ProcessBuilder("systemctl", "stop", serviceName);
		// Output merged with errors is discarded, so the command can't stall on a full pipe. A
		// failing stop returns a non-zero code instead of throwing.
		return pb.directory(new File(path)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}
}
