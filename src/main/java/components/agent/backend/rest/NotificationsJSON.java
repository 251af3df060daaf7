/*
 * Handles REST GET calls that trigger notification runs or export notification reports. It follows
 * the same flow as the other REST servlets: localize, log, parse the parameters, switch on the
 * path info, then stream an error result or a success result and clear the store handler. Trigger
 * cases call the agent's notification handler and put a localized message in the result. Export
 * cases write a report file into the session's temporary directory and return its path as
 * fileName. Both supplies order cases hold the sync data task lock and release it in a finally
 * block.
 */
package components.agent.backend.rest;

import components.agent.backend.AgentRequestParams;
import components.agent.notifications.CounterClearingNotification;
import components.agent.notifications.CounterNotification;
import components.agent.notifications.SuppliesLevelNotification;
import components.agent.notifications.SuppliesOrder;
import components.base.error.ErrorCollector;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.JSONResult;
import components.common.backend.login.IBackendLogin;
import components.common.tplRenderer.RenderType;
import components.core.backend.AgentLocalization;
import components.core.locale.ThreadLocalizer;
import components.core.manager.LockManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet with a single GET handler; requests share no state apart from the session's temporary
 * directory and the global lock manager.
 */
public class NotificationsJSON extends HttpServlet {

    public IBackendLogin agentLogin;

    public NotificationsJSON(IBackendLogin agentLogin) {
        this.agentLogin = agentLogin;
    }

