package components.core.interfaces;

import components.core.sync.RemoteCommandList;

/** Access to the commands run on devices and the remote commands from the server. */
public interface ICommandHandler
{
	RemoteCommandList getRemoteCommands();
	/**
	 * The overload with sessionId ties the command to a backend session.
	 */
	String runCmd(CommandEnum cmd, String deviceId, String tonerId, String stringValue) throws Exception;
	String runCmd(CommandEnum cmd, String deviceId, String tonerId, String stringValue, String sessionId) throws Exception;
	void runRemoteCommands();
}
