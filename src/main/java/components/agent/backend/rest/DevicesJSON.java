/*
 * Serves a JSON interface over HTTP for network print devices, device groups, supply parts and the
 * filter lists built from them, choosing each action by a switch on the request's path info. Every
 * handler first builds an AgentRequestParams from the request. If that throws, no case runs and
 * only the error is reported. Each case either fills a JSONResult or records an exception in a
 * per-request ErrorCollector, and one shared tail after the switch writes either an error
 * JSONResult built from the collector or the case's result. The successful GET admin cases instead
 * write a plain-text count and return early. Changes go through the agent data's device handler
 * and store handler.
 */
package components.agent.backend.rest;

import components.agent.backend.AgentRequestParams;
import components.agent.manager.AgentManager;
import components.base.error.ErrorCollector;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.JSONResult;
import components.common.backend.StreamUtils;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.common.contacts.Contact;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.common.objects.StringValue;
import components.common.tplRenderer.RenderType;
import components.core.backend.AgentLocalization;
import components.core.device.DeviceGroup;
import components.core.device.DeviceInfoShort;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.TCounterRow;
import components.core.device.list.DeviceList;
import components.core.device.list.SupplyPartList;
import components.core.interfaces.CommandEnum;
import components.core.locale.ThreadLocalizer;
import components.core.netscan.ScanResult;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * One servlet instance answers every request, so the handler methods keep all per-request state in
 * local variables and share only the login provider field.
 */
public class DevicesJSON extends HttpServlet {
  /**
   * Resolves the caller's UserLogin. Its manageDevices and manageConfig flags gate the admin
   * cases, and the login is handed to getByUser and the filter builders to narrow what the caller
   * sees.
   */
  public IBackendLogin agentLogin;

  /**
   * The servlet has no no-argument constructor, so it must be created in code and handed its login
   * provider.
   */
  public DevicesJSON(final IBackendLogin mAgentLogin) {
    agentLogin = mAgentLogin;
  }

  /**
   * Handles reads and the admin batch updates. Each case either sets jr or records an error in ec,
   * and the tail after the switch decides what is written. Successful admin cases bypass that tail
   * by writing a text count and returning.
   */
  @Override
  public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    try {
      // Resets the worker thread to normal priority; if that cannot be done, the exception is
      // ignored and the request goes on.
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
    } catch (final Exception e) {}

    final String UrlMapping = request.getPathInfo();
    // Read before the switch for the export cases, which write their files under this session
    // directory. Because toString is called on it directly, the session must already hold this
    // attribute for any GET to proceed.
    final String sessionTemp = request.getSession().getAttribute("sessionTemp").toString();
    // Collects every exception raised while serving this request. hasError after the switch
    // chooses between the error reply and the normal one.
    final ErrorCollector ec = new ErrorCollector(LogManager.logger);
    JSONResult jr = null;
    AgentRequestParams arp = null;
    // Runs before the switch, so localized texts read through ThreadLocalizer inside the cases
    // come after it.
    AgentLocalization.setupLocale(request);
    if (RuntimeUtils.getInstance().logRestRequests) {
      LogManager.logger.getLog().info(request.toString());
    }

    try {
      // Parses parameters, paging, sorts and filters. If this throws, arp stays null, the whole
      // switch is skipped and the error tail answers.
      arp = new AgentRequestParams(request);
      if (RuntimeUtils.getInstance().logRestParams) {
        LogManager.logger.getLog().info(arp.toString());
      }
    } catch (final Exception e) {
      ec.handleException(e);
      LogManager.logger.getLog().info(request.toString());
    }