    /**
     * Dispatches one GET call to a trigger or export case; unknown paths become a localized
     * invalid call error.
     */
    @Override
    protected void doGet(HttpServletRequest restRequest, HttpServletResponse restResponse) throws ServletException, IOException {

        try {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        } catch (Exception ex) {
        }

        String pathInfo = restRequest.getPathInfo();
        // The session attribute "sessionTemp" is read as a string and used as the directory for
        // every export file below.
        String sessionTemp = restRequest.getSession().getAttribute("sessionTemp").toString();
        ErrorCollector ec = new ErrorCollector(LogManager.logger);
        JSONResult jResult = null;
        AgentLocalization.setupLocale(restRequest);

        if (RuntimeUtils.getInstance().logRestRequests) {
            LogManager.logger.getLog().info(restRequest.toString());
        }
        AgentRequestParams arp = null;
        try {
            arp = new AgentRequestParams(restRequest);
            if (RuntimeUtils.getInstance().logRestParams) {
                LogManager.logger.getLog().info(arp.toString());
            }
        } catch (Exception ex) {
            ec.handleException(ex);
            LogManager.logger.getLog().info(restRequest.toString());
        }

        if (arp != null) {
            switch (pathInfo) {

                case "/sendCounterNotification":
                    try {
                        jResult = new JSONResult(restRequest, restResponse);
                        arp.getAgentData().getNotificationHandler().buildCounterNotifications();
                        // Trigger cases set their own localized message; the final step writes
                        // "success" only when the message is empty, so these messages reach the
                        // client.
                        jResult.message = ThreadLocalizer.getRestLocalizer().successCounterNotification;
                        jResult.success = true;
                    } catch (Exception ex) {
                        ec.handleException(ex);
                    }
                    break;

                case "/sendSuppliesOrder":
                    try {
                        jResult = new JSONResult(restRequest, restResponse);

                        // The lock is taken inside the try, so the finally block frees it whether
                        // the order run succeeds or throws.
                        LockManager.getInstance().getSyncDataTaskLock();

                        // A manual order run is started first; finished order runs are cleared
                        // only when building the order notifications returns true.
                        arp.getAgentData().getNotificationHandler().runTonerOrderRun(true);
                        if (arp.getAgentData().getNotificationHandler().buildTonerOrderNotifications(true)) {
                            arp.getAgentData().getNotificationHandler().clearFinishedOrderRuns(true);
                            jResult.message = ThreadLocalizer.getRestLocalizer().successSuppliesOrder;
                            jResult.success = true;
                        } else {
                            // A false result is not treated as an error: the answer is a normal
                            // result with success false and a localized message.
                            jResult.message = ThreadLocalizer.getRestLocalizer().noSuppliesOrder;
                            jResult.success = false;
                        }

                    } catch (Exception ex) {
                        ec.handleException(ex);
                    } finally {
                        LockManager.getInstance().freeSyncDataTaskLock();
                    }

                    break;

                case "/sendSuppliesOrderedNotification":
                    try {
                        jResult = new JSONResult(restRequest, restResponse);

                        LockManager.getInstance().getSyncDataTaskLock();

                        // Only when the ordered notifications are built are the finished order
                        // runs cleared, under the same lock as the order run above.
                        if (arp.getAgentData().getNotificationHandler().buildTonerOrderedNotification(true)) {
                            arp.getAgentData().getNotificationHandler().clearFinishedOrderRuns(true);
                            jResult.message = ThreadLocalizer.getRestLocalizer().successSuppliesOrderedNotification;
                            jResult.success = true;
                        } else {
                            jResult.message = ThreadLocalizer.getRestLocalizer().noSuppliesOrderedNotification;
                            jResult.success = false;
                        }

                    } catch (Exception ex) {
                        ec.handleException(ex);
                    } finally {
                        LockManager.getInstance().freeSyncDataTaskLock();
                    }

                    break;

                case "/sendSuppliesNotification":
                    try {
                        jResult = new JSONResult(restRequest, restResponse);
                        // Supplies level notifications are built with the same true flag the other
                        // manual cases pass, and success is set only when no exception occurs.
                        arp.getAgentData().getNotificationHandler().buildSuppliesLevelNotifications(true);
                        jResult.message = ThreadLocalizer.getRestLocalizer().successSuppliesNotification;
                        jResult.success = true;
                    } catch (Exception ex) {
                        ec.handleException(ex);
                    }
                    break;

                case "/sendSuppliesChangeNotification":
                    try {
                        jResult = new JSONResult(restRequest, restResponse);
                        arp.getAgentData().getNotificationHandler().buildTonerChangeNotification();
                        jResult.message = ThreadLocalizer.getRestLocalizer().successSuppliesChangedNotification;
                        jResult.success = true;
                    } catch (Exception ex) {
                        ec.handleException(ex);
                    }
                    break;

                case "/sendContingentNotification":
                    try {
                        jResult = new JSONResult(restRequest, restResponse);
                        arp.getAgentData().getNotificationHandler().buildContingentNotifications();
                        jResult.message = ThreadLocalizer.getRestLocalizer().successContingentNotification;
                        jResult.success = true;
                    } catch (Exception ex) {
                        ec.handleException(ex);
                    }
                    break;

                case "/sendTrayLevelNotification":
                    try {
                        jResult = new JSONResult(restRequest, restResponse);
                        // As with supplies orders, a false return gives success false with a
                        // localized message instead of an error.
                        if (arp.getAgentData().getNotificationHandler().buildTrayLevelNotifications(true)) {
                            jResult.message = ThreadLocalizer.getRestLocalizer().successTrayLevelNotification;
                            jResult.success = true;
                        } else {
                            jResult.message = ThreadLocalizer.getRestLocalizer().noTrayLevelNotification;
                            jResult.success = false;
                        }
                    } catch (Exception ex) {
                        ec.handleException(ex);
                    }
                    break;

                case "/exportSuppliesNotification":
                    try {
                        jResult = new JSONResult(restRequest, restResponse);
                        SuppliesLevelNotification report = new SuppliesLevelNotification(arp.agentId);
                        // Only the format value "excel" picks Excel output; any other value, such
                        // as "csv" or "pdf", gives CSV.
                        if (arp.getParameter("format").equals("excel")) {
                            report.renderType = RenderType.excel;
                        } else {
                            report.renderType = RenderType.csv;
                        }
                        // The file path is the session temp directory plus the report's file name;
                        // for example "tmp/abc" and "report.csv" give "tmp/abc/report.csv", which
                        // is returned to the client as fileName.
                        jResult.fileName = sessionTemp + "/" + report.getExportFileName();
                        OutputStream fos = new FileOutputStream(jResult.fileName);
                        // Only managed devices that pass the request filters are written, then the
                        // stream is closed before success is set.
                        report.buildCsvExport(arp.getAgentData().getDeviceHandler().getManagedDevices().getFiltered(arp.filters), fos);
                        fos.close();
                        jResult.success = true;
                    } catch (Exception ex) {
                        ec.handleException(ex);
                    }
                    break;
                case "/exportSuppliesOrders":
                    try {
                        jResult = new JSONResult(restRequest, restResponse);
                        SuppliesOrder report = new SuppliesOrder(arp.agentId);
                        if (arp.getParameter("format").equals("excel")) {
                            report.renderType = RenderType.excel;
                        } else {
                            report.renderType = RenderType.csv;
                        }
                        jResult.fileName = sessionTemp + "/" + report.getExportFileName();
                        OutputStream fos = new FileOutputStream(jResult.fileName);
                        // Without an orderRunId parameter an empty string is passed, and the
                        // export is built with that value.
                        String orderRun = "";
                        if (arp.hasParameter("orderRunId")) {
                            orderRun = arp.getParameter("orderRunId");
                        }
                        report.buildCsvExport(arp.getAgentData().getDeviceHandler().getManagedDevices().getFiltered(arp.filters), fos, orderRun);
                        fos.close();
                        jResult.success = true;
                    } catch (Exception ex) {
                        ec.handleException(ex);
                    }
                    break;

                case "/exportCounterNotification":
                    try {
                        jResult = new JSONResult(restRequest, restResponse);
                        CounterNotification report = new CounterNotification(arp.agentId);
                        if (arp.getParameter("format").equals("excel")) {
                            report.renderType = RenderType.excel;
                        } else {
                            report.renderType = RenderType.csv;
                        }
                        jResult.fileName = sessionTemp + "/" + report.getExportFileName();
                        OutputStream fos = new FileOutputStream(jResult.fileName);
                        // Counter export uses the same filtered device list and file naming as the
                        // supplies export.
                        report.buildCsvExport(arp.getAgentData().getDeviceHandler().getManagedDevices().getFiltered(arp.filters), fos);
                        fos.close();
                        jResult.success = true;
                    } catch (Exception ex) {
                        ec.handleException(ex);
                    }
                    break;

                case "/exportCounterClearing":
                    try {
                        jResult = new JSONResult(restRequest, restResponse);
                        CounterClearingNotification report = new CounterClearingNotification(arp.agentId);
                        if (arp.getParameter("format").equals("excel")) {
                            report.renderType = RenderType.excel;
                        } else {
                            report.renderType = RenderType.csv;
                        }
                        jResult.fileName = sessionTemp + "/" + report.getExportFileName();
                        OutputStream fos = new FileOutputStream(jResult.fileName);
                        // Counter clearing export follows the same pattern: filtered devices are
                        // written to the temp file, which is then closed.
                        report.buildCsvExport(arp.getAgentData().getDeviceHandler().getManagedDevices().getFiltered(arp.filters), fos);
                        fos.close();
                        jResult.success = true;
                    } catch (Exception ex) {
                        ec.handleException(ex);
                    }
                    break;

                default:
                    try {
                        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, pathInfo));
                    } catch (Exception ex) {
                        ec.handleException(ex, false);
                    }
            }
        }

        // JSONResultat ausgeben
        if (ec.hasError()) {
            // On error, a fresh result replaces any partial one and carries the last message, the
            // nested message of the last error and every collected error.
            jResult = new JSONResult(restRequest, restResponse);
            jResult.success = false;
            jResult.message = ec.lastMessage;
            jResult.nestedMessage = ec.lastError.getNestedMessage();
            jResult.setData(ec.getErrors());
            try {
                jResult.stream2Json();
            } catch (Exception ex) {
                ec.handleException(ex);
                restResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ec.lastMessage);
            }
        } else {
            try {
                // The success flag is left as each case set it, and "success" fills the message
                // only when it is empty, as in the export cases.
                if (StringUtils.isNullOrEmpty(jResult.message)) {
                    jResult.message = "success";
                }
                jResult.stream2Json();
            } catch (Exception ex) {
                ec.handleException(ex);
                restResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ec.lastMessage);
            }
        }

        // Eventuelle Datenbankverbindungen schliessen.
        try {
            // Store handler cleanup; any exception is ignored, including the one raised when arp
            // is null.
            arp.getAgentData().clearStoreHandler();
        } catch (Exception ex) {
        }
    }

}
