/*
 * Sends a one-shot widget configuration message to an agent node over a raw TCP socket. The nested
 * classes are the message body: an action name plus a configuration with a URL and a
 * service-widget flag. sendWidgetConfig serializes that body to JSON, writes it as ASCII ending in
 * a carriage return, prints any reply that is already waiting, and reports success as a boolean.
 */
package components.agent.widget;

import components.base.error.ErrorHandler;
import components.common.mapper.JSONMapper;

import java.net.Socket;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

public class KyoWidgetInstaller {

	/**
	 * The flag is written as the string property useServiceWidget ("true" or "false") through its
	 * getter rather than as the boolean field, and propOrder puts it before serviceWidgetUrl.
	 */
	@XmlRootElement
	@XmlType(propOrder = { "useServiceWidget", "serviceWidgetUrl" })
	protected class widgetConfig {
		@XmlTransient
		public boolean isServiceWidget = true;
		public String getUseServiceWidget() {
			return Boolean.toString(isServiceWidget);
		}
		public String serviceWidgetUrl = "";
	}
	
	@XmlRootElement
	protected class widgetAction {
		public String Action = "SaveWidgetData";
		public widgetConfig Configuration = new widgetConfig();
	}

	public boolean sendWidgetConfig(String clientNode, String serviceWidgetUrl) throws Exception {
		boolean result = false;

		try {
			widgetAction widgetConfig = new widgetAction();
			widgetConfig.Configuration.serviceWidgetUrl = serviceWidgetUrl;
			
			// Only the URL is set from the caller; Action stays "SaveWidgetData" and the flag
			// stays true.
			String message = JSONMapper.toJSON(widgetConfig);
			// The trailing carriage return ends the message for the receiving side.
			message = message + "\r";
							
			Socket socket = new Socket(clientNode, 53000);
			socket.getOutputStream().write(message.getBytes("ASCII"));
			socket.getOutputStream().flush();

			// available() is checked straight after flush, so a reply that has not arrived yet is
			// not waited for and is simply skipped.
			if(socket.getInputStream().available() > 0) {
				byte[] buffer = new byte[2048];
				String response = "";
				if(socket.getInputStream().read(buffer, 0, 2048) > 0) {
					response += new String(buffer);
				}
				System.out.println(response);
			}

			socket.close();
			// True means the message was written and the socket closed; any exception goes to
			// ErrorHandler and the method returns false.
			result = true;
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}

		return result;
	}

	public void deployKyoClient(String clientNode, String iniSourcePath, String iniFilename, String putty_key, String ssh_key, String updateDir, String servicePrefix, String systemGroup, String systemType) {
	}
}