    if (arp != null) {
      // Matches the exact path info. Any unmatched path reaches the default case, which records
      // the localized invalidRestCall text formatted with the path.
      switch (UrlMapping) {
        case "/admin/setDeviceGroupId":
          try {
            // Only logins with manageDevices may reassign groups. The thrown exception is caught
            // below and reported through the error tail like any other.
            if (!agentLogin.getLogin(request).manageDevices) {
              throw new Exception("You do not have the required access rights to call this function!");
            }
            if (!arp.hasParameter("groupId")) {
              throw new Exception("Required Parameters: groupId");
            }
            final String newGroupId = arp.getParameter("groupId");
            int updatedDevices = 0;

            // Works on the print devices matched by the request filters, without getByUser
            // narrowing. Each device is stamped and persisted inside the loop, so if a later one
            // fails, the earlier ones are already saved.
            for (final NetworkDevice tempDev : arp.getAgentData().getDeviceHandler().getPrintDevices().getFiltered(arp.filters)) {
              tempDev.groupId = newGroupId;
              tempDev.updateTimestamp();
              arp.getAgentData().getStoreHandler().persistDevice(tempDev);
              updatedDevices++;
            }
            response.setStatus(HttpServletResponse.SC_OK);
            // Writes the count as plain text and returns, skipping the JSON tail. For example,
            // three matching devices give "Updated DeviceGroupId for 3 device records".
            response.getOutputStream().write(new String("Updated DeviceGroupId for " + updatedDevices + " device records").getBytes());
            return;
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Same loop as setDeviceGroupId, but it writes "0", the id that getGroupsFilter and
        // getGroupsUser list as the no-group entry.
        case "/admin/resetDeviceGroupId":
          try {
            if (!agentLogin.getLogin(request).manageDevices) {
              throw new Exception("You do not have the required access rights to call this function!");
            }
            int updatedDevices = 0;

            for (final NetworkDevice tempDev : arp.getAgentData().getDeviceHandler().getPrintDevices().getFiltered(arp.filters)) {
              tempDev.groupId = "0";
              tempDev.updateTimestamp();
              arp.getAgentData().getStoreHandler().persistDevice(tempDev);
              updatedDevices++;
            }
            response.setStatus(HttpServletResponse.SC_OK);
            response.getOutputStream().write(new String("Reset DeviceGroupId for " + updatedDevices + " device records").getBytes());
            return;
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Stores the id in contactId, the same field that the PUT getDeviceList case fills from
        // the submitted locationId.
        case "/admin/setLocationId":
          try {
            if (!agentLogin.getLogin(request).manageDevices) {
              throw new Exception("You do not have the required access rights to call this function!");
            }
            if (!arp.hasParameter("locationId")) {
              throw new Exception("Required Parameters: locationId");
            }
            final String locationId = arp.getParameter("locationId");
            int updatedDevices = 0;

            for (final NetworkDevice tempDev : arp.getAgentData().getDeviceHandler().getPrintDevices().getFiltered(arp.filters)) {
              tempDev.contactId = locationId;
              tempDev.updateTimestamp();
              arp.getAgentData().getStoreHandler().persistDevice(tempDev);
              updatedDevices++;
            }
            response.setStatus(HttpServletResponse.SC_OK);
            response.getOutputStream().write(new String("Updated LocationId for " + updatedDevices + " device records").getBytes());
            return;
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Resets contactId to "-1", the id that getContactLocationsFilter uses for the customer
        // contact itself.
        case "/admin/resetLocationId":
          try {
            if (!agentLogin.getLogin(request).manageDevices) {
              throw new Exception("You do not have the required access rights to call this function!");
            }
            int updatedDevices = 0;

            for (final NetworkDevice tempDev : arp.getAgentData().getDeviceHandler().getPrintDevices().getFiltered(arp.filters)) {
              tempDev.contactId = "-1";
              tempDev.updateTimestamp();
              arp.getAgentData().getStoreHandler().persistDevice(tempDev);
              updatedDevices++;
            }
            response.setStatus(HttpServletResponse.SC_OK);
            response.getOutputStream().write(new String("Reset LocationId for " + updatedDevices + " device records").getBytes());
            return;
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // The count is the number of filtered devices passed to removeDuplicateSupplies, not the
        // number of supplies removed. This case persists nothing itself.
        case "/admin/cleanDuplicateSupplies":

          try {
            if (!agentLogin.getLogin(request).manageDevices) {
              throw new Exception("You do not have the required access rights to call this function!");
            }
            int updatedDevices = 0;

            for (final NetworkDevice tempDev : arp.getAgentData().getDeviceHandler().getPrintDevices().getFiltered(arp.filters)) {
              arp.getAgentData().getDeviceHandler().removeDuplicateSupplies(tempDev);
              updatedDevices++;
            }
            response.setStatus(HttpServletResponse.SC_OK);
            response.getOutputStream().write(new String("Cleaned Supplies for " + updatedDevices + " device records").getBytes());
            return;
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        case "/admin/cleanDuplicateLocations":
          try {
            // This case checks manageConfig rather than manageDevices, and it works on contacts
            // with no device filters. The number written is what removeDuplicateLocations returns.
            if (!agentLogin.getLogin(request).manageConfig) {
              throw new Exception("You do not have the required access rights to call this function!");
            }
            final int removedLocations = arp.getAgentData().getContactHandler().removeDuplicateLocations();
            response.setStatus(HttpServletResponse.SC_OK);
            response.getOutputStream().write(new String("Cleaned " + removedLocations + " duplicate locations").getBytes());
            return;
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        case "/admin/resetSuppliesList":
          try {
            if (!agentLogin.getLogin(request).manageDevices) {
              throw new Exception("You do not have the required access rights to call this function!");
            }
            // Unlike the other admin cases, this one answers through the JSON tail, so the client
            // gets a JSONResult with success set instead of a text count.
            jr = new JSONResult(request, response);
            arp.getAgentData().getDeviceHandler().resetSuppliesList();
            jr.success = true;
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Returns DeviceInfoShort entries for the devices the login may see, with total set to the
        // full count before any paging.
        case "/getDeviceList":
          try {
            jr = new JSONResult(request, response);
            DeviceList data = null;
            int endIndex = 0;
            final UserLogin login = agentLogin.getLogin(request);
            final List<DeviceInfoShort> devices = new ArrayList<>();
            data = arp.getAgentData().getDeviceHandler().getPrintDevices().getByUser(login);
            // Paging applies only when start is zero or more and limit is positive; otherwise
            // endIndex stays 0. For example, start 20, limit 10 and 25 devices give endIndex 30,
            // which is clipped to 25, so entries 20 to 24 are returned while total reports 25.
            if (arp.start > -1 && arp.limit > 0) {
              endIndex = arp.start + arp.limit;
            }
            jr.total = data.size();
            if (endIndex > jr.total) {
              endIndex = jr.total;
            }

            // An endIndex of 0 takes the full-list branch. That happens when no paging was sent,
            // and also when the list is empty.
            if (endIndex > 0) {
              for (final NetworkDevice device : data.subList(arp.start, endIndex)) {
                // Each device is wrapped in a DeviceInfoShort, whereas the printDevices cases
                // return the NetworkDevice objects themselves.
                devices.add(new DeviceInfoShort(device));
              }
            } else {
              for (final NetworkDevice device : data) {
                devices.add(new DeviceInfoShort(device));
              }
            }
            jr.data = devices;
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Looks the device up by id, once for the null check and once more to add it. An unknown
        // id becomes an error rather than an empty list. total is set to 1 first, but an error
        // replaces the whole reply anyway.
        case "/getDevice":
          try {
            jr = new JSONResult(request, response);
            if (arp.hasParameter("deviceId")) {
              jr.total = 1;
              if (arp.getAgentData().getDeviceHandler().getDeviceById(arp.getParameter("deviceId")) != null) {
                jr.data.add(arp.getAgentData().getDeviceHandler().getDeviceById(arp.getParameter("deviceId")));
              } else {
                throw new Exception("The requested device does not exit.");
              }
            } else {
              throw new Exception("Required Parameters: deviceId");
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // A managed parameter picks the managed or the unmanaged list, and its absence picks all
        // print devices. Each list is narrowed by user, then by filters if any are sent. total is
        // counted after filtering, and the whole list is returned without paging.
        case "/printDevices":
          try {
            jr = new JSONResult(request, response);
            DeviceList data = null;
            final UserLogin login = agentLogin.getLogin(request);
            if (arp.hasParameter("managed")) {
              if (arp.getParameterAsBoolean("managed")) {
                data = arp.getAgentData().getDeviceHandler().getManagedDevices().getByUser(login);
                if (arp.filters.size() > 0) {
                  data = data.getFiltered(arp.filters);
                }
                jr.total = data.size();
              } else {
                data = arp.getAgentData().getDeviceHandler().getUnmanagedDevices().getByUser(login);
                if (arp.filters.size() > 0) {
                  data = data.getFiltered(arp.filters);
                }
                jr.total = data.size();
              }
            } else {
              data = arp.getAgentData().getDeviceHandler().getPrintDevices().getByUser(login);
              if (arp.filters.size() > 0) {
                data = data.getFiltered(arp.filters);
              }
              jr.total = data.size();
            }
            if (arp.sorts.size() > 0) {
              // Sorting runs last, after total is taken, and only when sort keys were sent.
              data.sortBy(arp.sorts);
            }
            jr.data = data;
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Selects the list the same way as printDevices but always slices from start to start plus
        // limit, clipped to the filtered size. For example, start 40, limit 20 and 50 matches give
        // subList(40, 50) with total 50.
        case "/printDevicesPaging":
          try {
            jr = new JSONResult(request, response);
            DeviceList data = null;
            int endIndex = 0;
            final UserLogin login = agentLogin.getLogin(request);
            if (arp.hasParameter("managed")) {
              if (arp.getParameterAsBoolean("managed")) {
                data = arp.getAgentData().getDeviceHandler().getManagedDevices().getByUser(login);
                if (arp.filters.size() > 0) {
                  data = data.getFiltered(arp.filters);
                }
                endIndex = arp.start + arp.limit;
                jr.total = data.size();
                if (endIndex > jr.total) {
                  endIndex = jr.total;
                }
              } else {
                data = arp.getAgentData().getDeviceHandler().getUnmanagedDevices().getByUser(login);
                if (arp.filters.size() > 0) {
                  data = data.getFiltered(arp.filters);
                }
                endIndex = arp.start + arp.limit;
                jr.total = data.size();
                if (endIndex > jr.total) {
                  endIndex = jr.total;
                }
              }
            } else {
              data = arp.getAgentData().getDeviceHandler().getPrintDevices().getByUser(login);
              if (arp.filters.size() > 0) {
                data = data.getFiltered(arp.filters);
              }
              endIndex = arp.start + arp.limit;
              jr.total = data.size();
              if (endIndex > jr.total) {
                endIndex = jr.total;
              }
            }
            // Sorting runs before subList, so the page is cut from the sorted order rather than
            // the stored order.
            if (arp.sorts.size() > 0) {
              data.sortBy(arp.sorts);
            }
            jr.data = data.subList(arp.start, endIndex);
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Returns the whole found-other list as is, with no user narrowing, filters, sorting or
        // total.
        case "/foundOtherDevices":
          try {
            jr = new JSONResult(request, response);
            jr.data = arp.getAgentData().getDeviceHandler().getFoundOtherDevices();
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Filters, counts, sorts and then slices, in the same order as printDevicesPaging, but
        // without narrowing by user.
        case "/foundOtherDevicesPaging":
          try {
            jr = new JSONResult(request, response);
            DeviceList data = null;
            int endIndex = 0;
            if (arp.filters.size() > 0) {
              data = arp.getAgentData().getDeviceHandler().getFoundOtherDevices().getFiltered(arp.filters);
            } else {
              data = arp.getAgentData().getDeviceHandler().getFoundOtherDevices();
            }
            endIndex = arp.start + arp.limit;
            jr.total = data.size();
            if (endIndex > jr.total) {
              endIndex = jr.total;
            }
            if (arp.sorts.size() > 0) {
              data.sortBy(arp.sorts);
            }

            jr.data = data.subList(arp.start, endIndex);
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Returns the whole found-print list unchanged, like foundOtherDevices.
        case "/foundPrintDevices":
          try {
            jr = new JSONResult(request, response);
            jr.data = arp.getAgentData().getDeviceHandler().getFoundPrintDevices();
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Same filter, count, sort and slice sequence as foundOtherDevicesPaging, applied to the
        // found print devices.
        case "/foundPrintDevicesPaging":
          try {
            jr = new JSONResult(request, response);
            DeviceList data = null;
            int endIndex = 0;
            if (arp.filters.size() > 0) {
              data = arp.getAgentData().getDeviceHandler().getFoundPrintDevices().getFiltered(arp.filters);
            } else {
              data = arp.getAgentData().getDeviceHandler().getFoundPrintDevices();
            }
            endIndex = arp.start + arp.limit;
            jr.total = data.size();
            if (endIndex > jr.total) {
              endIndex = jr.total;
            }
            if (arp.sorts.size() > 0) {
              data.sortBy(arp.sorts);
            }

            jr.data = data.subList(arp.start, endIndex);
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Returns the whole missing-print list unchanged, with no total or paging.
        case "/missingPrintDevices":
          try {
            jr = new JSONResult(request, response);
            jr.data = arp.getAgentData().getDeviceHandler().getMissingPrintDevices();
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Same filter, count, sort and slice sequence as the other paging cases, applied to the
        // missing print devices.
        case "/missingPrintDevicesPaging":
          try {
            jr = new JSONResult(request, response);
            DeviceList data = null;
            int endIndex = 0;
            if (arp.filters.size() > 0) {
              data = arp.getAgentData().getDeviceHandler().getMissingPrintDevices().getFiltered(arp.filters);
            } else {
              data = arp.getAgentData().getDeviceHandler().getMissingPrintDevices();
            }
            endIndex = arp.start + arp.limit;
            jr.total = data.size();
            if (endIndex > jr.total) {
              endIndex = jr.total;
            }
            if (arp.sorts.size() > 0) {
              data.sortBy(arp.sorts);
            }

            jr.data = data.subList(arp.start, endIndex);
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Copies the handler's parts into a new SupplyPartList, so the sort below reorders only
        // this new list.
        case "/supplyPartsPaging":
          try {
            jr = new JSONResult(request, response);
            final SupplyPartList data = new SupplyPartList();
            int endIndex = 0;
            if (arp.filters.size() > 0) {
              data.addAll(arp.getAgentData().getDeviceHandler().getSupplyParts().getFiltered(arp.filters));
            } else {
              data.addAll(arp.getAgentData().getDeviceHandler().getSupplyParts());
            }
            endIndex = arp.start + arp.limit;
            jr.total = data.size();
            if (endIndex > jr.total) {
              endIndex = jr.total;
            }

            // With no sort sent, it falls back to model ascending. The check below is then always
            // true, so pages follow model order by default.
            if (arp.sorts.size() == 0) {
              arp.sorts.put("model", "asc");
            }

            if (arp.sorts.size() > 0) {
              data.sortBy(arp.sorts);
            }
            jr.data = data.subList(arp.start, endIndex);
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;
        // jr is created before the try. An unknown device id therefore gives a successful reply
        // whose data is left as created, instead of an error.
        case "/inputTrays":
          jr = new JSONResult(request, response);
          try {
            if (!arp.hasParameter("deviceId")) {
              throw new LoggedException("Required Parameters: deviceId");
            }
            final NetworkDevice device = arp.getAgentData().getDeviceHandler().getDeviceById(arp.getParameter("deviceId"));
            if (device != null) {
              jr.data = device.printDevice.inputTrays;
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;
        // Same lookup as inputTrays but returns the output trays. An unknown id again answers
        // success without tray data.
        case "/outputTrays":
          jr = new JSONResult(request, response);
          try {
            if (!arp.hasParameter("deviceId")) {
              throw new LoggedException("Required Parameters: deviceId");
            }
            final NetworkDevice device = arp.getAgentData().getDeviceHandler().getDeviceById(arp.getParameter("deviceId"));
            if (device != null) {
              jr.data = device.printDevice.outputTrays;
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;
        // Takes the counter from getMaxCounter. If there is none, or it has no tCounter row, data
        // is left unset and the reply still succeeds. Otherwise the row is laid out by
        // getVerticalValues against the handler's tCounter names.
        case "/tCounters":
          jr = new JSONResult(request, response);
          try {
            if (!arp.hasParameter("deviceId")) {
              throw new LoggedException("Required Parameters: deviceId");
            }
            final NetworkDevice device = arp.getAgentData().getDeviceHandler().getDeviceById(arp.getParameter("deviceId"));
            if (device != null) {
              final PrintCounter counter = device.printDevice.counters.getMaxCounter();
              TCounterRow tCounter = null;
              if (counter != null) {
                tCounter = counter.tCounter;
              }
              if (tCounter != null) {
                jr.data = arp.getAgentData().getDeviceHandler().getTCounterNames().getVerticalValues(counter, tCounter);
              }
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Groups come from getDeviceGroupsWithCounter, narrowed by the caller's login.
        case "/deviceGroups":
          try {
            final UserLogin userLogin = agentLogin.getLogin(request);
            jr = new JSONResult(request, response);
            jr.data = arp.getAgentData().getDeviceHandler().getDeviceGroupsWithCounter().getByUser(userLogin);
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // The manufacturer list is built per login, so each caller sees only the values from
        // devices their login allows.
        case "/getManufacturersFilter":

          try {
            jr = new JSONResult(request, response);
            final UserLogin login = agentLogin.getLogin(request);
            jr.data = arp.getAgentData().getDeviceHandler().getManufacturers(login);
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Without a manufacturer parameter, an empty string is passed to getModels together with
        // the login.
        case "/getModelsFilter":
          try {
            jr = new JSONResult(request, response);
            final UserLogin login = agentLogin.getLogin(request);
            if (arp.hasParameter("manufacturer")) {
              jr.data = arp.getAgentData().getDeviceHandler().getModels(arp.getParameter("manufacturer"), login);
            } else {
              jr.data = arp.getAgentData().getDeviceHandler().getModels("", login);
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // buildSupplyFilterMap is called before reading the manufacturers on every request.
        // getModelsSupplyFilter does not call it itself.
        case "/getManufacturersSupplyFilter":
          try {
            jr = new JSONResult(request, response);
            arp.getAgentData().getDeviceHandler().buildSupplyFilterMap();
            jr.data = arp.getAgentData().getDeviceHandler().getSupplyManufacturers();
          } catch (final Exception e) {
            ec.handleException(e);
          }

          break;

        // Without a manufacturer parameter, an empty string is passed; no login narrowing applies
        // to supply models.
        case "/getModelsSupplyFilter":
          try {
            jr = new JSONResult(request, response);
            if (arp.hasParameter("manufacturer")) {
              jr.data = arp.getAgentData().getDeviceHandler().getSupplyModels(arp.getParameter("manufacturer"));
            } else {
              jr.data = arp.getAgentData().getDeviceHandler().getSupplyModels("");
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Builds id and label pairs. The all entry with an empty id comes first, then "0" for no
        // group only when the login has no groups or includes group 0, then each group the login
        // may see. A login whose groups leave out "0" therefore gets no no-group entry.
        case "/getGroupsFilter":
          try {
            final UserLogin login = agentLogin.getLogin(request);
            jr = new JSONResult(request, response);
            jr.addData(new StringValue("", ThreadLocalizer.getRestLocalizer().all));
            if (!login.hasGroups() || login.hasGroup("0")) {
              jr.addData(new StringValue("0", ThreadLocalizer.getRestLocalizer().noGroup));
            }
            for (final DeviceGroup group : arp.getAgentData().getDeviceHandler().getDeviceGroups().getByUser(login)) {
              jr.addData(new StringValue(group.groupId, group.groupName));
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Lists the no-group entry and every device group, with no all entry and no narrowing by
        // login.
        case "/getGroupsUser":
          try {
            jr = new JSONResult(request, response);
            jr.addData(new StringValue("0", ThreadLocalizer.getRestLocalizer().noGroup));
            for (final DeviceGroup group : arp.getAgentData().getDeviceHandler().getDeviceGroups()) {
              jr.addData(new StringValue(group.groupId, group.groupName));
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Lists an all entry, then the customer under id "-1" with a leading "* " marker, then
        // each location keyed by contactId. Each label joins the contact number and company, so
        // contactNo 100 gives a label starting "100 - ".
        case "/getContactLocationsFilter":
          try {
            jr = new JSONResult(request, response);
            jr.addData(new StringValue("", ThreadLocalizer.getRestLocalizer().all));
            final Contact customer = arp.getAgentData().getContactHandler().getCustomer();
            jr.addData(new StringValue("-1", "* " + customer.contactNo + " - " + customer.company));
            for (final Contact location : arp.getAgentData().getContactHandler().getLocations()) {
              jr.addData(new StringValue(location.contactId, location.contactNo + " - " + location.company));
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Puts an all entry with an empty id and a none entry with id "none" ahead of the
        // per-login location values.
        case "/getLocationsFilter":
          try {
            jr = new JSONResult(request, response);
            final UserLogin login = agentLogin.getLogin(request);
            jr.addData(new StringValue("", ThreadLocalizer.getRestLocalizer().all));
            jr.addData(new StringValue("none", ThreadLocalizer.getRestLocalizer().none));
            jr.data.addAll(arp.getAgentData().getDeviceHandler().getLocations(login));
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Same all and none entries, followed by the contract numbers for this login.
        case "/getContractNoFilter":
          try {
            jr = new JSONResult(request, response);
            final UserLogin login = agentLogin.getLogin(request);
            jr.addData(new StringValue("", ThreadLocalizer.getRestLocalizer().all));
            jr.addData(new StringValue("none", ThreadLocalizer.getRestLocalizer().none));
            jr.data.addAll(arp.getAgentData().getDeviceHandler().getContractNos(login));
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Same all and none entries, followed by the cost centres for this login.
        case "/getCostCentersFilter":
          try {
            jr = new JSONResult(request, response);
            final UserLogin login = agentLogin.getLogin(request);
            jr.addData(new StringValue("", ThreadLocalizer.getRestLocalizer().all));
            jr.addData(new StringValue("none", ThreadLocalizer.getRestLocalizer().none));
            jr.data.addAll(arp.getAgentData().getDeviceHandler().getCostCenters(login));
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Writes the export into the session temp directory and returns only the file path in the
        // reply. A format of excel switches to the excel renderer with .xlsx; any other value
        // keeps csv.
        case "/exportDeviceList":
          try {
            jr = new JSONResult(request, response);
            String fileExt = ".csv";
            RenderType renderType = RenderType.csv;
            if (arp.getParameter("format").equals("excel")) {
              renderType = RenderType.excel;
              fileExt = ".xlsx";
            }
            jr.fileName = sessionTemp + "/DeviceList_" + StringUtils.FormatDateTimeShort(new Date()) + fileExt;
            final OutputStream os = new FileOutputStream(jr.fileName);
            // The export applies the request filters and also receives the base name without
            // extension. The supplies export below takes no filters.
            arp.getAgentData().getDeviceHandler().exportDeviceList(os, arp.filters, FileUtils.getFileNameWithoutExtension(jr.fileName), renderType);
            os.close();
            jr.success = true;
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Same file naming and format choice as the device export, with a SuppliesList prefix and
        // no filters.
        case "/exportSuppliesList":
          try {
            jr = new JSONResult(request, response);
            String fileExt = ".csv";
            RenderType renderType = RenderType.csv;
            if (arp.getParameter("format").equals("excel")) {
              renderType = RenderType.excel;
              fileExt = ".xlsx";
            }
            jr.fileName = sessionTemp + "/SuppliesList_" + StringUtils.FormatDateTimeShort(new Date()) + fileExt;
            final OutputStream os = new FileOutputStream(jr.fileName);
            arp.getAgentData().getDeviceHandler().exportSuppliesList(os, FileUtils.getFileNameWithoutExtension(jr.fileName), renderType);
            os.close();
            jr.success = true;
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // All three parameters are checked before the device lookup. An unknown device id is
        // skipped and the reply still succeeds. newLevel is read as an int and passed to
        // setActualLevel with the fixed extra arguments shown.
        case "/setTonerLevel":
          jr = new JSONResult(request, response);
          try {
            if (!arp.hasParameter("deviceId")) {
              throw new LoggedException("Required Parameters: deviceId");
            }
            if (!arp.hasParameter("tonerId")) {
              throw new LoggedException("Required Parameters: tonerId");
            }
            if (!arp.hasParameter("newLevel")) {
              throw new LoggedException("Required Parameters: newLevel");
            }
            final NetworkDevice device = arp.getAgentData().getDeviceHandler().getDeviceById(arp.getParameter("deviceId"));
            if (device != null) {
              device.printDevice.toners.getById(arp.getParameter("tonerId"))
                  .setActualLevel(arp.getParameterAsInt("newLevel"), true, null, false);
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Runs ResetSupplyOrder through the command handler with the device id, the toner id and
        // an empty extra argument. The returned text becomes the reply message, and the tail
        // replaces it with "success" only if it is empty.
        case "/clearTonerOrder":
          jr = new JSONResult(request, response);
          try {
            if (!arp.hasParameter("deviceId")) {
              throw new LoggedException("Required Parameters: deviceId");
            }
            if (!arp.hasParameter("tonerId")) {
              throw new LoggedException("Required Parameters: tonerId");
            }
            jr.message = arp.getAgentData().getCommandHandler().runCmd(CommandEnum.ResetSupplyOrder, arp.getParameter("deviceId"),
                arp.getParameter("tonerId"), "");
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Same command pattern, using CancelSupplyOrder.
        case "/cancelTonerOrder":
          jr = new JSONResult(request, response);
          try {
            if (!arp.hasParameter("deviceId")) {
              throw new LoggedException("Required Parameters: deviceId");
            }
            if (!arp.hasParameter("tonerId")) {
              throw new LoggedException("Required Parameters: tonerId");
            }
            jr.message = arp.getAgentData().getCommandHandler().runCmd(CommandEnum.CancelSupplyOrder, arp.getParameter("deviceId"),
                arp.getParameter("tonerId"), "");
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Same command pattern, using ResetSupplyChange.
        case "/clearTonerChange":
          jr = new JSONResult(request, response);
          try {
            if (!arp.hasParameter("deviceId")) {
              throw new LoggedException("Required Parameters: deviceId");
            }
            if (!arp.hasParameter("tonerId")) {
              throw new LoggedException("Required Parameters: tonerId");
            }
            jr.message = arp.getAgentData().getCommandHandler().runCmd(CommandEnum.ResetSupplyChange, arp.getParameter("deviceId"),
                arp.getParameter("tonerId"), "");
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Same command pattern, using ChangeSupply.
        case "/forceTonerChange":
          jr = new JSONResult(request, response);
          try {
            if (!arp.hasParameter("deviceId")) {
              throw new LoggedException("Required Parameters: deviceId");
            }
            if (!arp.hasParameter("tonerId")) {
              throw new LoggedException("Required Parameters: tonerId");
            }
            jr.message = arp.getAgentData().getCommandHandler().runCmd(CommandEnum.ChangeSupply, arp.getParameter("deviceId"),
                arp.getParameter("tonerId"), "");
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Same command pattern, using OrderSupply.
        case "/forceTonerOrder":
          jr = new JSONResult(request, response);
          try {
            if (!arp.hasParameter("deviceId")) {
              throw new LoggedException("Required Parameters: deviceId");
            }
            if (!arp.hasParameter("tonerId")) {
              throw new LoggedException("Required Parameters: tonerId");
            }
            jr.message = arp.getAgentData().getCommandHandler().runCmd(CommandEnum.OrderSupply, arp.getParameter("deviceId"),
                arp.getParameter("tonerId"), "");
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Same command pattern, using AcceptIncLevels.
        case "/acceptLevel":
          jr = new JSONResult(request, response);
          try {
            if (!arp.hasParameter("deviceId")) {
              throw new LoggedException("Required Parameters: deviceId");
            }
            if (!arp.hasParameter("tonerId")) {
              throw new LoggedException("Required Parameters: tonerId");
            }
            jr.message = arp.getAgentData().getCommandHandler().runCmd(CommandEnum.AcceptIncLevels, arp.getParameter("deviceId"),
                arp.getParameter("tonerId"), "");
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Looks the device up by id and hands it to swapDevice. When that returns, the reply
        // carries the localized successDeviceSwap text.
        case "/swapDevice":

          try {
            jr = new JSONResult(request, response);
            if (arp.hasParameter("deviceId")) {
              final String deviceId = arp.getParameter("deviceId");
              final NetworkDevice device = arp.getAgentData().getDeviceHandler().getDeviceById(deviceId);
              arp.getAgentData().getDeviceHandler().swapDevice(device);
              jr.message = ThreadLocalizer.getRestLocalizer().successDeviceSwap;
              jr.success = true;
            } else {
              throw new Exception("Missing Parameter deviceId");
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // The groups are created before jr exists. If creation throws, jr stays null and only the
        // error tail writes.
        case "/createGroupsFromLocations":
          try {
            arp.getAgentData().getDeviceHandler().createGroupsFromLocations(arp.getAgentData().getContactHandler().getLocations());
            jr = new JSONResult(request, response);
            jr.message = ThreadLocalizer.getRestLocalizer().successCreateDeviceGroups;
            jr.success = true;
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;
        // Calls cleanUnusedParts and reports success without any count.
        case "/cleanSuppliesList":
          try {
            jr = new JSONResult(request, response);
            arp.getAgentData().getDeviceHandler().cleanUnusedParts();
            jr.success = true;
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;
        default:
          try {
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, UrlMapping));
          } catch (final Exception ex) {
            ec.handleException(ex, false);
          }
      }
    }

    // A recorded error always wins over a partly filled jr. The reply carries the last message,
    // its nested message and all collected errors, with success false. If streaming that JSON also
    // throws, the servlet falls back to an HTTP 500 carrying the last message.
    if (ec.hasError()) {
      final JSONResult jrError = new JSONResult(request, response);
      jrError.success = false;
      jrError.message = ec.lastMessage;
      jrError.nestedMessage = ec.lastError.getNestedMessage();
      jrError.setData(ec.getErrors());
      try {
        jrError.stream2Json();
      } catch (final Exception e) {
        ec.handleException(e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ec.lastMessage);
      }
    } else {
      try {
        // success is forced true here, and an empty message becomes "success". Messages set by the
        // cases, such as command results, are kept.
        jr.success = true;
        if (StringUtils.isNullOrEmpty(jr.message)) {
          jr.message = "success";
        }
        jr.stream2Json();
      } catch (final Exception e) {
        ec.handleException(e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ec.lastMessage);
      }
    }
  }

  /**
   * Handles updates whose body is a serialized JSONResult. The body is read into rawData before
   * AgentRequestParams is built, and each case decodes it with JSONMapper into the element type it
   * expects.
   */
  @Override
  protected void doPut(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    final String UrlMapping = request.getPathInfo();
    final ErrorCollector ec = new ErrorCollector(LogManager.logger);
    JSONResult jr = null;
    AgentRequestParams arp = null;
    if (RuntimeUtils.getInstance().logRestRequests) {
      LogManager.logger.getLog().info(request.toString());
    }
    String rawData = "";
    try {
      // The body is read as a string first so that each case can decode it. If reading or parsing
      // throws, arp stays null and the switch is skipped.
      rawData = StreamUtils.getStringFromRequest(request);
      if (RuntimeUtils.getInstance().logRestParams) {
        LogManager.logger.getLog().info(rawData);
      }
      arp = new AgentRequestParams(request);
      if (RuntimeUtils.getInstance().logRestParams) {
        LogManager.logger.getLog().info(arp.toString());
      }
    } catch (final Exception e) {
      ec.handleException(e);
    }

    if (arp != null) {
      switch (UrlMapping) {
        case "/supplyParts":
        case "/supplyPartsPaging":
          try {
            // The decoded result becomes the reply itself, so the client receives back the parts
            // it sent once setReq and setResp tie it to this exchange.
            jr = (JSONResult<SupplyPart>) JSONMapper.fromJSON(rawData, JSONResult.class, SupplyPart.class);
            jr.setReq(request);
            jr.setResp(response);
            for (final SupplyPart part : (List<SupplyPart>) (List) jr.data) {
              // A part is matched by partId first, then by getByPart as a fallback. Only the
              // listed editable fields are copied onto the stored part, which is then stamped and
              // persisted.
              SupplyPart partDb = arp.getAgentData().getDeviceHandler().getSupplyParts().getById(part.partId);
              if (partDb == null) {
                partDb = arp.getAgentData().getDeviceHandler().getSupplyParts().getByPart(part);
              }
              partDb.supplyPartNo = part.supplyPartNo;
              partDb.supplyPartDescription = part.supplyPartDescription;
              partDb.supplyPagesReach = part.supplyPagesReach;
              partDb.supplyPagesCoverage = part.supplyPagesCoverage;
              partDb.orderSupply = part.orderSupply;
              partDb.querySupply = part.querySupply;
              partDb.allowInterpolate = part.allowInterpolate;
              partDb.forceInterpolate = part.forceInterpolate;
              partDb.updateTimestamp();
              arp.getAgentData().getStoreHandler().persistSupplyPart(partDb);
              // Open orders and supply inserts are updated from the submitted part, after the
              // stored part has been saved.
              arp.getAgentData().getDeviceHandler().updateOpenOrders(part);
              arp.getAgentData().getDeviceHandler().updateSupplyInserts(part);
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Applies a batch of DeviceInfoShort edits to stored devices, then rebuilds the reply as
        // the same paged list that GET getDeviceList returns. An unknown device id throws and
        // stops the batch, while devices earlier in the batch stay persisted.
        case "/getDeviceList":
          try {
            jr = new JSONResult(request, response);
            final UserLogin login = agentLogin.getLogin(request);
            final JSONResult<DeviceInfoShort> batchData = (JSONResult<DeviceInfoShort>) JSONMapper.fromJSON(rawData, JSONResult.class,
                DeviceInfoShort.class);
            for (final DeviceInfoShort obj : batchData.data) {
              // agentId comes from the request parameters, replacing any value in the body.
              obj.agentId = arp.agentId;
              final NetworkDevice deviceDb = arp.getAgentData().getDeviceHandler().getDeviceById(obj.deviceId);
              if (deviceDb != null) {
                final boolean oldManaged = deviceDb.managed;

                // Treat missing manufacturer and model as empty before comparing
                if (deviceDb.manufacturer == null) {
                  deviceDb.manufacturer = "";
                }
                if (obj.manufacturer == null) {
                  obj.manufacturer = "";
                }
                if (deviceDb.model == null) {
                  deviceDb.model = "";
                }
                if (obj.model == null) {
                  obj.model = "";
                }
                // Manufacturers are compared ignoring case, so a change in letter case alone is
                // ignored. A new value is stored in both manufacturer and cmanufacturer, while "-"
                // empties cmanufacturer and is itself stored as manufacturer.
                if (!deviceDb.manufacturer.equalsIgnoreCase(obj.manufacturer)) {
                  // "-" clears the custom manufacturer
                  if (obj.manufacturer.equals("-")) {
                    deviceDb.cmanufacturer = "";
                    deviceDb.manufacturer = obj.manufacturer;
                  } else {
                    deviceDb.cmanufacturer = obj.manufacturer;
                    deviceDb.manufacturer = obj.manufacturer;
                  }
                }
                // The model follows the same rule. For example, sending "-" leaves model as "-"
                // and cmodel empty.
                if (!deviceDb.model.equalsIgnoreCase(obj.model)) {
                  // "-" clears the custom model
                  if (obj.model.equals("-")) {
                    deviceDb.cmodel = "";
                    deviceDb.model = obj.model;
                  } else {
                    deviceDb.cmodel = obj.model;
                    deviceDb.model = obj.model;
                  }
                }

                // A change of the managed flag moves the device between the managed and unmanaged
                // lists and applies or removes its license through the agent's license handler.
                // Going unmanaged also sets isReachable to false, and each change is logged with
                // the login.
                if (oldManaged != obj.managed) {
                  if (oldManaged) {
                    arp.getAgentData().getDeviceHandler().getManagedDevices().removeById(deviceDb);
                    arp.getAgentData().getDeviceHandler().getUnmanagedDevices().add(deviceDb);
                    deviceDb.isReachable = false;
                    AgentManager.getInstance().getLicenseHandler(obj.agentId).removeLicense(deviceDb);
                    LogManager.logger.getLog().info("Device with ip: " + obj.ipAddress + " set to unmanaged state by user: " + login);
                  } else {
                    arp.getAgentData().getDeviceHandler().getUnmanagedDevices().removeById(deviceDb);
                    arp.getAgentData().getDeviceHandler().getManagedDevices().add(deviceDb);
                    AgentManager.getInstance().getLicenseHandler(obj.agentId).applyLicense(deviceDb);
                    LogManager.logger.getLog().info("Device with ip: " + obj.ipAddress + " set to managed state by user: " + login);
                  }
                }
                // The remaining editable fields are copied exactly as sent, and the submitted
                // locationId goes into contactId.
                deviceDb.location = obj.location;
                deviceDb.building = obj.building;
                deviceDb.floor = obj.floor;
                deviceDb.room = obj.room;
                deviceDb.contact = obj.contact;
                deviceDb.contractNo = obj.contractNo;
                deviceDb.contractType = obj.contractType;
                deviceDb.hostName = obj.hostName;
                deviceDb.ipAddress = obj.ipAddress;
                deviceDb.name = obj.name;
                deviceDb.contactId = obj.locationId;
                deviceDb.groupId = obj.groupId;
                deviceDb.servicePartner = obj.servicePartner;
                deviceDb.reference1 = obj.reference1;
                deviceDb.reference2 = obj.reference2;
                deviceDb.reference3 = obj.reference3;
                deviceDb.printDevice.serviceId = obj.serviceId;
                deviceDb.printDevice.costCentre = obj.costCentre;
                deviceDb.printDevice.inventoryNo = obj.inventoryNo;
                deviceDb.printDevice.operator = obj.operator;
                deviceDb.printDevice.printerName = obj.printerName;

                // updateLocationFromBFR runs after the fields are copied, and updateSnmpData runs
                // before the timestamp and persist. A non-empty nested message still lets the
                // device be saved, and the reply message becomes snmpSetFailed.
                deviceDb.updateLocationFromBFR();
                jr.nestedMessage = arp.getAgentData().getDeviceHandler().updateSnmpData(deviceDb);
                deviceDb.updateTimestamp();
                arp.getAgentData().getStoreHandler().persistDevice(deviceDb);
                // jr.nestedMessage is overwritten for every device, so only the last device's
                // result remains. An earlier failure still leaves message set to snmpSetFailed,
                // because nothing clears it.
                if (!StringUtils.isNullOrEmpty(jr.nestedMessage)) {
                  jr.message = ThreadLocalizer.getRestLocalizer().snmpSetFailed;
                }
                jr.addData(deviceDb);
              } else {
                throw new Exception("Unknown or invalid DeviceId submitted");
              }
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          // This block runs even if the update loop threw. It keeps the message and nested message
          // from the update and replaces jr with the decoded body, so fields other than data,
          // total and the messages come from the body. It then overwrites data and total with the
          // current list.
          try {
            final String updateMessage = jr.message;
            final String updateNestedMessage = jr.nestedMessage;
            jr = (JSONResult<DeviceInfoShort>) JSONMapper.fromJSON(rawData, JSONResult.class, DeviceInfoShort.class);
            jr.setReq(request);
            jr.setResp(response);
            jr.message = updateMessage;
            jr.nestedMessage = updateNestedMessage;
            DeviceList data = null;
            int endIndex = 0;
            final UserLogin login = agentLogin.getLogin(request);
            final List<DeviceInfoShort> devices = new ArrayList<>();
            data = arp.getAgentData().getDeviceHandler().getPrintDevices().getByUser(login);
            // Paging mirrors GET getDeviceList: with no positive limit, every visible device is
            // returned.
            if (arp.start > -1 && arp.limit > 0) {
              endIndex = arp.start + arp.limit;
            }
            jr.total = data.size();
            if (endIndex > jr.total) {
              endIndex = jr.total;
            }

            if (endIndex > 0) {
              for (final NetworkDevice device : data.subList(arp.start, endIndex)) {
                devices.add(new DeviceInfoShort(device));
              }
            } else {
              for (final NetworkDevice device : data) {
                devices.add(new DeviceInfoShort(device));
              }
            }
            jr.data = devices;
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Each submitted group gets the request agentId and fetchExtendedCounters set to 2. It is
        // then added if its groupId is unknown, or it replaces the stored group otherwise.
        case "/deviceGroups":
          try {
            jr = (JSONResult<DeviceGroup>) JSONMapper.fromJSON(rawData, JSONResult.class, DeviceGroup.class);
            jr.setReq(request);
            jr.setResp(response);
            for (final DeviceGroup obj : (List<DeviceGroup>) (List) jr.data) {
              obj.agentId = arp.agentId;
              obj.fetchExtendedCounters = 2;
              final DeviceGroup groupDb = arp.getAgentData().getDeviceHandler().getGroupById(obj.groupId);
              // A new group gets setDefaults and is added to the list before it is persisted. If
              // the creating login is limited to groups, the new id is added to that login and the
              // login is persisted too.
              if (groupDb == null) {
                final UserLogin login = agentLogin.getLogin(request);
                obj.setDefaults();
                obj.updateTimestamp();
                arp.getAgentData().getDeviceHandler().getDeviceGroups().add(obj);
                arp.getAgentData().getStoreHandler().persistDeviceGroup(obj);
                if (login.hasGroups()) {
                  login.addGroup(obj.groupId);
                  login.updateTimestamp();
                  arp.getAgentData().getStoreHandler().persistLogin(login);
                }
              } else {
                obj.updateTimestamp();
                arp.getAgentData().getDeviceHandler().getDeviceGroups().replace(obj);
                arp.getAgentData().getStoreHandler().persistDeviceGroup(obj);
              }
              // The list is re-sorted by name after each group, so the group lists served by GET
              // come out in name order.
              arp.getAgentData().getDeviceHandler().getDeviceGroups().sortByName();

            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // All these paths share one update. Each NetworkDevice in the body gets the request
        // agentId and updateLocationFromBFR, then its SNMP data is pushed and it is merged by
        // updateDeviceBean under the login name and persisted. The reply lists the devices
        // returned by updateDeviceBean.
        case "/printDevices":
        case "/printDevicesPaging":
        case "/foundPrintDevices":
        case "/missingPrintDevices":
        case "/foundPrintDevicesPaging":
        case "/missingPrintDevicesPaging":
          try {
            jr = new JSONResult(request, response);
            final UserLogin login = agentLogin.getLogin(request);
            final JSONResult<NetworkDevice> jObj = (JSONResult<NetworkDevice>) JSONMapper.fromJSON(rawData, JSONResult.class,
                NetworkDevice.class);
            for (final NetworkDevice obj : jObj.data) {
              obj.agentId = arp.agentId;
              obj.updateLocationFromBFR();
              // updateSnmpData runs on the submitted object before the merge. As in getDeviceList,
              // only the last device's nested message remains, and any failure sets snmpSetFailed.
              jr.nestedMessage = arp.getAgentData().getDeviceHandler().updateSnmpData(obj);
              if (!StringUtils.isNullOrEmpty(jr.nestedMessage)) {
                jr.message = ThreadLocalizer.getRestLocalizer().snmpSetFailed;
              }
              final NetworkDevice device = arp.getAgentData().getDeviceHandler().updateDeviceBean(obj, login.userLogin);
              device.updateTimestamp();
              arp.getAgentData().getStoreHandler().persistDevice(device);
              jr.addData(device);
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        default:
          try {
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, UrlMapping));
          } catch (final Exception ex) {
            ec.handleException(ex, false);
          }

      }
    }

    // Same choice between the error reply and the normal reply as in doGet. Here only
    // JSONStreamException is caught around stream2Json.
    if (ec.hasError()) {
      final JSONResult jrError = new JSONResult(request, response);
      jrError.success = false;
      jrError.message = ec.lastMessage;
      jrError.nestedMessage = ec.lastError.getNestedMessage();
      jrError.setData(ec.getErrors());
      try {
        jrError.stream2Json();
      } catch (final JSONStreamException e) {
        ec.handleException(e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ec.lastMessage);
      }
    } else {
      try {
        jr.success = true;
        if (StringUtils.isNullOrEmpty(jr.message)) {
          jr.message = "success";
        }
        jr.stream2Json();
      } catch (final JSONStreamException e) {
        ec.handleException(e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ec.lastMessage);
      }
    }
    // Runs after the reply is written. The empty catch swallows any exception here, including the
    // one raised when arp is still null.
    try {
      arp.getAgentData().clearStoreHandler();
    } catch (final Exception ee) {}
  }

  /**
   * Deletes the groups or devices listed in a JSON body. The decoded result is echoed back as the
   * reply.
   */
  @Override
  protected void doDelete(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    final String UrlMapping = request.getPathInfo();
    final ErrorCollector ec = new ErrorCollector(LogManager.logger);
    JSONResult jr = null;
    AgentRequestParams arp = null;
    if (RuntimeUtils.getInstance().logRestRequests) {
      LogManager.logger.getLog().info(request.toString());
    }
    String rawData = "";
    try {
      rawData = StreamUtils.getStringFromRequest(request);
      if (RuntimeUtils.getInstance().logRestParams) {
        LogManager.logger.getLog().info(rawData);
      }
      arp = new AgentRequestParams(request);
      if (RuntimeUtils.getInstance().logRestParams) {
        LogManager.logger.getLog().info(arp.toString());
      }
    } catch (final Exception e) {
      ec.handleException(e);
    }

    if (arp != null) {
      switch (UrlMapping) {

        case "/deviceGroups":
          try {
            jr = (JSONResult<DeviceGroup>) JSONMapper.fromJSON(rawData, JSONResult.class, DeviceGroup.class);
            jr.setReq(request);
            jr.setResp(response);
            for (final DeviceGroup obj : (List<DeviceGroup>) (List) jr.data) {
              obj.agentId = arp.agentId;
              final UserLogin login = agentLogin.getLogin(request);
              // Each group is passed to deleteGroup with the login name, and the login is looked
              // up again for every group.
              arp.getAgentData().getDeviceHandler().deleteGroup(obj, login.userLogin);
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        case "/printDevices":
        case "/printDevicesPaging":
          try {
            jr = (JSONResult<NetworkDevice>) JSONMapper.fromJSON(rawData, JSONResult.class, NetworkDevice.class);
            jr.setReq(request);
            jr.setResp(response);
            final UserLogin login = agentLogin.getLogin(request);
            for (final NetworkDevice obj : (List<NetworkDevice>) (List) jr.data) {
              obj.agentId = arp.agentId;
              // Each device gets the request agentId and is passed to deleteDevice with the login
              // name, which is looked up once before the loop.
              arp.getAgentData().getDeviceHandler().deleteDevice(obj, login.userLogin);
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        default:
          try {
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, UrlMapping));
          } catch (final Exception ex) {
            ec.handleException(ex, false);
          }
      }
    }
    if (ec.hasError()) {
      final JSONResult jrError = new JSONResult(request, response);
      jrError.success = false;
      jrError.message = ec.lastMessage;
      jrError.nestedMessage = ec.lastError.getNestedMessage();
      jrError.setData(ec.getErrors());
      try {
        jrError.stream2Json();
      } catch (final Exception e) {
        ec.handleException(e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ec.lastMessage);
      }
    } else {
      try {
        jr.success = true;
        // Unlike GET and PUT, the message is always set to "success" here, because no case in this
        // method sets one.
        jr.message = "success";
        jr.stream2Json();
      } catch (final Exception e) {
        ec.handleException(e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ec.lastMessage);
      }
    }
    try {
      arp.getAgentData().clearStoreHandler();
    } catch (final Exception ee) {}

  }

  /**
   * Handles file uploads and device additions. Any message a case sets is replaced by the fixed
   * values below when the reply succeeds.
   */
  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

    JSONResult jr;

    final String UrlMapping = request.getPathInfo();
    // The success tail always writes these values, overwriting anything a case put in message or
    // nestedMessage.
    final String message = "success";
    final String nestedMessage = "";

    // For multipart bodies, the Jetty multipart config attribute is set before AgentRequestParams
    // and the upload cases read the request, with uploads spooled to the JVM temp directory. Other
    // content types skip it.
    final MultipartConfigElement multipartConfigElement = new MultipartConfigElement(System.getProperty("java.io.tmpdir"));
    if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
      request.setAttribute("org.eclipse.jetty.multipartConfig", multipartConfigElement);
    }

    final ErrorCollector ec = new ErrorCollector(LogManager.logger);
    jr = null;
    AgentRequestParams arp = null;
    if (RuntimeUtils.getInstance().logRestRequests) {
      LogManager.logger.getLog().info(request.toString());
    }

    try {
      arp = new AgentRequestParams(request);
      if (RuntimeUtils.getInstance().logRestParams) {
        LogManager.logger.getLog().info(arp.toString());
      }
    } catch (final Exception e) {
      ec.handleException(e);
    }

    if (arp != null) {
      switch (UrlMapping) {
        // The uploaded stream and its base file name go to importDeviceList together with the
        // login name. The returned ScanResult is the reply's data.
        case "/importDeviceList":
          // <input type="file" name="fileUpload" />
          jr = new JSONResult(request, response);
          try {
            jr.contentType = "text/html";
            final Part filePart = request.getPart("fileUpload"); // Retrieves <input type="file" name="fileUpload">
            jr.fileName = Paths.get(filePart.getSubmittedFileName()).getFileName().toString(); // Strips any client-side path
            final InputStream fileContent = filePart.getInputStream();
            ScanResult scanResult;
            final UserLogin login = agentLogin.getLogin(request);
            scanResult = arp.getAgentData().getDeviceHandler().importDeviceList(fileContent, jr.fileName, login.userLogin);
            jr.data.add(scanResult);
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // forcePrinter defaults to false when it is absent. The ScanResult is returned whatever
        // its code, and only resultCode 0 is logged as an addition by the user.
        case "/addDevice":
          jr = new JSONResult(request, response);
          try {
            jr.contentType = "text/html";
            if (arp.hasParameter("deviceIp")) {
              ScanResult scanResult;
              boolean forcePrinter = false;
              if (arp.hasParameter("forcePrinter")) {
                forcePrinter = arp.getParameterAsBoolean("forcePrinter");
              }
              scanResult = arp.getAgentData().getDeviceHandler().addDevice(arp.getParameter("deviceIp"), forcePrinter);
              jr.data.add(scanResult);
              if (scanResult.resultCode == 0) {
                final UserLogin login = agentLogin.getLogin(request);
                LogManager.logger.getLog().info("Device with ip: " + arp.getParameter("deviceIp") + " added by user: " + login.userLogin);
              }
            } else {
              throw new Exception("Missing Parameter deviceIp");
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Reads the body and rebuilds arp inside this case, then adds each DeviceInfoShort as a
        // NetworkDevice. When one device throws, only a warning is logged and the loop goes on, so
        // the reply lists just the devices that were added, each with its new deviceId.
        case "/addDeviceByInfoShort":
          jr = new JSONResult(request, response);
          try {
            final UserLogin login = agentLogin.getLogin(request);
            String rawData = StreamUtils.getStringFromRequest(request);
            if (RuntimeUtils.getInstance().logRestParams) {
              LogManager.logger.getLog().info(rawData);
            }
            arp = new AgentRequestParams(request);
            if (RuntimeUtils.getInstance().logRestParams) {
              LogManager.logger.getLog().info(arp.toString());
            }
            final JSONResult<DeviceInfoShort> batchData = (JSONResult<DeviceInfoShort>) JSONMapper.fromJSON(rawData, JSONResult.class,
                DeviceInfoShort.class);
            for (final DeviceInfoShort obj : batchData.data) {
              obj.agentId = arp.agentId;
              try {
                final NetworkDevice device = obj.getNetworkDevice();
                arp.getAgentData().getDeviceHandler().addDevice(device);
                obj.deviceId = device.deviceId;
                jr.addData(obj);
                LogManager.logger.getLog().info("Device with ip: " + obj.ipAddress + " added by user: " + login.userLogin);
              } catch (final Exception e) {
                LogManager.logger.getLog().warning("Failed to add Device with ip: " + obj.ipAddress + " by user: " + login.userLogin);
              }
            }
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        // Parses the file with loadSuppliesList, then merges the parts through importSuppliesList
        // with the flag set to true.
        case "/importSuppliesList":
          jr = new JSONResult(request, response);
          try {
            jr.contentType = "text/html";
            final Part filePart = request.getPart("fileUpload"); // Retrieves <input type="file" name="fileUpload">
            jr.fileName = Paths.get(filePart.getSubmittedFileName()).getFileName().toString(); // Strips any client-side path
            final InputStream fileContent = filePart.getInputStream();
            SupplyPartList parts;
            parts = arp.getAgentData().getDeviceHandler().loadSuppliesList(fileContent, jr.fileName);
            arp.getAgentData().getDeviceHandler().importSuppliesList(parts, true);
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        case "/cleanImportSuppliesList":
          jr = new JSONResult(request, response);
          try {
            jr.contentType = "text/html";
            final Part filePart = request.getPart("fileUpload"); // Retrieves <input type="file" name="fileUpload">
            jr.fileName = Paths.get(filePart.getSubmittedFileName()).getFileName().toString(); // Strips any client-side path
            final InputStream fileContent = filePart.getInputStream();
            SupplyPartList parts;
            parts = arp.getAgentData().getDeviceHandler().loadSuppliesList(fileContent, jr.fileName);
            // The reset comes after the file is parsed, so a file that cannot be loaded leaves the
            // current supplies list untouched.
            arp.getAgentData().getDeviceHandler().resetSuppliesList();
            arp.getAgentData().getDeviceHandler().importSuppliesList(parts, true);
          } catch (final Exception e) {
            ec.handleException(e);
          }
          break;

        default:
          try {
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, UrlMapping));
          } catch (final Exception ex) {
            ec.handleException(ex, false);
          }
      }
    }

    // When a case created jr before the error, its uploaded file name is copied into the error
    // reply.
    if (ec.hasError()) {
      final JSONResult jrError = new JSONResult(request, response);
      jrError.success = false;
      jrError.message = ec.lastMessage;
      jrError.nestedMessage = ec.lastError.getNestedMessage();
      if (jr != null) {
        jrError.fileName = jr.fileName;
      }
      jrError.setData(ec.getErrors());
      try {
        jrError.stream2Json();
      } catch (final Exception e) {
        ec.handleException(e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ec.lastMessage);
      }
    } else {
      try {
        jr.success = true;
        jr.message = message;
        jr.nestedMessage = nestedMessage;
        jr.stream2Json();
      } catch (final Exception e) {
        ec.handleException(e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ec.lastMessage);
      }
    }
    // Runs after the reply is written. Any exception, including the one raised when arp is null,
    // is swallowed.
    try {
      arp.getAgentData().clearStoreHandler();
    } catch (final Exception ee) {}

  }
}
