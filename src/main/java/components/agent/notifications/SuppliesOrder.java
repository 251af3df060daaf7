/*
 * Builds the supplies-order notification for one recipient group, listing each toner order not yet
 * sent for the current run. For each device it fills three outputs from the same device, contact,
 * toner, level and counter data: an attachment written through the field renderer, an HTML table
 * kept as a string, and, when the notification config enables it, an XLSX label sheet. The
 * finished table is then placed in the body document, and the file paths are stored on inherited
 * fields. buildCsvExport writes a similar export to a caller's stream from stored orders. setSend
 * marks orders as sent and persists them. build reads run.orderRunId, so run must be set before
 * build is called.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.base.exceptions.LoggedException;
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
import components.common.tplRenderer.XLSTemplate;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.OrderRun;
import components.core.device.PrintCounter;
import components.core.device.TCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.list.TCounterList;
import components.core.error.AgentErrorHandler;
import components.core.locale.ThreadLocalizer;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class SuppliesOrder extends AgentNotificationBase {
	private final String bodyTemplate = "SuppliesOrder";
	private final String tableTemplate = "SuppliesOrder";
	private final String csvTemplate = "SuppliesOrder";
	/**
	 * Its orderRunId goes into every output file name, and checkOrderSend uses it to pick which
	 * orders are listed; build fails if this is unset.
	 */
	public OrderRun run;
	private final String labelTemplate = "SuppliesLabel";
	/**
	 * Used both for the label file path and for the label attachment name, so the two stay
	 * identical.
	 */
	private String labelPrefix = "SupplyLabels_";
	
	public SuppliesOrder(String agentId) {
		super(agentId);
		prefix = "Orders_";
		notificationType = NotificationTypes.suppliesOrder.getValue();
		// The renderer type comes from the supplies renderer setting in the notification config,
		// and both build and buildCsvExport load their field renderer with it.
		renderType = RenderType.get(AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getSuppliesRenderer());
	}
	
	public void build(RecipientGroup group, List<NetworkDevice> ndList) throws SQLException, IOException, Exception {
		boolean extendedCounterEnabled = AgentManager.getInstance().getDeviceHandler(agentId).isExtendedCounterEnabled();
		// The group name becomes a file-safe token: any character other than a letter, digit, dot
		// or hyphen turns into an underscore, so "Site A/B" becomes "Site_A_B".
		String fileName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		HTMLDoc doc = loadDocTemplate(bodyTemplate, fileName);
		FieldRenderer fieldRenderer = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplate, fileName, renderType);
		fieldRenderer.setReportName(this.getExportName());
		HTMLTable table = loadBodyTableTemplate(tableTemplate, fileName);
		// All three paths include the order run id, so each run writes its own attachment, label
		// sheet and body file.
		String attachmentPath = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + getExportFileNameRunId(fileName, this.run.orderRunId);
		String labelPath = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + getExportNameRunId(labelPrefix, fileName, this.run.orderRunId) + ".xlsx";
		String notificationPath = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" + getExportNameRunId(fileName, this.run.orderRunId) + ".html";
		// Extended counter columns must be added before the header is rendered below, or the
		// header and the data lines would disagree.
		if (extendedCounterEnabled) {
			appendExtendedCounters(fieldRenderer, AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames());
			appendExtendedCounters(table, AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames());
		}
		// The table renders into memory; getString later hands the result to the body document's
		// orderTable field.
		table.setStringWriter(true);

		table.open("");
		table.renderTableStart("");
		table.renderTableHeader();
		// Stays null when labels are disabled, and every later label step checks for null.
		XLSTemplate labelTimplPlate = null;
		if (AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isIncSuppliesLabels()) {
			labelTimplPlate = loadLabelTemplate(labelTemplate, fileName);
			labelTimplPlate.open(labelPath);
		}
		((IORenderer)fieldRenderer).openOut(attachmentPath);
		// Counts devices, not order lines.
		this.lines = 0;
		int labelIndex = 0;
		for (NetworkDevice nd : ndList) {
			// The device's write lock is held while its data is read and rendered; the finally
			// block releases it even when rendering fails.
			nd.getWriteLock();
			try {
				lines++;
				// Device-level values are cleared for each device so fields left empty for this
				// device do not show the previous device's data.
				fieldRenderer.clearFieldValues();
				table.clearFieldValues();
				Contact c = nd.getContact();
				Contact m = nd.getManager();
				// write line to csv attachment
				fieldRenderer.fillFieldValues(nd, null);
				fieldRenderer.fillFieldValues(nd.printDevice, null);
				fieldRenderer.setFieldValueBySourceName("", "manufacturerModel", nd.manufacturer + " " + nd.model);
				fieldRenderer.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(nd.contractType).getDisplayValue());
				fieldRenderer.fillFieldValues(nd.getGroup(), null);
				fieldRenderer.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
				fieldRenderer.fillFieldValues(c, "location");
				fieldRenderer.fillFieldValues(m, "manager");
				fieldRenderer.setFieldValueBySourceName("manager", "fqName", m.fqName());
				fieldRenderer.setFieldValueBySourceName("manager", "fqName2", m.fqName2());
				fieldRenderer.setFieldValueBySourceName("manager", "fqName3", m.fqName3());

				// render doc data
				table.fillFieldValues(nd, null);
				table.fillFieldValues(nd.printDevice, null);
				table.setFieldValueBySourceName("", "manufacturerModel", nd.manufacturer + " " + nd.model);
				table.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(nd.contractType).getDisplayValue());
				table.fillFieldValues(nd.getGroup(), null);
				table.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
				table.fillFieldValues(c, "location");
				// The table and the labels also get the location address parts; the field-renderer
				// attachment does not.
				table.setFieldValueBySourceName("location", "addressPart1", c.getAddressPart1());
				table.setFieldValueBySourceName("location", "addressPart2", c.getAddressPart2());
				table.fillFieldValues(m, "manager");
				table.setFieldValueBySourceName("manager", "fqName", m.fqName());
				table.setFieldValueBySourceName("manager", "fqName2", m.fqName2());
				table.setFieldValueBySourceName("manager", "fqName3", m.fqName3());

				if (labelTimplPlate != null) {
					labelTimplPlate.fillFieldValues(nd, null);
					labelTimplPlate.fillFieldValues(nd.printDevice, null);
					labelTimplPlate.fillFieldValues(nd.getGroup(), null);
					labelTimplPlate.fillFieldValues(
							AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
					labelTimplPlate.fillFieldValues(c, "location");
					labelTimplPlate.setFieldValueBySourceName("location", "addressPart1", c.getAddressPart1());
					labelTimplPlate.setFieldValueBySourceName("location", "addressPart2", c.getAddressPart2());
					labelTimplPlate.fillFieldValues(m, "manager");
					labelTimplPlate.setFieldValueBySourceName("manager", "fqName", m.fqName());
					labelTimplPlate.setFieldValueBySourceName("manager", "fqName2", m.fqName2());
					labelTimplPlate.setFieldValueBySourceName("manager", "fqName3", m.fqName3());
				}
				
				for (Toner t : nd.printDevice.toners) {
					List<TonerOrder> tns = t.tonerOrders;
					for (TonerOrder tn : tns) {
						// Null entries are skipped, as are orders whose checkOrderSend returns
						// true for this run.
						if ((tn != null) && !tn.checkOrderSend(run.orderRunId)) {
							// Level and counter are looked up by the ids stored on the order, and
							// either may come back null.
							TonerLevel tl = AgentManager.getInstance().getStoreHandler(agentId).getTonerLevel(t, tn.tonerLevelId);
							PrintCounter pc = AgentManager.getInstance().getStoreHandler(agentId).getPrintCounter(nd, tn.counterId);
							// The text stays empty unless a level was found and the toner has a
							// description. Manual orders use the manual format with description
							// and percent level. Otherwise the format takes the pack threshold for
							// pack orders and the normal threshold for the rest.
							String orderString = "";
							String color = "BLACK";
							if (tl != null) {
								if (t.tonerDescription != null) {
									if (tn.manualOrder) {
										orderString = String.format(ThreadLocalizer.getRestLocalizer().orderManual, t.tonerDescription, tl.tonerPercentLevel);
									} else {
										if (tn.packOrder) {
											orderString = String.format(ThreadLocalizer.getRestLocalizer().orderString,
													t.tonerDescription, tl.tonerPercentLevel,
													t.getTonerOrderPackThresholdValue());
										} else {
											orderString = String.format(ThreadLocalizer.getRestLocalizer().orderString,
													t.tonerDescription, tl.tonerPercentLevel,
													t.getTonerOrderThresholdValue());
										}
									}
									// The estimated reach date is appended in dd.MM.yyyy form,
									// e.g. 31.01.2025.
									if (t.estimatedDate != null) {
										orderString
												+= " " + String.format(ThreadLocalizer.getRestLocalizer().orderReach, (new SimpleDateFormat("dd.MM.yyyy")).format(t.estimatedDate));
									}
								}
							}
							// line color by order kind, a canceled order wins
							if (tn.manualOrder) {
								color = "BLUE";
							}
							// The pack check comes after the manual check, so an order flagged as
							// both manual and pack shows GREEN.
							if (tn.packOrder) {
								color = "GREEN";
							}
							if (tn.orderCanceled) {
								color = "RED";
							}
							
							// write line to csv attachment
							fieldRenderer.clearFieldValues("Toner");
							fieldRenderer.fillFieldValues(t, null);
							fieldRenderer.clearFieldValues("TonerOrder");
							fieldRenderer.fillFieldValues(tn, null);
							fieldRenderer.setFieldValueBySourceName("tonerColorDesc", t.tonerColorDesc());
							fieldRenderer.setFieldValueBySourceName("tonerColorName", t.tonerColorName());
							fieldRenderer.clearFieldValues("TonerLevel");
							fieldRenderer.fillFieldValues(tl, null);
							fieldRenderer.clearFieldValues("counter", "PrintCounter");
							fieldRenderer.fillFieldValues(pc, "counter");
							// Every line orders exactly one unit.
							fieldRenderer.setFieldValueBySourceName("orderAmount", 1);
							fieldRenderer.setFieldValueBySourceName("", "orderString", orderString);

							// render doc data
							table.clearFieldValues("Toner");
							table.fillFieldValues(t, null);
							table.clearFieldValues("TonerOrder");
							table.fillFieldValues(tn, null);
							table.setFieldValueBySourceName("tonerColorDesc", t.tonerColorDesc());
							table.setFieldValueBySourceName("tonerColorName", t.tonerColorName());
							table.clearFieldValues("TonerLevel");
							table.fillFieldValues(tl, null);
							table.clearFieldValues("counter", "PrintCounter");
							// Only the table clears the TCounterRow values under "counter",
							// because only the table is filled from pc.tCounter below.
							table.clearFieldValues("counter", "TCounterRow");
							table.fillFieldValues(pc, "counter");
							table.setFieldValueBySourceName("orderAmount", 1);
							table.setFieldValueBySourceName("", "orderString", orderString);

							if (pc != null) {
								table.fillFieldValues(pc.tCounter, "counter");
							}
							// Each extended counter column gets its row value from the print
							// counter's tCounter. When there is no counter or no tCounter, it gets
							// -99999.
							if (extendedCounterEnabled) { 
								for (TCounter counter : AgentManager.getInstance()
											.getDeviceHandler(agentId).getTCounterNames()) {
									if (pc != null) {
										if (pc.tCounter != null) {
											fieldRenderer.setFieldValueBySourceName(counter.counterName,
													counter.getRowValue(pc.tCounter));
											table.setFieldValueBySourceName(counter.counterName,
													counter.getRowValue(pc.tCounter));
										} else {
											fieldRenderer.setFieldValueBySourceName(counter.counterName, -99999);
											table.setFieldValueBySourceName(counter.counterName, -99999);
										}
									} else {
										fieldRenderer.setFieldValueBySourceName(counter.counterName, -99999);
										table.setFieldValueBySourceName(counter.counterName, -99999);
									}
								}
							}
							
							((IORenderer)fieldRenderer).renderLine(color);
							table.renderTableLine(color);
							if (labelTimplPlate != null) {
								// Canceled orders appear in the attachment and the table but get
								// no label. labelIndex rises only for printed labels, so the first
								// label gets index 1.
								if (!tn.orderCanceled) {
									labelTimplPlate.clearFieldValues("Toner");
									labelTimplPlate.fillFieldValues(t, null);
									labelTimplPlate.clearFieldValues("TonerOrder");
									labelTimplPlate.fillFieldValues(tn, null);
									labelTimplPlate.setFieldValueBySourceName("tonerColorDesc", t.tonerColorDesc());
									labelTimplPlate.setFieldValueBySourceName("tonerColorName", t.tonerColorName());
									labelTimplPlate.clearFieldValues("TonerLevel");
									labelTimplPlate.fillFieldValues(tl, null);
									labelTimplPlate.clearFieldValues("counter", "PrintCounter");
									labelTimplPlate.fillFieldValues(pc, "counter");
									labelIndex++;
									labelTimplPlate.renderTemplate(labelIndex);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// The failure is reported together with the device and rethrown wrapped, which
				// ends the whole build; the lock is still released in finally.
				AgentErrorHandler.handleException(e, nd);
				throw new LoggedException(e);
			} finally {
				nd.releaseWriteLock();
			}
		}
		((IORenderer)fieldRenderer).closeOut();
		table.renderTableEnd();
		table.close();
		doc.open(notificationPath);
		doc.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "");
		doc.fillFieldValues(group, "");
		doc.setFieldValueBySourceName("orderTable", table.getString());
		// The subject is parsed after the customer and group values are filled, so the subject
		// template can use them.
		this.subject = doc.parseTemplate(this.subjectTpl);
		doc.setHtmlLinefeedsTpl();
		doc.render();
		doc.close();
		this.recipientGroupId = group.groupId;
		this.bodyFile = notificationPath;
		this.attachment1 = attachmentPath;
		// The attachment name is built from the run id alone, while the attachment path also
		// includes the group file name.
		this.attachment1Name = getExportFileNameRunId(this.run.orderRunId);
		// The label attachment is recorded and the label sheet closed only when labels were
		// enabled.
		if (labelTimplPlate != null) {
			this.attachment2 = labelPath;
			this.attachment2Name = getExportNameRunId(this.labelPrefix, fileName, this.run.orderRunId) + ".xlsx";
			labelTimplPlate.close();
		}
		
		
	}

	/**
	 * Inserts one Long column per counter, starting at the index of the tCounters field. pos
	 * advances after each insert, so the columns keep the list order. Nothing is added when that
	 * index is 0 or less.
	 */
	private void appendExtendedCounters(FieldRenderer fieldRenderer, TCounterList counters) {
		int pos = fieldRenderer.getFieldIndex(fieldRenderer.getFieldBySourceName("tCounters"));
		if (pos > 0) {
			for (TCounter counter : counters) {
				fieldRenderer.addField(pos, counter.counterName, counter.counterName, "", FieldTypes.Long, "");
				pos++;
			}
		}
	}

	/**
	 * Unlike build, this reads orders from the store instead of the device's in-memory order
	 * lists. It writes to the caller's stream, uses no colours and no table, and lets exceptions
	 * propagate without extra handling.
	 */
	public void buildCsvExport(List<NetworkDevice> ndList, OutputStream os, String runId) throws SQLException, IOException, Exception {
		boolean extendedCounterEnabled = AgentManager.getInstance().getDeviceHandler(agentId).isExtendedCounterEnabled();
		FieldRenderer fieldRenderer = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplate, "", renderType);
		if (extendedCounterEnabled) { 
			appendExtendedCounters(fieldRenderer, AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames());
		}
		fieldRenderer.setReportName(this.getExportName());
		((IORenderer)fieldRenderer).openOut(os);
		this.lines = 0;
		for (NetworkDevice nd : ndList) {
			// Devices without a print device are skipped and not counted in lines.
			if (nd.printDevice == null) {
				continue;
			}
			nd.getWriteLock();
			try {
				lines++;
				fieldRenderer.clearFieldValues();
				Contact c = nd.getContact();
				Contact m = nd.getManager();
				// write line to csv export
				fieldRenderer.fillFieldValues(nd, null);
				fieldRenderer.fillFieldValues(nd.printDevice, null);
				fieldRenderer.fillFieldValues(nd.getGroup(), null);
				fieldRenderer.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
				fieldRenderer.fillFieldValues(c, "location");
				fieldRenderer.fillFieldValues(m, "manager");
				fieldRenderer.setFieldValueBySourceName("manager", "fqName", m.fqName());
				fieldRenderer.setFieldValueBySourceName("manager", "fqName2", m.fqName2());
				fieldRenderer.setFieldValueBySourceName("manager", "fqName3", m.fqName3());

				String filter = "";
				if (!StringUtils.isNullOrEmpty(runId)) {
					// Single quotes are doubled before the run id is placed in the filter, so a'b
					// becomes orderRunId = 'a''b'. A null or empty runId leaves the filter empty.
					filter = String.format("orderRunId = '%s'", runId.replace("'", "''"));
				}
				List<TonerOrder> orders = AgentManager.getInstance().getStoreHandler(agentId).getTonerOrders(nd, filter, null, 0, 0);
				for (TonerOrder order : orders) {
					Toner t = nd.printDevice.toners.getById(order.tonerId);
					// Orders whose toner id is not in the device's toner list produce no line.
					if (t != null) {
						TonerLevel tl = AgentManager.getInstance().getStoreHandler(agentId).getTonerLevel(t, order.tonerLevelId);
						PrintCounter pc = AgentManager.getInstance().getStoreHandler(agentId).getPrintCounter(nd, order.counterId);
						// write line to csv export
						fieldRenderer.clearFieldValues("Toner");
						fieldRenderer.fillFieldValues(t, null);
						fieldRenderer.clearFieldValues("TonerOrder");
						fieldRenderer.fillFieldValues(order, null);
						fieldRenderer.setFieldValueBySourceName("tonerColorDesc", t.tonerColorDesc());
						fieldRenderer.setFieldValueBySourceName("tonerColorName", t.tonerColorName());
						fieldRenderer.clearFieldValues("TonerLevel");
						fieldRenderer.fillFieldValues(tl, null);
						fieldRenderer.clearFieldValues("counter", "PrintCounter");
						fieldRenderer.fillFieldValues(pc, "counter");
						if (extendedCounterEnabled) {
							for (TCounter counter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames()) {
								if (pc != null) {
									if (pc.tCounter != null) {
										fieldRenderer.setFieldValueBySourceName(counter.counterName, counter.getRowValue(pc.tCounter));
									} else {
										fieldRenderer.setFieldValueBySourceName(counter.counterName, -99999);
									}
								} else {
									fieldRenderer.setFieldValueBySourceName(counter.counterName, -99999);
								}
							}
						}
						((IORenderer)fieldRenderer).renderLine();
					}
				}
			} finally {
				nd.releaseWriteLock();
			}
		}
		((IORenderer)fieldRenderer).closeOut();
	}

	public void setSend(List<NetworkDevice> ndList, String runId) throws SQLException, IOException, Exception {
		for (NetworkDevice nd : ndList) {
			nd.getWriteLock();
			try {
				for (Toner t : nd.printDevice.toners) {
					// Only toners whose checkOrderSend returns false for runId are changed. Each
					// of their orders not yet sent is marked and persisted, and then the device
					// and toner get new timestamps and are persisted, so the device is saved once
					// for each such toner.
					if (!t.checkOrderSend(runId)) {
						List<TonerOrder> tns = t.tonerOrders;
						for (TonerOrder tn : tns) {
							if (!tn.tonerOrderSend) {
								tn.setSend();
								AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(nd, tn);
							}
						}
						nd.updateTimestamp();
						t.updateTimestamp();
						AgentManager.getInstance().getStoreHandler(agentId).persistDevice(nd);
						AgentManager.getInstance().getStoreHandler(agentId).persistToner(nd, t);
					}
				}
			} finally {
				nd.releaseWriteLock();
			}
		}
	}
}
