/*
 * Builds a contingent clearing notification with two export files and one HTML body, and
 * afterwards records that the clearing was sent. build first writes the global section: one row
 * for the agent-wide contract when it has a global contingent, and one row per device group with
 * such a contract. Each row goes both to an export file and to a string-backed HTML table. It then
 * writes the device section, with one row per listed device whose contract has a non-global
 * contingent. A section's table text and export file reach the body only if that section produced
 * at least one row. setSend then persists the clearing state.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroup;
import components.core.device.Contract;
import components.core.device.CounterClearing;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.locale.ThreadLocalizer;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class ContingentClearingNotification extends AgentNotificationBase {

    /**
     * Global and device sections each have an export template, a body table template and a file
     * name prefix; the two prefixes keep the two attachment names apart.
     */
    private final String csvTemplateGlobal = "ContingentGlobal";

    private final String tableTemplateGlobal = "ContingentGlobal";

    private final String csvTemplateDevice = "ContingentDevice";

    private final String tableTemplateDevice = "ContingentDevice";

    private final String prefixGlobal = "ContingentClearingGlobal_";

    private final String prefixDevice = "ContingentClearingDevice_";

    private final String bodyTemplate = "ContingentClearing";

    /**
     * Must be set before build or setSend. build reads its system counter, group counters and
     * clearing id; setSend updates and persists it.
     */
    public CounterClearing clearing = null;

    public ContingentClearingNotification(String agentName) {
        super(agentName);
        prefix = "ContingentClearing_";
        notificationType = NotificationTypes.contingentClearing.getValue();
        renderType = RenderType.get(AgentManager.getInstance().getConfigHandler(agentName).getNotificationConfig().getContingentRenderer());
    }

    public void build(RecipientGroup rGroup, List<NetworkDevice> devices) throws SQLException, IOException, Exception {
        // Each character outside letters, digits, dot and hyphen becomes an underscore, so "Sales
        // & Support" gives "Sales___Support".
        String dGroupDates = rGroup.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");

        HTMLDoc doc = loadDocTemplate(bodyTemplate, dGroupDates);

        FieldRenderer rendererFieldGlobal = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplateGlobal, dGroupDates, renderType);
        // Report names use only the prefix and the current time, while the file names below also
        // include the sanitized group name.
        rendererFieldGlobal.setReportName(getExportName1());

        FieldRenderer rendererFieldDevice = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplateDevice, dGroupDates, renderType);
        rendererFieldDevice.setReportName(getExportName2());

        HTMLTable globalTable = loadBodyTableTemplate(tableTemplateGlobal, dGroupDates);
        // The table renders through a string writer and is opened with an empty path; its text is
        // read back with getString and set into the body.
        globalTable.setStringWriter(true);

        HTMLTable deviceTable = loadBodyTableTemplate(tableTemplateDevice, dGroupDates);
        deviceTable.setStringWriter(true);

        // Both exports go to the attachment directory and the body to the notification directory;
        // each name includes the sanitized group name and the current time.
        String fullPathGlobal = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + getExportFileName1(dGroupDates);
        String fullPathDevice = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + getExportFileName2(dGroupDates);
        String fullExportPath = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" + getExportName(dGroupDates) + ".html";

        doc.open(fullExportPath);

        ((IORenderer) rendererFieldGlobal).openOut(fullPathGlobal);
        globalTable.setStringWriter(true);
        globalTable.open("");
        globalTable.renderTableStart("");
        globalTable.renderTableHeader();
        rendererFieldGlobal.clearFieldValues();
        globalTable.clearFieldValues();

        int globalCount = 0;
        int deviceCount = 0;

        // The agent-wide contract adds a row only when it has a contingent and is global. Its
        // counter is the clearing's system counter, and its group is a new DeviceGroup named with
        // the localized all-devices label.
        if (AgentManager.getInstance().getDeviceHandler(agentId).getContract().hasContingent() && AgentManager.getInstance().getDeviceHandler(agentId).getContract().isGlobal) {
            Contract contract = AgentManager.getInstance().getDeviceHandler(agentId).getContract();
            PrintCounter counter = clearing.systemContingentCounter;
            DeviceGroup deviceGroup = new DeviceGroup(agentId);
            deviceGroup.groupName = ThreadLocalizer.getRestLocalizer().allDevices;
            rendererFieldGlobal.fillFieldValues(contract, "");
            rendererFieldGlobal.fillFieldValues(deviceGroup, "");
            rendererFieldGlobal.fillFieldValues(counter, "contingentSum");
            rendererFieldGlobal.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
            globalTable.fillFieldValues(contract, "");
            globalTable.fillFieldValues(deviceGroup, "");
            globalTable.fillFieldValues(counter, "contingentSum");
            globalTable.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
            ((IORenderer) rendererFieldGlobal).renderLine();
            globalTable.renderTableLine();
            globalCount++;
        }
        // Group rows carry the same fields as the agent-wide row, with the counter looked up by
        // groupId in the clearing's group counters. Fields are cleared first so nothing from the
        // previous row carries over.
        for (DeviceGroup deviceGroup : AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups()) {
            if (deviceGroup.contract.hasContingent() && deviceGroup.contract.isGlobal) {
                rendererFieldGlobal.clearFieldValues();
                globalTable.clearFieldValues();
                Contract contract = deviceGroup.contract;
                PrintCounter counter = clearing.groupContingentCounters.get(deviceGroup.groupId);
                rendererFieldGlobal.fillFieldValues(contract, "");
                rendererFieldGlobal.fillFieldValues(deviceGroup, "");
                rendererFieldGlobal.fillFieldValues(counter, "contingentSum");
                rendererFieldGlobal.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
                globalTable.fillFieldValues(contract, "");
                globalTable.fillFieldValues(deviceGroup, "");
                globalTable.fillFieldValues(counter, "contingentSum");
                globalTable.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
                ((IORenderer) rendererFieldGlobal).renderLine();
                globalTable.renderTableLine();
                globalCount++;
            }
        }
        ((IORenderer) rendererFieldGlobal).closeOut();
        globalTable.renderTableEnd();
        globalTable.close();

        ((IORenderer) rendererFieldDevice).openOut(fullPathDevice);
        deviceTable.setStringWriter(true);
        deviceTable.open("");
        deviceTable.renderTableStart("");
        deviceTable.renderTableHeader();
        rendererFieldDevice.clearFieldValues();
        deviceTable.clearFieldValues();

        // Device rows cover only listed devices whose contract has a contingent and is not global;
        // a device without a contract is skipped. Its counter is the contingent sum of the
        // counters stored for the device under this clearing's id.
        for (NetworkDevice device : devices) {
            Contract contract = device.getContract();
            if (contract != null && contract.hasContingent() && !contract.isGlobal) {
                rendererFieldDevice.clearFieldValues();
                deviceTable.clearFieldValues();
                PrintCounter counter = AgentManager.getInstance().getStoreHandler(agentId).getClearedCounters(device, clearing.clearingId).getContingentSum();
                rendererFieldDevice.fillFieldValues(contract, "");
                rendererFieldDevice.fillFieldValues(device, "");
                rendererFieldDevice.fillFieldValues(counter, "contingentSum");
                rendererFieldDevice.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
                deviceTable.fillFieldValues(contract, "");
                deviceTable.fillFieldValues(device, "");
                deviceTable.fillFieldValues(counter, "contingentSum");
                deviceTable.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
                ((IORenderer) rendererFieldDevice).renderLine();
                deviceTable.renderTableLine();
                deviceCount++;
            }
        }
        ((IORenderer) rendererFieldDevice).closeOut();
        deviceTable.renderTableEnd();
        deviceTable.close();

        doc.open(fullExportPath);
        doc.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "");
        doc.fillFieldValues(rGroup, "");
        // The subject is parsed with only the customer and the recipient group filled, before any
        // section text is set.
        subject = doc.parseTemplate(subjectTpl);
        doc.setHtmlLinefeedsTpl();
        // A section with no rows sets neither its attachment nor its body field. For example, with
        // only global contracts, attachment1 and contingentGlobal are set and attachment2 keeps
        // its prior value.
        if (globalCount != 0) {
            attachment1 = fullPathGlobal;
            attachment1Name = getExportFileName1();
            doc.setFieldValueBySourceName("contingentGlobal", globalTable.getString());
        }
        if (deviceCount != 0) {
            attachment2 = fullPathDevice;
            attachment2Name = getExportFileName2();
            doc.setFieldValueBySourceName("contingentDevice", deviceTable.getString());
        }
        doc.render();
        doc.close();
        // Set only when build completes without an exception.
        recipientGroupId = rGroup.groupId;
        bodyFile = fullExportPath;
    }

    /**
     * With sendMail "1" the clearing's own setSend is used; any other value only sets clearingSend
     * and refreshes the timestamp. In both cases the clearing is then persisted. sendMail must not
     * be null, since equals is called on it.
     */
    public void setSend(List<NetworkDevice> devices, String sendMail) throws SQLException, IOException, Exception {
        if (sendMail.equals("1")) {
            clearing.setSend();
        } else {
            clearing.clearingSend = true;
            clearing.updateTimestamp();
        }
        AgentManager.getInstance().getStoreHandler(agentId).persistClearing(clearing);
    }

    /**
     * The name is the prefix, the current short date-time and an extension: ".xlsx" when the
     * render type is excel, otherwise ".csv". It is computed afresh from the clock on each call.
     */
    public String getExportFileName1() {
        String ext = ".csv";
        if (renderType == RenderType.excel) {
            ext = ".xlsx";
        }
        return prefixGlobal + StringUtils.FormatDateTimeShort(new java.util.Date()) + ext;
    }

    /**
     * Same as the file name but without an extension; used as the report name of the global
     * export.
     */
    public String getExportName1() {
        return prefixGlobal + StringUtils.FormatDateTimeShort(new java.util.Date());
    }

    /**
     * Variant that inserts the group between the prefix and the time, joined by an underscore.
     */
    public String getExportName1(String sendGroup) {
        return prefixGlobal + sendGroup + "_" + StringUtils.FormatDateTimeShort(new java.util.Date());
    }

    /**
     * Used to build the path of the global export file.
     */
    public String getExportFileName1(String sendGroup) {
        String ext = ".csv";
        if (renderType == RenderType.excel) {
            ext = ".xlsx";
        }
        return prefixGlobal + sendGroup + "_" + StringUtils.FormatDateTimeShort(new java.util.Date()) + ext;
    }

    /**
     * Device-section counterpart of the global names, built the same way with the device prefix.
     */
    public String getExportFileName2() {
        String ext = ".csv";
        if (renderType == RenderType.excel) {
            ext = ".xlsx";
        }
        return prefixDevice + StringUtils.FormatDateTimeShort(new java.util.Date()) + ext;
    }

    /**
     * Used as the report name of the device export.
     */
    public String getExportName2() {
        return prefixDevice + StringUtils.FormatDateTimeShort(new java.util.Date());
    }

    public String getExportName2(String sendGroup) {
        return prefixDevice + sendGroup + "_" + StringUtils.FormatDateTimeShort(new java.util.Date());
    }

    /**
     * Used to build the path of the device export file.
     */
    public String getExportFileName2(String sendGroup) {
        String ext = ".csv";
        if (renderType == RenderType.excel) {
            ext = ".xlsx";
        }
        return prefixDevice + sendGroup + "_" + StringUtils.FormatDateTimeShort(new java.util.Date()) + ext;
    }
}
