/*
 * Builds a counter-clearing notification for one recipient group. For every device that has a
 * print device it fills two renderers with values from the device, its print device, its group,
 * the customer, its location and manager contacts, and its period start, end and sum counters. One
 * renderer is a CSV-style field renderer written to an attachment file or stream; the other is an
 * HTML table kept in memory and embedded in an HTML body document. build reads the cleared
 * counters stored for the clearing and sets the body file, attachment and subject on the inherited
 * notification state; buildCsvExport reads each device's own counters instead. build and setSend
 * both dereference the clearing field, so it must be assigned before either is called.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.templates.FieldRenderer;
import components.common.templates.FieldTypes;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroup;
import components.core.device.CounterClearing;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.TCounter;
import components.core.device.enums.CounterTypes;
import components.core.device.list.PrintCounterList;
import components.core.device.list.TCounterList;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@StoreMapper.Entity
@XmlRootElement
public class CounterClearingNotification extends AgentNotificationBase {
    /**
     * Not final because build and buildCsvExport switch these to the color-level names when that
     * counter mode is enabled; once switched they stay switched for this instance.
     */
    private String csvTemplate = "Clearing";
    private String tableTemplate = "Clearing";
    private final String bodyTemplate = "Clearing";

    private final String csvTemplateLevel = "ClearingColorLevel";
    private final String tableTemplateLevel = "ClearingColorLevel";

    //clearing
    public CounterClearing clearing = null;


    /**
     * The prefix becomes the start of the attachment display name, and the render type comes from
     * the agent's clearing renderer setting in its notification config.
     */
    public CounterClearingNotification(String agentId) {
        super(agentId);
        prefix = "Clearings_";
        this.notificationType = NotificationTypes.counterClearing.getValue();
        this.renderType = RenderType.get(AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getClearingRenderer());
    }

    @Override
    public void build(RecipientGroup group, List<NetworkDevice> devices) throws SQLException, IOException, Exception {
        // Read once, so every row of one build uses the same extended-counter setting.
        boolean extCntrEn = AgentManager.getInstance().getDeviceHandler(agentId).isExtendedCounterEnabled();
        if (AgentManager.getInstance().getDeviceHandler(agentId).isColorLevelCounterEnabled()){
            csvTemplate = csvTemplateLevel;
            tableTemplate = tableTemplateLevel;
        }

        // Any character other than an ASCII letter, digit, dot or hyphen becomes an underscore, so
        // "Sales & Ops" becomes "Sales___Ops"; the result is used in template lookups and in file
        // names.
        String groupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");

        HTMLDoc doc = loadDocTemplate(bodyTemplate, groupName);

        FieldRenderer frenderer = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplate, groupName, renderType);
        frenderer.setReportName(getExportName());

        HTMLTable table = loadBodyTableTemplate(tableTemplate,  groupName);

        // The CSV goes under the attachment path and the HTML body under the notification path,
        // both named from the sanitized group name.
        String tmpFileName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + getExportFileName(groupName);
        String bodyFileName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" + getExportName(groupName) + ".html";

        // Extended columns are inserted before the table header is rendered and before the CSV
        // output is opened, so headers and rows include them.
        if (extCntrEn) {
            appendExtendedCounters(frenderer, AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames());
            appendExtendedCounters(table, AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames());
        }

        // The table is rendered into a string instead of a file, which is why open gets an empty
        // name and why table.getString is read after table.close.
        table.setStringWriter(true);
        table.open("");
        table.renderTableStart("");
        table.renderTableHeader();

        ((IORenderer)frenderer).openOut(tmpFileName);

        // Counts only devices that have a print device, since the others are skipped before the
        // increment.
        lines = 0;
        for (NetworkDevice device : devices) {
            if (device.printDevice == null)
                continue;

            // The finally block releases the lock and renders the row even when filling throws, so
            // a failed device still leaves a row holding whatever values were set before the
            // failure.
            try {
                lines++;

                // Without clearing, values from the previous device would remain in fields this
                // device does not overwrite.
                frenderer.clearFieldValues();
                table.clearFieldValues();

                // The write lock is held while the device, its contacts and its counters are read.
                device.getWriteLock();

                Contact location = device.getContact();
                Contact manager = device.getManager();

                // A null prefix fills unprefixed template fields; the later calls fill fields
                // whose source is customer, location or manager.
                frenderer.fillFieldValues(device, null);
                frenderer.fillFieldValues(device.printDevice, null);
                frenderer.fillFieldValues(device.getGroup(), null);
                frenderer.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
                frenderer.fillFieldValues(location, "location");
                frenderer.fillFieldValues(manager, "manager");
                // The manager's three fq name variants are set explicitly under the manager
                // source, in addition to the fields filled from the manager object.
                frenderer.setFieldValueBySourceName("manager","fqName", manager.fqName());
                frenderer.setFieldValueBySourceName("manager","fqName2", manager.fqName2());
                frenderer.setFieldValueBySourceName("manager","fqName3", manager.fqName3());

                table.fillFieldValues(device, null);
                table.fillFieldValues(device.printDevice, null);
                table.fillFieldValues(device.getGroup(), null);
                table.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
                table.fillFieldValues(location, "location");
                table.fillFieldValues(manager, "manager");
                table.setFieldValueBySourceName("manager","fqName", manager.fqName());
                table.setFieldValueBySourceName("manager","fqName2", manager.fqName2());
                table.setFieldValueBySourceName("manager","fqName3", manager.fqName3());

                // Counters come from the store for this clearing's id, not from the device's live
                // counter list.
                PrintCounterList counterList = AgentManager.getInstance().getStoreHandler(agentId).getClearedCounters(device, clearing.clearingId);

                PrintCounter counter = null;
                // When no counter of a type exists, the fields of that source keep their cleared
                // empty values.
                counter = counterList.getMaxCounter(CounterTypes.PeriodStart);

                if (counter != null) {
                    frenderer.fillFieldValues(counter, "counterStart");
                    table.fillFieldValues(counter, "counterStart");
                    // Extended values are written only when the counter carries extended data;
                    // otherwise those cells stay empty, unlike buildCsvExport, which writes
                    // -99999.
                    if (extCntrEn && counter.tCounter != null) {
                        for (TCounter tCounter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames()) {
                            frenderer.setFieldValueBySourceName("counterStart", tCounter.counterName, tCounter.getRowValue(counter.tCounter));
                            table.setFieldValueBySourceName("counterStart", tCounter.counterName, tCounter.getRowValue(counter.tCounter));
                        }
                    }
                }

                counter = counterList.getMaxCounter(CounterTypes.PeriodEnd);
                if (counter!= null) {
                    frenderer.fillFieldValues(counter, "counterEnd");
                    table.fillFieldValues(counter, "counterEnd");
                    if (extCntrEn && counter.tCounter != null) {
                        for (TCounter tCounter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames()) {
                            frenderer.setFieldValueBySourceName("counterEnd", tCounter.counterName, tCounter.getRowValue(counter.tCounter));
                            table.setFieldValueBySourceName("counterEnd", tCounter.counterName, tCounter.getRowValue(counter.tCounter));
                        }
                    }
                }

                counter = counterList.getMaxCounter(CounterTypes.PeriodSum);
                if (counter!= null) {
                    frenderer.fillFieldValues(counter, "counterSum");
                    table.fillFieldValues(counter, "counterSum");
                    if (extCntrEn && counter.tCounter != null) {
                        for (TCounter tCounter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames()) {
                            frenderer.setFieldValueBySourceName("counterSum", tCounter.counterName, tCounter.getRowValue(counter.tCounter));
                            table.setFieldValueBySourceName("counterSum", tCounter.counterName, tCounter.getRowValue(counter.tCounter));
                        }
                    }
                }

            }
            finally {
                device.releaseWriteLock();

                ((IORenderer)frenderer).renderLine();
                table.renderTableLine();
            };
        }

        ((IORenderer)frenderer).closeOut();
        // The table must be ended and closed before its string is read for the body document.
        table.renderTableEnd();
        table.close();

        // The body is written to bodyFileName, with the customer and group filling the document
        // fields and the finished table inserted as counterTable.
        doc.open(bodyFileName);
        doc.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "");
        doc.fillFieldValues(group, "");
        doc.setFieldValueBySourceName("counterTable", table.getString());
        // The subject is parsed from the inherited subject template using the document's field
        // values filled above.
        subject = doc.parseTemplate(subjectTpl);
        doc.setHtmlLinefeedsTpl();
        doc.render();
        doc.close();

        // These inherited fields carry the result of build: the target group, the body file path,
        // the attachment path and the attachment's display name.
        recipientGroupId = group.groupId;
        bodyFile = bodyFileName;
        attachment1 = tmpFileName;
        // The display name is the prefix, the current date and time in short format, and .csv, so
        // it does not depend on the group name used for the stored file.
        attachment1Name = prefix + StringUtils.FormatDateTimeShort(new Date()) + ".csv";
    }

    /**
     * Inserts one Long column per extended counter at each marker field (tCountersStart,
     * tCountersEnd, tCountersSum), taking its values from the matching counter source; e.g. a
     * start marker at index 4 with counters A and B puts A at 4 and B at 5, keeping the list
     * order. A marker index that is not positive, including a marker at position 0, gets no
     * columns.
     */
    private void appendExtendedCounters(FieldRenderer renderer, TCounterList tCounterList) {
        int indexStart = renderer.getFieldIndex(renderer.getFieldBySourceName("tCountersStart"));
        if (indexStart > 0) {
            for (TCounter tCounter : tCounterList) {
                renderer.addField(indexStart++, tCounter.counterName, tCounter.counterName, "counterStart", FieldTypes.Long, "");
            }
        }

        // Same insertion for the period end columns, located after the start columns have been
        // added.
        int indexEnd = renderer.getFieldIndex(renderer.getFieldBySourceName("tCountersEnd"));
        if (indexEnd > 0) {
            for (TCounter tCounter : tCounterList) {
                renderer.addField(indexEnd++, tCounter.counterName, tCounter.counterName, "counterEnd", FieldTypes.Long, "");
            }
        }

        // Same insertion for the period sum columns.
        int indexSum = renderer.getFieldIndex(renderer.getFieldBySourceName("tCountersSum"));
        if (indexSum > 0) {
            for (TCounter tCounter : tCounterList) {
                renderer.addField(indexSum++, tCounter.counterName, tCounter.counterName, "counterSum", FieldTypes.Long, "");
            }
        }
    }

    /**
     * Marks the clearing as sent and persists it. A status of "1" uses the clearing's own setSend;
     * any other non-null status only sets clearingSend and refreshes the timestamp. A null status
     * throws on equals.
     */
    @Override
    public void setSend(List<NetworkDevice> devices, String status) throws SQLException, IOException, Exception {
        if (status.equals("1"))
            clearing.setSend();
        else {
            clearing.clearingSend = true;
            clearing.updateTimestamp();
        }

        AgentManager.getInstance().getStoreHandler(agentId).persistClearing(clearing);
    }

    @Override
    public void buildCsvExport(List<NetworkDevice> devices, OutputStream out) throws SQLException, IOException, Exception {
        // Same setup as build but without a group, so the template is loaded with an empty group
        // name and only the CSV renderer is filled, writing to the caller's stream.
        boolean extCntrEn = AgentManager.getInstance().getDeviceHandler(agentId).isExtendedCounterEnabled();
        if (AgentManager.getInstance().getDeviceHandler(agentId).isColorLevelCounterEnabled()){
            csvTemplate = csvTemplateLevel;
            tableTemplate = tableTemplateLevel;
        }

        FieldRenderer frenderer = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplate, "", renderType);

        if (extCntrEn) {
            appendExtendedCounters(frenderer, AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames());
        }

        frenderer.setReportName(getExportName());
        ((IORenderer)frenderer).openOut(out);

        lines = 0;
        for (NetworkDevice device : devices) {
            if (device.printDevice == null)
                continue;

            try {
                lines++;

                frenderer.clearFieldValues();

                device.getWriteLock();

                Contact location = device.getContact();
                Contact manager = device.getManager();

                frenderer.fillFieldValues(device, null);
                frenderer.fillFieldValues(device.printDevice, null);
                frenderer.fillFieldValues(device.getGroup(), null);
                frenderer.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
                frenderer.fillFieldValues(location, "location");
                frenderer.fillFieldValues(manager, "manager");
                frenderer.setFieldValueBySourceName("manager","fqName", manager.fqName());
                frenderer.setFieldValueBySourceName("manager","fqName2", manager.fqName2());
                frenderer.setFieldValueBySourceName("manager","fqName3", manager.fqName3());

                PrintCounter counter = null;
                // Counters here come from the device's own counter list, not from the store's
                // cleared counters for a clearing.
                counter = device.printDevice.counters.getMaxCounter(CounterTypes.PeriodStart);

                if (counter != null) {
                    frenderer.fillFieldValues(counter, "counterStart");
                    if (extCntrEn) {
                        for (TCounter tCounter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames()) {
                            // When the counter lacks extended data, every extended column gets
                            // -99999 rather than being left empty.
                            if (counter.tCounter != null)
                                frenderer.setFieldValueBySourceName("counterStart", tCounter.counterName, tCounter.getRowValue(counter.tCounter));
                            else
                                frenderer.setFieldValueBySourceName("counterStart", tCounter.counterName, -99999);
                        }
                    }
                }

                counter = device.printDevice.counters.getMaxCounter(CounterTypes.PeriodEnd);
                if (counter!= null) {
                    frenderer.fillFieldValues(counter, "counterEnd");

                    if (extCntrEn) {
                        for (TCounter tCounter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames()) {
                            if (counter.tCounter != null)
                                frenderer.setFieldValueBySourceName("counterEnd", tCounter.counterName, tCounter.getRowValue(counter.tCounter));
                            else
                                frenderer.setFieldValueBySourceName("counterEnd", tCounter.counterName, -99999);
                        }
                    }
                }

                counter = device.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                if (counter!= null) {
                    frenderer.fillFieldValues(counter, "counterSum");

                    if (extCntrEn) {
                        for (TCounter tCounter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames()) {
                            if (counter.tCounter != null)
                                frenderer.setFieldValueBySourceName("counterSum", tCounter.counterName, tCounter.getRowValue(counter.tCounter));
                            else
                                frenderer.setFieldValueBySourceName("counterSum", tCounter.counterName, -99999);
                        }
                    }
                }
            }
            catch(Exception e) {
                // The exception propagates after the finally block releases the lock and renders
                // the partly filled row.
                throw e;
            }
            finally {
                // The row is rendered for every device that has a print device, whether or not
                // filling succeeded.
                device.releaseWriteLock();
                ((IORenderer) frenderer).renderLine();
            }
        }

        ((IORenderer)frenderer).closeOut();
    }
}
