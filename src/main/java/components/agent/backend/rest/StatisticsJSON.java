/*
 * Answers GET requests for device, counter and toner statistics, choosing the query by the request
 * path suffix and replying with JSON. Each request reads paging, filter, sort and period
 * parameters and the caller's login. One switch branch then asks a statistics helper for a page of
 * rows, a chart dataset, or an export file written to the session temp directory. Several history
 * branches keep their last list in a per-session cache keyed by the request inputs. Exceptions in
 * the dispatch go into one ErrorCollector, whose state decides whether an error or a success
 * result is streamed before the store handler is cleared.
 */
package components.agent.backend.rest;

import components.agent.backend.AgentRequestParams;
import components.agent.history.CounterHistoryList;
import components.agent.statistics.CounterStatistics;
import components.agent.statistics.DeviceStatistics;
import components.agent.statistics.TonerStatistics;
import components.base.error.ErrorCollector;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.JSONResult;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.common.objects.StringValue;
import components.common.tplRenderer.RenderType;
import components.core.backend.AgentLocalization;
import components.core.device.TCounter;
import components.core.history.HistoryList;
import components.core.interfaces.CacheData;
import components.core.locale.ThreadLocalizer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps no per-request state in fields. Everything a request needs lives in doGet locals, and the
 * single field is the login source set once at construction.
 */
public class StatisticsJSON extends HttpServlet {

    /**
     * Source of the UserLogin handed to every statistics and export call. It is public and
     * assigned only in the constructor.
     */
    public IBackendLogin agentLogin;

    /**
     * The login source must be supplied here, because doGet calls it on every request that gets
     * past parameter parsing.
     */
    public StatisticsJSON(IBackendLogin IagentLogin) {
        agentLogin = IagentLogin;
    }

