package components.core.snmp;

import components.core.configuration.SnmpSetting;
import components.snmp.SnmpException;
import components.snmp.SnmpRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assumptions;

/**
 * snmpsimd serving the printer stand-ins of stubs/snmp (communities "colour" and "mono") on loopback addresses,
 * port 1161; the calling test is skipped when snmpsimd is not installed.
 */
public final class PrinterSimulator
{
	private PrinterSimulator()
	{
	}

	/** Starts snmpsimd on host:1161 for each host and returns once the first one answers. */
	public static Process start(String... hosts) throws Exception
	{
		File daemon = new File("/usr/bin/snmpsimd");
		Assumptions.assumeTrue(daemon.canExecute(), "snmpsimd is not installed (apt-get install snmpsim)");
		File cache = Files.createTempDirectory("snmpsim").toFile();
		// When run as root, the daemon switches to nobody (below), and that user still has to be
		// able to use this cache directory.
		cache.setWritable(true, false);
		cache.setExecutable(true, false);
		List<String> cmd = new ArrayList<>(List.of(daemon.getPath(), "--data-dir=" + new File("stubs/snmp").getAbsolutePath(),
				"--cache-dir=" + cache, "--logging-method=null"));
		for (String host : hosts)
			cmd.add("--agent-udpv4-endpoint=" + host + ":1161");
		if ("root".equals(System.getProperty("user.name")))
			cmd.addAll(List.of("--process-user=nobody", "--process-group=nogroup"));
		// Output is discarded, so there is no unread pipe that could fill up and block the daemon.
		Process simulator = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		SnmpCore.initInstance(true);
		SnmpSetting setting = new SnmpSetting();
		setting.community = "colour";
		setting.snmpPort = 1161;
		setting.snmpTimeout = 250;
		setting.snmpRetries = 0;
		// At most 60 tries of 250 ms with no retries, about 15 seconds in all; the loop stops
		// early if the daemon exits.
		for (int i = 0; i < 60 && simulator.isAlive(); i++)
		{
			SnmpRequest request = SnmpCore.getInstance().getNewRequest(hosts[0], setting);
			try
			{
				if (request.get(SnmpCore.SYS_NAME) != null)
					return simulator;
			}
			catch (SnmpException ex)
			{
				// not up yet
			}
			finally
			{
				request.closeSession();
			}
		}
		// Stopping the daemon here keeps a failed start from leaving it running behind the suite.
		simulator.destroy();
		throw new AssertionError("snmpsimd did not answer");
	}
}
