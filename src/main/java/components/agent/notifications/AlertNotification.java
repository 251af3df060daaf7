/*
 * Builds an alert notification for one recipient group from the first device in the list, and
 * later marks the alerts of the listed devices as reported. build fills four row templates
 * (display lines, supplies, recipients, alerts) and sets their parsed output as fields of an HTML
 * body template, whose path becomes bodyFile. When ticketId is empty, build also writes one export
 * row per alert into an attachment file. All reading of the device happens while its write lock is
 * held. setSend is the follow-up step: it flags every alert as reported and persists the alerts
 * and the device.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroup;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceContractTypes;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class AlertNotification extends AgentNotificationBase {

    /**
     * Template names passed to loadTableLineTemplate; each row template is parsed once per item,
     * and its parsed output is set as a single field of the body.
     */
    private final String suppliesLine = "TonerLine";

    private final String managerLine = "ManagerLine";

    private final String displayLine = "DisplayLine";

    private final String alertLine = "AlertLine";

    /**
     * Name of the export row template; it is loaded only when ticketId is empty.
     */
    private final String csvTemplate = "Alert";

    private final String bodyTemplate = "Alert";

    /**
     * Selects the output mode of build. When null or empty, the body goes under the notification
     * path and the export attachment is created. Any other value puts the body under the ticket
     * path, builds no export, and leaves attachment1 as an empty string.
     */
    public String ticketId;

    public AlertNotification(String agentName) {
        super(agentName);
        prefix = "Alert_";
        notificationType = NotificationTypes.alert.getValue();
        // The render type comes from the agent's alerts renderer setting and is passed to
        // loadRendererTemplate for the export.
        renderType = RenderType.get(AgentManager.getInstance().getConfigHandler(agentName).getNotificationConfig().getAlertsRenderer());
    }

    public void build(RecipientGroup rGroup, List<NetworkDevice> devices) throws SQLException, IOException, Exception {
        // Makes the group name usable in file and template names: each character outside letters,
        // digits, dot and hyphen becomes an underscore, so "Floor 2/East" turns into
        // "Floor_2_East".
        String dGroupDates = rGroup.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");

        HTMLDoc doc = loadDocTemplate(bodyTemplate, dGroupDates);
        HTMLDoc tonerTable = loadTableLineTemplate(suppliesLine, dGroupDates);
        HTMLDoc managerTable = loadTableLineTemplate(managerLine, dGroupDates);
        HTMLDoc displayTable = loadTableLineTemplate(displayLine, dGroupDates);
        HTMLDoc alertTable = loadTableLineTemplate(alertLine, dGroupDates);

        FieldRenderer renderer = null;
        String fullPath = "";
        String fullExportPath = "";
        // Only the first device is rendered. An empty list throws IndexOutOfBoundsException before
        // the lock is taken.
        NetworkDevice device = devices.get(0);
        // The lock is held through all rendering, so display lines, supplies, alerts and counters
        // are read under it. The finally block releases it even when rendering throws.
        device.getWriteLock();
        try {
            if (StringUtils.isNullOrEmpty(ticketId)) {
                fullExportPath = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" + getExportName(device, dGroupDates) + ".html";
                fullPath = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + getExportFileName(device, dGroupDates);
                renderer = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplate, dGroupDates, renderType);
                renderer.setReportName(getExportName());
                ((IORenderer) renderer).openOut(fullPath);
            } else {
                fullExportPath = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTicketPath() + "/" + getExportName(ticketId, dGroupDates) + ".html";
            }
            int displayId = 1;
            for (String str : device.printDevice.console.displayLines) {
                displayTable.clearFieldValues();
                displayTable.setFieldValueBySourceName("id", displayId);
                displayTable.setFieldValueBySourceName("displayLine", str);
                displayTable.parseTemplate();
                displayId++;
            }
            // Supply rows continue the numbering of the display rows: with three display lines
            // those get ids 1 to 3 and the first supply gets 4. Recipient rows and alert rows each
            // start again at 1.
            int tonerId = displayId;
            for (Toner color : device.printDevice.toners) {
                tonerTable.clearFieldValues();
                tonerTable.fillFieldValues(color, null);
                tonerTable.fillFieldValues(color.tonerLevels.getMaxLevel(), null);
                // The supply and its highest level are filled first; the SupplyPart fields are
                // cleared just before the part fills them.
                tonerTable.clearFieldValues("SupplyPart");
                tonerTable.fillFieldValues(color.getPart(), null);
                tonerTable.setFieldValueBySourceName("id", tonerId);
                tonerTable.setFieldValueBySourceName("tonerColorDesc", color.tonerColorDesc());
                tonerTable.setFieldValueBySourceName("tonerColorName", color.tonerColorName());
                tonerTable.parseTemplate();
                tonerId++;
            }
            int contactId = 1;
            // These rows list the recipient group's contacts, not the device's manager; the
            // manager appears only in the export rows.
            for (Contact contact : rGroup.getRecipientsTicket()) {
                managerTable.clearFieldValues();
                managerTable.fillFieldValues(contact, null);
                managerTable.setFieldValueBySourceName("id", contactId);
                managerTable.setFieldValueBySourceName("fqName", contact.fqName());
                managerTable.setFieldValueBySourceName("fqName2", contact.fqName2());
                managerTable.setFieldValueBySourceName("fqName3", contact.fqName3());
                managerTable.parseTemplate();
                contactId++;
            }
            int alertId = 1;
            for (DeviceAlert alert : device.printDevice.alerts) {
                alertTable.clearFieldValues();
                alertTable.setFieldValueBySourceName("id", alertId);
                alertTable.setFieldValueBySourceName("alertCode", alert.alertCode);
                alertTable.setFieldValueBySourceName("alertCodeDesc", alert.alertCodeDesc());
                alertTable.setFieldValueBySourceName("alertsubUnitDesc", alert.getSubUnitDesc());
                alertTable.setFieldValueBySourceName("alertLevelDesc", alert.alertLevelDesc());
                alertTable.setFieldValueBySourceName("alertDescription", alert.alertDescription);
                alertTable.parseTemplate();

                Contact location = device.getContact();
                Contact manager = device.getManager();

                // Export rows exist only in the no-ticket mode. Each alert gets one row carrying
                // device, alert, group, customer, location and manager fields.
                if (renderer != null) {
                    renderer.clearFieldValues();
                    renderer.fillFieldValues(device, null);
                    renderer.fillFieldValues(device.printDevice, null);
                    renderer.fillFieldValues(alert, null);
                    renderer.fillFieldValues(device.getGroup(), null);
                    renderer.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
                    renderer.fillFieldValues(location, "location");
                    renderer.fillFieldValues(manager, "manager");
                    renderer.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(device.contractType).getDisplayValue());
                    renderer.setFieldValueBySourceName("manager", "fqName", manager.fqName());
                    renderer.setFieldValueBySourceName("manager", "fqName2", manager.fqName2());
                    renderer.setFieldValueBySourceName("manager", "fqName3", manager.fqName3());
                    ((IORenderer) renderer).renderLine();
                }
                alertId++;
            }

            // The body is filled only after every row template has been parsed, because their
            // parsed text is set below as the display, toners, managers and alerts fields.
            doc.setHtmlLinefeedsTpl();
            doc.open(fullExportPath);
            doc.fillFieldValues(device.printDevice.alerts.getFirstNotify(), "");
            doc.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "");
            doc.fillFieldValues(rGroup, "");
            doc.fillFieldValues(device, null);
            doc.fillFieldValues(device.printDevice, null);

            Contact location = device.getContact();
            String phone = "";
            // The phone is appended to the first address part in parentheses only when it is
            // present. For example, "Main St 1" with phone "123" gives "Main St 1 (123)".
            if (!StringUtils.isNullOrEmpty(location.phone)) {
                phone = " (" + location.phone + ")";
            }
            doc.setFieldValueBySourceName("addressPart1", location.getAddressPart1() + phone);
            doc.setFieldValueBySourceName("addressPart2", location.getAddressPart2());
            doc.fillFieldValues(device.printDevice.counters.getMaxCounter(CounterTypes.ReadOut), "counter");
            doc.setFieldValueBySourceName("display", displayTable.getParsed());
            doc.setFieldValueBySourceName("toners", tonerTable.getParsed());
            doc.setFieldValueBySourceName("managers", managerTable.getParsed());
            doc.setFieldValueBySourceName("alerts", alertTable.getParsed());
            doc.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(device.contractType).getDisplayValue());
            // The subject is parsed after all body fields are set, so the subject template can use
            // any of them.
            subject = doc.parseTemplate(subjectTpl);
            // The export file is closed before the body is rendered; in ticket mode there is
            // nothing to close.
            if (renderer != null) {
                ((IORenderer) renderer).closeOut();
            }
            doc.render();
            doc.close();
        } finally {
            device.releaseWriteLock();
        }
        // Reached only when the try block completes; an exception leaves these fields unchanged.
        recipientGroupId = rGroup.groupId;
        bodyFile = fullExportPath;
        attachment1 = fullPath;
        attachment1Name = getExportFileName();
    }

    /**
     * For each device in turn, marks every alert as reported, persists the alerts, then persists
     * the device with a fresh timestamp, all under that device's write lock. sendMail is not used
     * here.
     */
    public void setSend(List<NetworkDevice> devices, String sendMail) throws SQLException, IOException, Exception {
        for (NetworkDevice device : devices) {
            device.getWriteLock();
            try {
                for (DeviceAlert alert : device.printDevice.alerts) {
                    alert.setReported();
                }
                AgentManager.getInstance().getStoreHandler(agentId).persistAlerts(device, false);
                device.updateTimestamp();
                AgentManager.getInstance().getStoreHandler(agentId).persistDevice(device);
            } finally {
                device.releaseWriteLock();
            }
        }
    }
}