    /**
     * Builds one JSONResult per request and streams it at the end. The exception is
     * /getHTMLTicket, which writes a file straight to the response and returns early. Each branch
     * catches its own exceptions, so a failure ends that branch but still reaches the shared error
     * reply below.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        AgentRequestParams arp;
        JSONResult jres = null;
        CacheData.CacheEntry ch;
        // The session must already carry a "sessionTemp" attribute. This read sits outside every
        // try block, and all export branches write their files under this directory.
        String tempPath = request.getSession().getAttribute("sessionTemp").toString();
        // Period bounds stay null, and year and month stay 0, unless the request supplies a
        // complete pair. These values are passed unchanged to every statistics call.
        Date periodstart = null;
        Date periodend = null;
        int periodyear = 0;
        int periodmonth = 0;
        CacheData cd = null;
        try {
            // Any exception from changing the thread priority is swallowed, so the request still
            // proceeds.
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        } catch (Exception e) {
        }
        // The path suffix after the servlet mapping, such as "/events", selects the switch branch
        // below.
        String pathinfo = request.getPathInfo();
        // Collects every exception handled in this request. Its hasError state alone decides
        // whether the final reply is an error or a success.
        ErrorCollector ec = new ErrorCollector(LogManager.logger);
        // Set up before any localized text is produced, including the invalid-call message of the
        // default branch.
        AgentLocalization.setupLocale(request);
        // Request logging and parameter logging are each switched by their own runtime flag, read
        // on every request.
        if (RuntimeUtils.getInstance().logRestRequests) {
            LogManager.logger.getLog().info(request.toString());
        }
        arp = null;
        try {
            // If the constructor fails, arp stays null, no branch runs and only the error reply is
            // sent. A failure after construction, such as a bad date, leaves arp set. The branch
            // then still runs, but the recorded error still turns the reply into an error.
            arp = new AgentRequestParams(request);
            if (RuntimeUtils.getInstance().logRestParams) {
                LogManager.logger.getLog().info(arp.toString());
            }
            // Per-session cache, looked up by session id. The history branches use it to keep
            // their last result between page and sort requests.
            cd = arp.getAgentData().getSessionDataHandler().getSessionCache(request.getSession().getId());
            // The start/end pair wins: year and month are read only when the two dates are not
            // both given. A request with periodStart, periodEnd, periodYear and periodMonth uses
            // the dates and leaves year and month at 0. A request with only periodStart and
            // periodYear sets none of the four.
            if (arp.hasParameter("periodStart") && (arp.hasParameter("periodEnd"))) {
                periodstart = arp.getParameterAsDate("periodStart");
                periodend = arp.getParameterAsDate("periodEnd");
            } else if (arp.hasParameter("periodYear") && arp.hasParameter("periodMonth")) {
                // A parameter that is present but empty counts as 0 and is not parsed.
                periodyear = arp.hasFilledParameter("periodYear") ? arp.getParameterAsInt("periodYear") : 0;
                periodmonth = arp.hasFilledParameter("periodMonth") ? arp.getParameterAsInt("periodMonth") : 0;
            }
        } catch (Exception e) {
            // The request text is logged here whether or not request logging is switched on.
            ec.handleException(e);
            LogManager.logger.getLog().info(request.toString());
        }
        if (arp != null) {
            // Stays null if the login lookup fails.
            UserLogin ur = null;
            try {
                // If the lookup is interrupted, ur stays null and is still passed to the queries.
                // The recorded error then makes the final reply an error.
                ur = agentLogin.getLogin(request);
            } catch (InterruptedException e) {
                ec.handleException(e);
            }
            // Each case fills jres inside its own try. A case that fails before creating jres
            // leaves it null, and the error path below builds a new one.
            switch (pathinfo) {
                case "/getOrders":
                    try {
                        jres = new JSONResult(request, response);
                        // The replacements rewrite the ERP-handled test so that a package send
                        // also counts as handled. "erpHandled = 1" becomes "(erpHandled = 1 or
                        // packageSend = 1)", and "erpHandled = 0" becomes "(erpHandled = 0 and
                        // packageSend = 0)". The match is on literal text, so a clause is
                        // rewritten only when written with exactly these spaces.
                        String qs = arp.getFilterString(false, false).replace("erpHandled = 1", "(erpHandled = 1 or packageSend = 1)").replace("erpHandled = 0", "(erpHandled = 0 and packageSend = 0)");
                        // Only orders that belong to an order run are listed. A non-empty request
                        // filter is joined to this condition with "and".
                        String msql = "tonerorders.orderRunId is not null";
                        // A null or empty filter leaves only the order-run condition.
                        if (!StringUtils.isNullOrEmpty(qs)) {
                            msql += " and " + qs;
                        }
                        TonerStatistics tss = new TonerStatistics(arp.getAgentData().getStoreHandler());
                        // The period arguments follow whichever form was parsed above: dates when
                        // both were given, otherwise year and month, each possibly still at its
                        // default.
                        HistoryList orh = tss.getOrderRuns(ur, periodyear, periodmonth, periodstart, periodend, false, msql);
                        // End index of the requested page, clamped to the list size below so
                        // subList never runs past the end. For start 50, limit 25 and 60 rows,
                        // last becomes 60 and the page holds rows 50 to 59.
                        int last = arp.start + arp.limit;

                        // The request's structured filters are applied again to the loaded list in
                        // memory. Total counts rows after this step, so the client pages over the
                        // filtered size.
                        if (arp.filters.size() > 0) {
                            orh = orh.getFiltered(arp.filters);
                        }
                        jres.total = orh.size();
                        if (last > jres.total) {
                            last = jres.total;
                        }
                        // Sorting happens before slicing, so the page is cut from the whole sorted
                        // list rather than sorted within itself.
                        if (arp.sorts.size() > 0) {
                            orh.sortBy(arp.sorts);
                        }
                        // Only the requested window is sent, while total tells the client how many
                        // rows exist.
                        jres.setData(orh.subList(arp.start, last));
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Lists tickets with the same load, filter, count, sort and slice steps as the
                // order list. It passes null as the second argument.
                case "/tickets":
                    try {
                        jres = new JSONResult(request, response);
                        String qs = arp.getFilterString(false, false);

                        DeviceStatistics ds = new DeviceStatistics(arp.getAgentData().getStoreHandler());
                        // The filter text is passed unmodified, without the ERP-handled rewrite
                        // used for orders.
                        HistoryList tickets = ds.getTickets(ur, null, periodyear, periodmonth, periodstart, periodend, false, qs);

                        int last = arp.start + arp.limit;

                        if (arp.filters.size() > 0) {
                            tickets = tickets.getFiltered(arp.filters);
                        }

                        // Counted after the in-memory filter and before sorting.
                        jres.total = tickets.size();

                        if (last > jres.total) {
                            last = jres.total;
                        }

                        if (arp.sorts.size() > 0) {
                            tickets.sortBy(arp.sorts);
                        }

                        jres.setData(tickets.subList(arp.start, last));
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Lists device events in the same way as tickets, using the events query of the
                // device helper.
                case "/events":
                    try {
                        jres = new JSONResult(request, response);
                        String qs = arp.getFilterString(false, false);

                        DeviceStatistics ds = new DeviceStatistics(arp.getAgentData().getStoreHandler());
                        HistoryList events = ds.getEvents(ur, null, periodyear, periodmonth, periodstart, periodend, false, qs);

                        int last = arp.start + arp.limit;

                        if (arp.filters.size() > 0) {
                            events = events.getFiltered(arp.filters);
                        }

                        jres.total = events.size();

                        if (last > jres.total) {
                            last = jres.total;
                        }

                        if (arp.sorts.size() > 0) {
                            events.sortBy(arp.sorts);
                        }

                        jres.setData(events.subList(arp.start, last));
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Writes events to a file in the session temp directory instead of returning rows.
                // The JSON reply carries the file path and a success flag.
                case "/exportEvents":
                    try {
                        // CSV is the default. Only a format value of exactly "excel" switches to
                        // an .xlsx workbook, and the same rule holds in every export branch below.
                        String fext = ".csv";
                        RenderType rt = RenderType.csv;
                        if (arp.getParameter("format").equals("excel")) {
                            rt = RenderType.excel;
                            fext = ".xlsx";
                        }
                        String qs = arp.getFilterString(false, false);
                        jres = new JSONResult(request, response);
                        // The file name is the fixed prefix plus the current time in short form.
                        // The full path goes into the reply as fileName.
                        String fname = "Events_" + StringUtils.FormatDateTimeShort(new Date());
                        jres.fileName = tempPath + "/" + fname + fext;

                        // The stream is opened here and closed after the exporter returns, so the
                        // file is complete before success is reported.
                        OutputStream fs = new FileOutputStream(jres.fileName);
                        DeviceStatistics ds = new DeviceStatistics(arp.getAgentData().getStoreHandler());
                        // The structured filters go to the exporter rather than being applied
                        // here, because export branches load no list themselves.
                        ds.exportEvents(ur, periodyear, periodmonth, periodstart, periodend, qs, fs, fname, rt, arp.filters);
                        fs.close();
                        jres.success = true;

                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Exports order runs with the same order-run condition as /getOrders. The filter
                // text is joined without the ERP-handled rewrite done there.
                case "/exportOrders":
                    try {
                        String fext = ".csv";
                        RenderType rt = RenderType.csv;
                        if (arp.getParameter("format").equals("excel")) {
                            rt = RenderType.excel;
                            fext = ".xlsx";
                        }
                        String qs = arp.getFilterString(false, false);
                        String msql = "tonerorders.orderRunId is not null";
                        if (!StringUtils.isNullOrEmpty(qs)) {
                            msql += " and " + qs;
                        }
                        jres = new JSONResult(request, response);
                        String fname = "OrderRuns_" + StringUtils.FormatDateTimeShort(new Date());
                        jres.fileName = tempPath + "/" + fname + fext;

                        OutputStream fs = new FileOutputStream(jres.fileName);
                        TonerStatistics ts = new TonerStatistics(arp.getAgentData().getStoreHandler());
                        ts.exportOrders(ur, periodyear, periodmonth, periodstart, periodend, msql, fs, fname, rt, arp.filters);
                        fs.close();
                        jres.success = true;

                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Streams a stored HTML ticket file as a download instead of a JSON reply.
                case "/getHTMLTicket":
                    try {
                        // checkedPath combines the configured ticket directory with the ticketFile
                        // parameter. Any exception from it or from the copy is caught below and
                        // becomes an error reply.
                        String ticketPath = PathUtils.checkedPath(arp.getAgentData().getConfigHandler().getSystemConfig().getTicketPath(), arp.getParameter("ticketFile"));
                        // Headers are set before the file is copied, because a servlet response is
                        // committed once body bytes are written.
                        response.setHeader("Pragma", "public");
                        response.setHeader("Content-type", "text/html");
                        response.setHeader("Content-Disposition", "attachment;filename=\"" + arp.getParameter("ticketFile") + "\"");
                        FileUtils.rewrite(ticketPath, response.getOutputStream());
                        // Returning here skips both the JSON reply and the store-handler clearing
                        // at the end of this method.
                        return;
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // The chart branches create jres before their try, so a result object exists even
                // when the query fails. Each passes false in the boolean position and uses the
                // no-argument filter text.
                case "/counterRatioFormat":
                    jres = new JSONResult(request, response);
                    try {
                        CounterStatistics cs = new CounterStatistics(arp.getAgentData().getStoreHandler());
                        // The helper's result goes unchanged into the first data slot, with no
                        // paging or sorting.
                        jres.setData(cs.getCounterRatioFormat(ur, periodyear, periodmonth, periodstart, periodend, false, arp.getFilterString()));

                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                case "/counterRatios":
                    jres = new JSONResult(request, response);
                    try {
                        CounterStatistics cs = new CounterStatistics(arp.getAgentData().getStoreHandler());
                        // The helper returns a raw Map keyed by the Integer values 1, 2 and 3, one
                        // per dataset. get(1) autoboxes the int literal, so keys of any other type
                        // would give null here.
                        Map lsivs = cs.getCounterRatios(ur, periodyear, periodmonth, periodstart, periodend, false, arp.getFilterString());
                        // The three datasets fill the three data slots of the reply in key order.
                        jres.setData((List) lsivs.get(1));
                        jres.setData2((List) lsivs.get(2));
                        jres.setData3((List) lsivs.get(3));

                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Click ratio colours come from the counter helper as a single dataset.
                case "/counterRatioColor":
                    jres = new JSONResult(request, response);
                    try {
                        CounterStatistics cs = new CounterStatistics(arp.getAgentData().getStoreHandler());
                        jres.setData(cs.getClickRatioColor(ur, periodyear, periodmonth, periodstart, periodend, false, arp.getFilterString()));

                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // The monthly, daily and hourly counter series share one shape: a single unpaged
                // dataset from the counter helper.
                case "/counterMonthly":
                    jres = new JSONResult(request, response);
                    try {
                        CounterStatistics cs = new CounterStatistics(arp.getAgentData().getStoreHandler());
                        jres.setData(cs.getCounterMonthly(ur, periodyear, periodmonth, periodstart, periodend, false, arp.getFilterString()));

                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                case "/counterDaily":
                    jres = new JSONResult(request, response);
                    try {
                        CounterStatistics cs = new CounterStatistics(arp.getAgentData().getStoreHandler());
                        jres.setData(cs.getCounterDaily(ur, periodyear, periodmonth, periodstart, periodend, false, arp.getFilterString()));

                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                case "/counterHourly":
                    jres = new JSONResult(request, response);
                    try {
                        CounterStatistics cs = new CounterStatistics(arp.getAgentData().getStoreHandler());
                        jres.setData(cs.getCounterHourly(ur, periodyear, periodmonth, periodstart, periodend, false, arp.getFilterString()));

                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Manufacturer and model shares come from the device helper. The two toner ratios
                // below come from the toner helper.
                case "/manufacturerRatio":
                    jres = new JSONResult(request, response);
                    try {
                        DeviceStatistics ds = new DeviceStatistics(arp.getAgentData().getStoreHandler());
                        jres.setData(ds.getManufacturerRatio(ur, periodyear, periodmonth, periodstart, periodend, false, arp.getFilterString()));
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                case "/modelRatio":
                    jres = new JSONResult(request, response);
                    try {
                        DeviceStatistics ds = new DeviceStatistics(arp.getAgentData().getStoreHandler());
                        jres.setData(ds.getModelRatio(ur, periodyear, periodmonth, periodstart, periodend, false, arp.getFilterString()));
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                case "/tonerOrderRatio":
                    jres = new JSONResult(request, response);
                    try {
                        TonerStatistics ts = new TonerStatistics(arp.getAgentData().getStoreHandler());
                        jres.setData(ts.getTonerOrderRatio(ur, periodyear, periodmonth, periodstart, periodend, false, arp.getFilterString()));
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                case "/tonerChangeRatio":
                    jres = new JSONResult(request, response);
                    try {
                        TonerStatistics ts = new TonerStatistics(arp.getAgentData().getStoreHandler());
                        jres.setData(ts.getTonerChangeRatio(ur, periodyear, periodmonth, periodstart, periodend, false, arp.getFilterString()));
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Device totals for the period and filter, as a single dataset.
                case "/totalDevices":
                    jres = new JSONResult(request, response);
                    try {
                        DeviceStatistics ds = new DeviceStatistics(arp.getAgentData().getStoreHandler());
                        jres.setData(ds.getTotalDevices(ur, periodyear, periodmonth, periodstart, periodend, false, arp.getFilterString()));
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Lists the counter definitions as StringValue pairs of name and field, in the
                // order the device handler returns them. The list ignores the period and filters.
                case "/tCounterNames":
                    jres = new JSONResult(request, response);
                    try {
                        List<TCounter> lin = arp.getAgentData().getDeviceHandler().getTCounterNames();
                        for (TCounter tcc : lin) {
                            jres.addData(new StringValue(tcc.counterName, tcc.counterField));
                        }
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Paged toner order history, backed by a per-session cache.
                case "/orderHistory":
                    try {
                        jres = new JSONResult(request, response);
                        String deviceId = null;
                        String tonerId = null;
                        // filtered becomes true as soon as either deviceId or tonerId is present.
                        // It is passed to the query alongside both ids.
                        boolean filtered = false;

                        if (arp.hasParameter("deviceId")) {
                            deviceId = arp.getParameter("deviceId");
                            filtered = true;
                        }

                        if (arp.hasParameter("tonerId")) {
                            tonerId = arp.getParameter("tonerId");
                            filtered = true;
                        }

                        try {
                            HistoryList orh = null;
                            TonerStatistics ts;
                            String filterString = arp.getFilterString();
                            // Cache key built by joining every input that shapes the result. Nulls
                            // become "null" and dates use Date.toString. For deviceId "7",
                            // everything else at its default and an empty filter, the key is
                            // "7null00nullnull".
                            String orignal = "" + deviceId + tonerId + periodyear + periodmonth + periodstart + periodend + filterString;
                            boolean queryDB = false;
                            // A stored list is reused only when the entry has both a filter and
                            // data and the stored filter's text equals the key. Any change in the
                            // inputs reloads.
                            ch = cd.getCacheEntry("orderHistory");
                            if (ch.filter != null && ch.data != null) {
                                if (orignal.equals(ch.filter.toString())) {
                                    // The cached object is used as is, without a new query.
                                    orh = (HistoryList) ch.data;
                                } else {
                                    queryDB = true;
                                }
                            } else {
                                queryDB = true;
                            }
                            // A "clear" parameter forces a reload even when the key matches.
                            if (arp.hasParameter("clear")) {
                                queryDB = true;
                            }
                            if (queryDB) {
                                ts = new TonerStatistics(arp.getAgentData().getStoreHandler());
                                orh = ts.getTonerOrderHistory(ur, deviceId, tonerId, periodyear, periodmonth, periodstart, periodend, filtered, arp.getFilterString());
                                // The new list replaces the cached one under the same name, so the
                                // next page or sort request with the same inputs reads it from
                                // memory.
                                cd.setCacheEntry("orderHistory", orignal, orh);

                            }
                            // Paging runs on the cached or fresh list alike. Unlike /getOrders, no
                            // in-memory filter step runs here.
                            int last = arp.start + arp.limit;
                            // Total counts the whole list, not the page.
                            jres.total = orh.size();
                            if (last > jres.total) {
                                last = jres.total;
                            }

                            if (arp.sorts.size() > 0) {
                                // orh is the same object held in the cache, so whatever sortBy
                                // changes on it stays visible to later cached reads.
                                orh.sortBy(arp.sorts);
                            }
                            jres.setData(orh.subList(arp.start, last));

                        } catch (Exception e) {
                            ec.handleException(e);
                        }
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Counter history is cached under its own name. Its key omits device and toner ids
                // because this branch reads neither.
                case "/counterHistory":
                    try {
                        jres = new JSONResult(request, response);
                        try {
                            CounterHistoryList orh = null;
                            CounterStatistics ts;
                            String filterString = arp.getFilterString();
                            // With no period parameters and filter text "x", the key is
                            // "00nullnullx".
                            String orignal = "" + periodyear + periodmonth + periodstart + periodend + filterString;
                            boolean queryDB = false;
                            ch = cd.getCacheEntry("counterHistory");
                            if (ch.filter != null && ch.data != null) {
                                if (orignal.equals(ch.filter.toString())) {
                                    // The cast matches what is stored here, since only this case
                                    // writes the "counterHistory" entry.
                                    orh = (CounterHistoryList) ch.data;
                                } else {
                                    queryDB = true;
                                }
                            } else {
                                queryDB = true;
                            }
                            if (arp.hasParameter("clear")) {
                                queryDB = true;
                            }
                            if (queryDB) {
                                ts = new CounterStatistics(arp.getAgentData().getStoreHandler());
                                // The boolean argument is false, as in the other counter queries.
                                orh = ts.getCounterHistory(ur, periodyear, periodmonth, periodstart, periodend, false, arp.getFilterString());

                                cd.setCacheEntry("counterHistory", orignal, orh);

                            }
                            int last = arp.start + arp.limit;
                            jres.total = orh.size();
                            if (last > jres.total) {
                                last = jres.total;
                            }

                            if (arp.sorts.size() > 0) {
                                orh.sortBy(arp.sorts);
                            }
                            jres.setData(orh.subList(arp.start, last));

                        } catch (Exception e) {
                            ec.handleException(e);
                        }
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Counter level history, cached like the counter history.
                case "/counterLevelHistory":
                    try {
                        jres = new JSONResult(request, response);
                        // periodStart is read alone here, so this branch honours a start date even
                        // without periodEnd, which the shared parsing above ignores. The new value
                        // also enters the cache key.
                        if (arp.hasParameter("periodStart")) {
                            periodstart = arp.getParameterAsDate("periodStart");
                        }
                        try {
                            CounterHistoryList orh = null;
                            CounterStatistics ts;
                            String filterString = arp.getFilterString();
                            String orignal = "" + periodyear + periodmonth + periodstart + periodend + filterString;
                            boolean queryDB = false;
                            // A separate cache name keeps this list apart from the counter
                            // history, whose key is built by the same formula.
                            ch = cd.getCacheEntry("counterLevelHistory");
                            if (ch.filter != null && ch.data != null) {
                                if (orignal.equals(ch.filter.toString())) {
                                    orh = (CounterHistoryList) ch.data;
                                } else {
                                    queryDB = true;
                                }
                            } else {
                                queryDB = true;
                            }
                            if (arp.hasParameter("clear")) {
                                queryDB = true;
                            }
                            if (queryDB) {
                                ts = new CounterStatistics(arp.getAgentData().getStoreHandler());
                                orh = ts.getCounterLevelHistory(ur, periodyear, periodmonth, periodstart, periodend, false, arp.getFilterString());

                                cd.setCacheEntry("counterLevelHistory", orignal, orh);

                            }
                            int last = arp.start + arp.limit;
                            jres.total = orh.size();
                            if (last > jres.total) {
                                last = jres.total;
                            }

                            if (arp.sorts.size() > 0) {
                                orh.sortBy(arp.sorts);
                            }
                            jres.setData(orh.subList(arp.start, last));

                        } catch (Exception e) {
                            ec.handleException(e);
                        }
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Toner change history with the same id handling, key and paging as the order
                // history, cached under its own name.
                case "/changeHistory":
                    try {
                        jres = new JSONResult(request, response);
                        String deviceId = null;
                        String tonerId = null;
                        boolean filtered = false;

                        if (arp.hasParameter("deviceId")) {
                            deviceId = arp.getParameter("deviceId");
                            filtered = true;
                        }

                        if (arp.hasParameter("tonerId")) {
                            tonerId = arp.getParameter("tonerId");
                            filtered = true;
                        }
                        try {
                            HistoryList orh = null;
                            TonerStatistics ts;
                            String filterString = arp.getFilterString();
                            String orignal = "" + deviceId + tonerId + periodyear + periodmonth + periodstart + periodend + filterString;
                            boolean queryDB = false;
                            ch = cd.getCacheEntry("changeHistory");
                            if (ch.filter != null && ch.data != null) {
                                if (orignal.equals(ch.filter.toString())) {
                                    orh = (HistoryList) ch.data;
                                } else {
                                    queryDB = true;
                                }
                            } else {
                                queryDB = true;
                            }
                            if (arp.hasParameter("clear")) {
                                queryDB = true;
                            }
                            if (queryDB) {
                                ts = new TonerStatistics(arp.getAgentData().getStoreHandler());
                                orh = ts.getTonerChangeHistory(ur, deviceId, tonerId, periodyear, periodmonth, periodstart, periodend, filtered, arp.getFilterString());
                                cd.setCacheEntry("changeHistory", orignal, orh);

                            }
                            int last = arp.start + arp.limit;
                            jres.total = orh.size();
                            if (last > jres.total) {
                                last = jres.total;
                            }

                            if (arp.sorts.size() > 0) {
                                orh.sortBy(arp.sorts);
                            }
                            jres.setData(orh.subList(arp.start, last));

                        } catch (Exception e) {
                            ec.handleException(e);
                        }
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Toner level history. The helper is built before the cache check because it also
                // supplies an extra filter clause.
                case "/levelHistory":
                    try {
                        jres = new JSONResult(request, response);
                        String deviceId = null;
                        String tonerId = null;
                        boolean filtered = false;

                        if (arp.hasParameter("deviceId")) {
                            deviceId = arp.getParameter("deviceId");
                            filtered = true;
                        }

                        if (arp.hasParameter("tonerId")) {
                            tonerId = arp.getParameter("tonerId");
                            filtered = true;
                        }
                        try {
                            HistoryList orh = null;
                            TonerStatistics ts;
                            ts = new TonerStatistics(arp.getAgentData().getStoreHandler());
                            String filterString = arp.getFilterString();
                            // The start-level clause is built from the ids and the configured
                            // maximum history depth. It is appended before the key is made, so a
                            // change of that setting also misses the cache.
                            filterString += ts.getStartTonerLevelFilter(deviceId, tonerId, arp.getAgentData().getConfigHandler().getSystemConfig().getMaxLevelHistoryDeep());
                            String orignal = "" + deviceId + tonerId + periodyear + periodmonth + periodstart + periodend + filterString;
                            boolean queryDB = false;
                            ch = cd.getCacheEntry("levelHistory");
                            if (ch.filter != null && ch.data != null) {
                                if (orignal.equals(ch.filter.toString())) {
                                    orh = (HistoryList) ch.data;
                                } else {
                                    queryDB = true;
                                }
                            } else {
                                queryDB = true;
                            }
                            if (arp.hasParameter("clear")) {
                                queryDB = true;
                            }
                            if (queryDB) {
                                // The extended filter text, not the plain one, goes to the query.
                                orh = ts.getTonerLevelHistory(ur, deviceId, tonerId, periodyear, periodmonth, periodstart, periodend, filtered, filterString);
                                cd.setCacheEntry("levelHistory", orignal, orh);

                            }
                            int last = arp.start + arp.limit;
                            jres.total = orh.size();
                            if (last > jres.total) {
                                last = jres.total;
                            }

                            if (arp.sorts.size() > 0) {
                                orh.sortBy(arp.sorts);
                            }
                            jres.setData(orh.subList(arp.start, last));

                        } catch (Exception e) {
                            ec.handleException(e);
                        }
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Chart data for toner levels. The ids are read, but no filtered flag is tracked.
                case "/levelGraphicalHistory":
                    try {
                        jres = new JSONResult(request, response);
                        String deviceId = null;
                        String tonerId = null;

                        if (arp.hasParameter("deviceId")) {
                            deviceId = arp.getParameter("deviceId");
                        }

                        if (arp.hasParameter("tonerId")) {
                            tonerId = arp.getParameter("tonerId");
                        }
                        try {
                            HistoryList orh = null;
                            TonerStatistics ts;
                            ts = new TonerStatistics(arp.getAgentData().getStoreHandler());
                            String filterString = arp.getFilterString();
                            boolean queryDB = false;
                            // startDate takes the place of periodstart in both the key and the
                            // query.
                            Date startDate;
                            // the graphical history always covers the last three years
                            Calendar cal = Calendar.getInstance();
                            cal.add(Calendar.YEAR, -3);
                            startDate = cal.getTime();
                            filterString += ts.getStartTonerLevelFilter(deviceId, tonerId, arp.getAgentData().getConfigHandler().getSystemConfig().getMaxLevelHistoryDeep());
                            // The key includes startDate and the extended filter text.
                            String orignal = "" + deviceId + tonerId + periodyear + periodmonth + startDate + periodend + filterString;
                            // Cached under "levelHistoryG", apart from the tabular level history.
                            ch = cd.getCacheEntry("levelHistoryG");
                            if (ch.filter != null && ch.data != null) {
                                if (orignal.equals(ch.filter.toString())) {
                                    orh = (HistoryList) ch.data;
                                } else {
                                    queryDB = true;
                                }
                            } else {
                                queryDB = true;
                            }
                            if (arp.hasParameter("clear")) {
                                queryDB = true;
                            }
                            if (queryDB) {

                                // Passed the extended filter text and a final true argument.
                                // periodstart is not used.
                                orh = ts.getTonerGraphicalHistory(ur, deviceId, tonerId, periodyear, periodmonth, startDate, periodend, filterString, true);
                                cd.setCacheEntry("levelHistoryG", orignal, orh);

                            }

                            int last = arp.start + arp.limit;
                            jres.total = orh.size();
                            if (last > jres.total) {
                                last = jres.total;
                            }

                            // The full list is sent without sorting or slicing, and total still
                            // reports its size.
                            jres.setData(orh);

                        } catch (Exception e) {
                            ec.handleException(e);
                        }
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Alert history is per device only, so filtered follows deviceId alone.
                case "/alertHistory":
                    try {
                        jres = new JSONResult(request, response);
                        String deviceId = null;
                        boolean filtered = false;

                        if (arp.hasParameter("deviceId")) {
                            deviceId = arp.getParameter("deviceId");
                            filtered = true;
                        }

                        try {
                            HistoryList orh = null;
                            DeviceStatistics ts;
                            String filterString = arp.getFilterString();
                            // For deviceId "3" with defaults and an empty filter, the key is
                            // "300nullnull".
                            String orignal = "" + deviceId + periodyear + periodmonth + periodstart + periodend + filterString;
                            boolean queryDB = false;
                            ch = cd.getCacheEntry("alertHistory");
                            if (ch.filter != null && ch.data != null) {
                                if (orignal.equals(ch.filter.toString())) {
                                    orh = (HistoryList) ch.data;
                                } else {
                                    queryDB = true;
                                }
                            } else {
                                queryDB = true;
                            }
                            if (arp.hasParameter("clear")) {
                                queryDB = true;
                            }
                            if (queryDB) {
                                ts = new DeviceStatistics(arp.getAgentData().getStoreHandler());
                                // The filtered flag and the plain filter text go to the alert
                                // query.
                                orh = ts.getAlertHistory(ur, deviceId, periodyear, periodmonth, periodstart, periodend, filtered, filterString);
                                cd.setCacheEntry("alertHistory", orignal, orh);

                            }
                            int last = arp.start + arp.limit;
                            jres.total = orh.size();
                            if (last > jres.total) {
                                last = jres.total;
                            }

                            if (arp.sorts.size() > 0) {
                                orh.sortBy(arp.sorts);
                            }
                            jres.setData(orh.subList(arp.start, last));

                        } catch (Exception e) {
                            ec.handleException(e);
                        }
                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Exports toner order history. Ids and the filtered flag are worked out as in the
                // listing branch, then the format is chosen.
                case "/exportOrderHistory":
                    try {
                        String fext = ".csv";
                        RenderType rt = RenderType.csv;
                        String deviceId = null;
                        String tonerId = null;
                        boolean filtered = false;

                        if (arp.hasParameter("deviceId")) {
                            deviceId = arp.getParameter("deviceId");
                            filtered = true;
                        }

                        if (arp.hasParameter("tonerId")) {
                            tonerId = arp.getParameter("tonerId");
                            filtered = true;
                        }

                        if (arp.getParameter("format").equals("excel")) {
                            rt = RenderType.excel;
                            fext = ".xlsx";
                        }
                        jres = new JSONResult(request, response);
                        String fname = "OrderHistory_" + StringUtils.FormatDateTimeShort(new Date());
                        jres.fileName = tempPath + "/" + fname + fext;

                        OutputStream fs = new FileOutputStream(jres.fileName);
                        TonerStatistics ts = new TonerStatistics(arp.getAgentData().getStoreHandler());
                        // The helper writes the whole history to the stream. This branch reads no
                        // cache entry.
                        ts.exportTonerOrderHistory(ur, deviceId, tonerId, periodyear, periodmonth, periodstart, periodend, filtered, arp.getFilterString(), fs, fname, rt);
                        fs.close();
                        jres.success = true;

                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Counter history export, with no ids and false as the boolean argument.
                case "/exportCounterHistory":
                    try {
                        String fext = ".csv";
                        RenderType rt = RenderType.csv;

                        if (arp.getParameter("format").equals("excel")) {
                            rt = RenderType.excel;
                            fext = ".xlsx";
                        }
                        jres = new JSONResult(request, response);
                        String fname = "ClicksHistory_" + StringUtils.FormatDateTimeShort(new Date());
                        jres.fileName = tempPath + "/" + fname + fext;

                        OutputStream fs = new FileOutputStream(jres.fileName);
                        CounterStatistics ts = new CounterStatistics(arp.getAgentData().getStoreHandler());
                        ts.exportCounterHistory(ur, periodyear, periodmonth, periodstart, periodend, false, arp.getFilterString(), fs, fname, rt);
                        fs.close();
                        jres.success = true;

                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Re-reads periodStart alone, as /counterLevelHistory does, so a lone start date
                // is honoured here too.
                case "/exportCounterLevelHistory":
                    try {
                        if (arp.hasParameter("periodStart")) {
                            periodstart = arp.getParameterAsDate("periodStart");
                        }
                        String fext = ".csv";
                        RenderType rt = RenderType.csv;

                        if (arp.getParameter("format").equals("excel")) {
                            rt = RenderType.excel;
                            fext = ".xlsx";
                        }
                        jres = new JSONResult(request, response);
                        String fname = "CounterHistory_" + StringUtils.FormatDateTimeShort(new Date());
                        jres.fileName = tempPath + "/" + fname + fext;

                        OutputStream fs = new FileOutputStream(jres.fileName);
                        CounterStatistics ts = new CounterStatistics(arp.getAgentData().getStoreHandler());
                        ts.exportCounterLevelHistory(ur, periodyear, periodmonth, periodstart, periodend, false, arp.getFilterString(), fs, fname, rt);
                        fs.close();
                        jres.success = true;

                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Change history export, with the same id handling as /changeHistory.
                case "/exportChangeHistory":
                    try {
                        String fext = ".csv";
                        RenderType rt = RenderType.csv;

                        String deviceId = null;
                        String tonerId = null;
                        boolean filtered = false;

                        if (arp.hasParameter("deviceId")) {
                            deviceId = arp.getParameter("deviceId");
                            filtered = true;
                        }

                        if (arp.hasParameter("tonerId")) {
                            tonerId = arp.getParameter("tonerId");
                            filtered = true;
                        }

                        if (arp.getParameter("format").equals("excel")) {
                            rt = RenderType.excel;
                            fext = ".xlsx";
                        }
                        jres = new JSONResult(request, response);
                        String fname = "ChangeHistory_" + StringUtils.FormatDateTimeShort(new Date());
                        jres.fileName = tempPath + "/" + fname + fext;

                        OutputStream fs = new FileOutputStream(jres.fileName);
                        TonerStatistics ts = new TonerStatistics(arp.getAgentData().getStoreHandler());
                        ts.exportTonerChangeHistory(ur, deviceId, tonerId, periodyear, periodmonth, periodstart, periodend, filtered, arp.getFilterString(), fs, fname, rt);
                        fs.close();
                        jres.success = true;

                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Level history export, with the same id handling as /levelHistory.
                case "/exportLevelHistory":
                    try {
                        String fext = ".csv";
                        RenderType rt = RenderType.csv;

                        String deviceId = null;
                        String tonerId = null;
                        boolean filtered = false;

                        if (arp.hasParameter("deviceId")) {
                            deviceId = arp.getParameter("deviceId");
                            filtered = true;
                        }

                        if (arp.hasParameter("tonerId")) {
                            tonerId = arp.getParameter("tonerId");
                            filtered = true;
                        }

                        if (arp.getParameter("format").equals("excel")) {
                            rt = RenderType.excel;
                            fext = ".xlsx";
                        }
                        jres = new JSONResult(request, response);
                        String fname = "LevelHistory_" + StringUtils.FormatDateTimeShort(new Date());
                        jres.fileName = tempPath + "/" + fname + fext;

                        OutputStream fs = new FileOutputStream(jres.fileName);
                        TonerStatistics ts = new TonerStatistics(arp.getAgentData().getStoreHandler());
                        String filterString = arp.getFilterString();
                        // The start-level clause is added only when a deviceId is given, whereas
                        // /levelHistory adds it in every case.
                        if (!StringUtils.isNullOrEmpty(deviceId)) {
                            filterString += ts.getStartTonerLevelFilter(deviceId, tonerId, arp.getAgentData().getConfigHandler().getSystemConfig().getMaxLevelHistoryDeep());
                        }
                        ts.exportTonerLevelHistory(ur, deviceId, tonerId, periodyear, periodmonth, periodstart, periodend, filtered, filterString, fs, fname, rt);
                        fs.close();
                        jres.success = true;

                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // Alert history export, filtered by device only.
                case "/exportAlertHistory":
                    try {
                        String fext = ".csv";
                        RenderType rt = RenderType.csv;

                        String deviceId = null;
                        boolean filtered = false;

                        if (arp.hasParameter("deviceId")) {
                            deviceId = arp.getParameter("deviceId");
                            filtered = true;
                        }

                        if (arp.getParameter("format").equals("excel")) {
                            rt = RenderType.excel;
                            fext = ".xlsx";
                        }
                        jres = new JSONResult(request, response);
                        String fname = "AlertHistory_" + StringUtils.FormatDateTimeShort(new Date());
                        jres.fileName = tempPath + "/" + fname + fext;

                        OutputStream fs = new FileOutputStream(jres.fileName);
                        DeviceStatistics ts = new DeviceStatistics(arp.getAgentData().getStoreHandler());
                        // The filtered flag and the plain filter text go to the export, as in the
                        // listing branch.
                        ts.exportAlertHistory(ur, deviceId, periodyear, periodmonth, periodstart, periodend, filtered, arp.getFilterString(), fs, fname, rt);
                        fs.close();
                        jres.success = true;

                    } catch (Exception e) {
                        ec.handleException(e);
                    }
                    break;
                // An unknown path becomes an exception carrying the localized invalid-call text
                // with the path inserted, so it flows through the collector like any other error.
                default:
                    try {
                        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, pathinfo));
                    } catch (Exception e) {
                        ec.handleException(e, false);
                    }
                    break;
            }
        }
        // Any recorded error, whether from parsing, login or a branch, discards the partial
        // result. A fresh one is built with the last message, its nested message and the full
        // error list as data.
        if (ec.hasError()) {
            jres = new JSONResult(request, response);
            jres.success = false;
            jres.message = ec.lastMessage;
            jres.nestedMessage = ec.lastError.getNestedMessage();
            jres.setData(ec.getErrors());

            try {
                // If writing the JSON fails, a plain HTTP 500 with the last message is sent
                // instead.
                jres.stream2Json();
            } catch (Exception e) {
                ec.handleException(e);
                response.sendError(500, ec.lastMessage);
            }

        } else {
            try {
                // No error was recorded, so success is set here whatever the branch set. Export
                // branches already set it, while chart and list branches rely on this line.
                jres.success = true;
                jres.message = "success";
                jres.stream2Json();
            } catch (Exception e) {
                ec.handleException(e);
                response.sendError(500, ec.lastMessage);
            }
        }

        try {
            // Releases the store handler used by the helpers. Every request except the ticket
            // download reaches this point. Any exception here, including when arp was never built,
            // is ignored.
            arp.getAgentData().clearStoreHandler();
        } catch (Exception e) {

        }
    }
}
