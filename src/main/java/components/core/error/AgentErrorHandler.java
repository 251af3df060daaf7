package components.core.error;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's error handling: as ErrorHandler, with the device or supply part an error concerns.
 */
public class AgentErrorHandler extends ErrorHandler
{
	/**
	 * Uses the handler's own logger when one is set, otherwise the LogManager's.
	 */
	private static Logger main()
	{
		return (logger != null ? logger : LogManager.logger).getLog();
	}

	private static String device(NetworkDevice d)
	{
		return d == null ? "" : " [device " + d.name + " / " + d.ipAddress + "]";
	}

	/** logs the exception with the device it concerns; with the stack trace when stackTrace */
	public static void handleException(Logger log, Exception e, NetworkDevice d, boolean stackTrace)
	{
		(log == null ? main() : log).log(Level.SEVERE, e + device(d), stackTrace ? e : null);
	}

	/** logs the message with the exception; with the stack trace when stackTrace */
	public static void handleException(Logger log, Exception e, String message, boolean stackTrace)
	{
		(log == null ? main() : log).log(Level.SEVERE, message + ": " + e, stackTrace ? e : null);
	}

	/**
	 * Always goes to the main logger, with the stack trace.
	 */
	public static void handleException(Exception e, NetworkDevice d)
	{
		handleException(null, e, d, true);
	}

	public static void handleException(Exception e, SupplyPart part, String agentId)
	{
		// A null part prints as "null". The stack trace is always logged.
		main().log(Level.SEVERE, e + " [supply part " + (part == null ? null : part.supplyPartNo + " " + part.supplyPartDescription) + ", agent " + agentId + "]", e);
	}

	public static void logError(String message, NetworkDevice d)
	{
		// Logs the message and device suffix without a stack trace.
		main().severe(message + device(d));
	}
}
