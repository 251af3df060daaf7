/*
 * Builds a synchronisation mail whose only payload is a data archive. build moves the file named
 * by dataArchive into the agent's configured attachment directory and attaches it there. It sets a
 * fixed body and a subject made of the configured sync subject and the agent id. Callers set
 * dataArchive, and part and ofPart for split archives, before build; setSend does nothing.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.base.branding.Branding;
import components.base.utils.FileUtils;
import components.common.notifications.NotificationTypes;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.notifications.AgentNotificationBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.List;

/**
 * Moves the data archive into the attachment path and attaches it
 * to a synchronisation mail.
 */
public class SyncData extends AgentNotificationBase {

	/**
	 * Path of the archive to send; the file must exist here when build runs, because it is moved
	 * away rather than copied.
	 */
	public String dataArchive = "";
	/**
	 * Part numbering for split archives, e.g. part 2 with ofPart 3 appends " (2/3)" to the
	 * subject; with ofPart 1 no suffix is added.
	 */
	public int part = 1;
	public int ofPart = 1;
	
	public SyncData(String agentId) {
		super(agentId);
		prefix = "SyncData_";
		notificationType = NotificationTypes.syncData.getValue();
		renderType = RenderType.unknownRenderType;
	}
	
	@Override
	public void build(RecipientGroup recipientGroup,
			List<NetworkDevice> devices) throws SQLException, IOException, Exception {
		
		String archiveName = FileUtils.getFileName(dataArchive);
		
		body = "This is an automaticly Generated eMail from " + Branding.agentName + ".<br>";
		body +="Please leave this unchanged.<br>";
		
		File archiveLegacy = new File(dataArchive);
		File archive = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + archiveName);
		// REPLACE_EXISTING overwrites an earlier archive of the same name in the attachment
		// directory instead of failing.
		Files.move(archiveLegacy.toPath(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
		
		attachment1 = archive.getAbsolutePath();
		attachment1Name = archiveName;
		// The passed recipientGroup is not used; the group id is fixed at -99.
		recipientGroupId = String.valueOf(-99);
		subject = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getSyncMailSubject() + " " + agentId;
		
		if(ofPart > 1){
			subject += String.format(" (%d/%d)",part,ofPart);
		}
		
	}
	
	//Nothing to do here
	public void setSend(List<NetworkDevice> devices,String recipient) throws SQLException, IOException, Exception {
	}

}
