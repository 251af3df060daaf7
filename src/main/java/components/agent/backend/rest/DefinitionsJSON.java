/*
 * Serves device-definition REST calls. GET requests are dispatched on the path info: list
 * manufacturers and models, return one definition, run or download SNMP walks, clear counters and
 * refresh device data, queue device update commands, and copy a definition. POST handles a
 * multipart model-file upload. Each request builds AgentRequestParams, runs one switch branch, and
 * sends every failure into an ErrorCollector. A shared tail then streams either an error
 * JSONResult or a success JSONResult, and finally clears the agent data's store handler. /getWalk
 * is the exception: it streams a file and returns before that tail.
 */
package components.agent.backend.rest;

import components.agent.backend.AgentRequestParams;
import components.agent.manager.AgentManager;
import components.base.error.ErrorCollector;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.JSONResult;
import components.common.backend.login.IBackendLogin;
import components.common.objects.StringValue;
import components.core.backend.AgentLocalization;
import components.core.device.NetworkDevice;
import components.core.device.definition.ModelDefinition;
import components.core.device.enums.TrackingWarningFlags;
import components.core.interfaces.CommandEnum;
import components.core.locale.ThreadLocalizer;
import components.core.snmp.DeviceWalker;
import components.core.snmp.LoggedUnknownHostException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class DefinitionsJSON extends HttpServlet {
	public IBackendLogin agentLogin;

	public DefinitionsJSON(IBackendLogin agentLogin) {
		super();
		this.agentLogin = agentLogin;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Raises or lowers the handling thread to normal priority; any failure is ignored so the
		// request still proceeds.
		try {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		} catch (Exception e) {
		}
		String pathInfo = request.getPathInfo();
		ErrorCollector err = new ErrorCollector(LogManager.logger);
		JSONResult json = null;
		AgentRequestParams params = null;
		AgentLocalization.setupLocale(request);
		// ---------- request
		if (RuntimeUtils.getInstance().logRestRequests)
			LogManager.logger.getLog().info(request.toString());
		// ---------- setup params
		try {
			// If the params cannot be built, params stays null, the switch is skipped, and the
			// collected error is reported by the error tail below.
			params = new AgentRequestParams(request);
			if (RuntimeUtils.getInstance().logRestParams)
				LogManager.logger.getLog().info(params.toString());
		} catch (Exception e) {
			err.handleException(e);
			// Logs the raw request on failure even when request logging is switched off.
			LogManager.logger.getLog().info(request.toString());
		}
		// ---------- Start
		if (params == null)
			;
		else
			switch (pathInfo) {
			case "/getManufacturers":
				try {
					json = new JSONResult(request, response);
					json.data = params.getAgentData().getDefinitionHandler().getManufacturers();
				} catch (Exception e) {
					err.handleException(e);
				}
				break;
			case "/getModelsEnum":
				try {
					json = new JSONResult(request, response);
					if (params.hasParameter("manufacturer")) {
						json.data = params.getAgentData().getDefinitionHandler().getModels(params.getParameter("manufacturer"));
						// Inserts an "auto" entry at index 0 so it is listed first; /getModels
						// returns the same list without it.
						json.data.add(0, new StringValue("auto", "auto"));
					} else
						throw new Exception("Required Parameters: manufacturer");
				} catch (Exception e) {
					err.handleException(e);
				}
				break;
			case "/getModels":
				try {
					json = new JSONResult(request, response);
					if (params.hasParameter("manufacturer"))
						json.data = params.getAgentData().getDefinitionHandler().getModels(params.getParameter("manufacturer"));
					else
						throw new Exception("Required Parameters: manufacturer");
				} catch (Exception e) {
					err.handleException(e);
				}
				break;
			case "/getDefinition":
				try {
					json = new JSONResult(request, response);
					if (params.hasParameter("manufacturer") && params.hasParameter("model")) {
						ModelDefinition md = params.getAgentData().getDefinitionHandler()
								.getDefinition(params.getParameter("manufacturer"), params.getParameter("model"));
						// A missing definition is turned into an error response rather than a
						// success with empty data.
						if (md != null)
							json.data.add(md);
						else
							throw new Exception("Unknown device definition"); // TODO
																				// localize
					} else
						throw new Exception("Required Parameters: manufacturer, model");
				} catch (Exception e) {
					err.handleException(e);
				}
				break;
			case "/doWalk":
				try {
					json = new JSONResult(request, response);
					// On a server site the walk is only queued as an agent command, so agentId,
					// deviceId and eMail are all required and the command result becomes the
					// message.
					if (AgentManager.getInstance().isServerSite()) {
						// server site: the walk runs as an agent command for the device
						if (!params.hasParameter("agentId"))
							throw new LoggedException("Required Parameters: agentId");
						if (!params.hasParameter("deviceId"))
							throw new LoggedException("Required Parameters: deviceId");
						if (!params.hasParameter("eMail"))
							throw new LoggedException("Required Parameters: eMail");
						json.message = params.getAgentData().getCommandHandler().runCmd(CommandEnum.DoDeviceWalk,
								params.getParameter("deviceId"), "", params.getParameter("eMail"));
					} else {
						// local walk from deviceId/IP
						String deviceId = null;
						if (params.hasParameter("deviceId"))
							deviceId = params.getParameter("deviceId");
						// A non-empty deviceId takes precedence over hostIp; either path saves the
						// walk and returns its file name.
						if (!StringUtils.isNullOrEmpty0(deviceId)) {
							NetworkDevice device = params.getAgentData().getDeviceHandler()
									.getDeviceById(params.getParameter("deviceId"));
							DeviceWalker walker = params.getAgentData().getDefinitionHandler().mibWalk(device, null, null, true);
							// When no walker is returned, fileName stays unset and the call still
							// reports success.
							if (walker != null)
								json.fileName = walker.saveWalk();
						} else if (params.hasParameter("hostIp")) {
							String hostIp = params.getParameter("hostIp");
							DeviceWalker walker = params.getAgentData().getDefinitionHandler().mibWalk(hostIp, null, null,
									true);
							if (walker != null)
								json.fileName = walker.saveWalk();
						} else
							throw new Exception("Required Parameters: deviceId or hostIp");
					}
				} catch (LoggedUnknownHostException e) {
					// Unknown-host failures are passed to the collector with false, unlike the
					// general catch below.
					err.handleException(e, false);
				} catch (Exception e) {
					err.handleException(e);
				}
				break;
			case "/getWalk":
				try {
					String walkFile = "";
					if (params.hasParameter("walkFile"))
						walkFile = params.getParameter("walkFile");
					// An empty or absent walkFile writes nothing to the response body.
					if (!StringUtils.isNullOrEmpty(walkFile)) {
						// Only the file-name part of the requested value is kept, and it is
						// resolved against the configured MIB walk directory through
						// PathUtils.checkedPath.
						walkFile = PathUtils.checkedPath(params.getAgentData().getConfigHandler().getSystemConfig().getMibWalkPath(), FileUtils.getFileName(walkFile));
						response.setHeader("Pragma", "public");
						response.setHeader("Content-type", "text/scsf");
						response.setHeader("Content-Disposition",
								"attachment;filename=\"" + FileUtils.getFileName(walkFile) + "\"");
						FileUtils.rewrite(walkFile, response.getOutputStream());
					}
					// Returns in both cases, so no JSON is written for this call. Exceptions
					// thrown before this point still reach the error tail.
					return;
				} catch (Exception e) {
					err.handleException(e);
				}
				break;
			case "/clearCounters":
				try {
					json = new JSONResult(request, response);
					String deviceId = null;
					if (params.hasParameter("deviceId"))
						deviceId = params.getParameter("deviceId");
					if (!StringUtils.isNullOrEmpty0(deviceId)) {
						NetworkDevice device = params.getAgentData().getDeviceHandler()
								.getDeviceById(params.getParameter("deviceId"));
						// Counters are cleared before the license checks, so they stay cleared
						// even when a license exception follows.
						device.clearCounters();
						if (device.isPrinter()) {
							// For printers, no license while licensing is in use gives noLicense,
							// and licensing switched off gives licenseDeactivated. Only otherwise
							// is data fetched and persisted.
							if (!device.hasLicense && device.useLicense)
								throw new LoggedException(ThreadLocalizer.getRestLocalizer().noLicense);
							else if (!device.useLicense)
								throw new LoggedException(ThreadLocalizer.getRestLocalizer().licenseDeactivated);
							else {
								NetworkDevice.setUpdateOptions(device);
								params.getAgentData().getDeviceHandler().fetchDeviceData(device, "manual Device data update");
								params.getAgentData().getDeviceHandler().persistFetchedDeviceData(device);
							}
						} else {
							// For non-printers, a fetch is done only when the NotScanned bit is
							// set in trackingWarningFlags, using add options and a full persist.
							if ((device.trackingWarningFlags & TrackingWarningFlags.NotScanned.getValue()) > 0) {
								NetworkDevice.setDeviceAddOptions(device);
								params.getAgentData().getDeviceHandler().fetchDeviceData(device, "manual Device data update");
								params.getAgentData().getStoreHandler().persistDeviceFull(device);
							}
						}
						// Reachability is checked after any fetch, so an unreachable device is
						// reported as an error even though the counters were already cleared.
						if (device.isReachable == false)
							throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceNotReachable);
					} else
						throw new Exception("Required Parameters: deviceId");
				} catch (LoggedException e) {
					// Localized LoggedExceptions go to the collector with false; everything else
					// goes through the default handling.
					err.handleException(e, false);
				} catch (Exception e) {
					err.handleException(e);
				}
				break;
			case "/updateDevice":
				try {
					json = new JSONResult(request, response);
					// The check is on the params.agentId field, while the command itself receives
					// the deviceId parameter.
					if (StringUtils.isNullOrEmpty(params.agentId))
						throw new Exception("Required Parameters missing: agentId");
					else
						json.message = params.getAgentData().getCommandHandler().runCmd(CommandEnum.UpdateDevice,
								params.getParameter("deviceId"), "", "", request.getSession().getId());
				} catch (LoggedException e) {
					err.handleException(e, false);
				} catch (Exception e) {
					err.handleException(e);
				}
				break;
			case "/updateDeviceFull":
				try {
					json = new JSONResult(request, response);
					if (StringUtils.isNullOrEmpty(params.agentId))
						throw new Exception("Required Parameters missing: agentId");
					else
						json.message = params.getAgentData().getCommandHandler().runCmd(CommandEnum.UpdateDeviceFull,
								params.getParameter("deviceId"), "", "");
				} catch (LoggedException e) {
					err.handleException(e, false);
				} catch (Exception e) {
					err.handleException(e);
				}
				break;
			case "/copyDefinition":
				// The result object is created before the try here, so it already exists when the
				// support check fails.
				json = new JSONResult(request, response);
				try {
					// Copying requires support from the license handler; all three parameters are
					// checked in order, and the first missing one fails with the same message.
					if (!params.getAgentData().getLicenseHandler().hasSupport())
						throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().noSupport2));
					String manufacturer = "";
					String sourceModel = "";
					String targetModel = "";
					if (params.hasParameter("manufacturer"))
						manufacturer = params.getParameter("manufacturer");
					else
						throw new Exception("Required Parameters: manufacturer, sourceModel, targetModel");
					if (params.hasParameter("sourceModel"))
						sourceModel = params.getParameter("sourceModel");
					else
						throw new Exception("Required Parameters: manufacturer, sourceModel, targetModel");
					if (params.hasParameter("targetModel"))
						targetModel = params.getParameter("targetModel");
					else
						throw new Exception("Required Parameters: manufacturer, sourceModel, targetModel");
					ModelDefinition definition = params.getAgentData().getDefinitionHandler()
							.getDefinition(manufacturer, sourceModel);
					// Copies the source model's definition under the same manufacturer as
					// targetModel, passing the handler's crypt setting and the request's agentId.
					definition.copyDefinition(manufacturer, targetModel,
							params.getAgentData().getDefinitionHandler().isEnableCrypt(), params.agentId);
				} catch (Exception e) {
					err.handleException(e);
				}
				break;
			default:
				try {
					// Unknown paths are thrown and caught at once so they go through the collector
					// with false, with the path inserted into the localized message.
					throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, pathInfo));
				} catch (Exception e) {
					err.handleException(e, false);
				}
				break;
			}
		// ---------- End
		if (err.hasError()) {
			// A fresh JSONResult replaces any partial one from the branch; it carries the last
			// message, its nested message and the full error list.
			json = new JSONResult(request, response);
			json.success = false;
			json.message = err.lastMessage;
			json.nestedMessage = err.lastError.getNestedMessage();
			json.setData(err.getErrors());
			try {
				json.stream2Json();
			} catch (Exception e) {
				err.handleException(e);
				// If the error JSON itself cannot be streamed, the response falls back to HTTP 500
				// with the last message.
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, err.lastMessage);
			}
		} else {
			try {
				json.success = true;
				// A branch that set no message is reported as "success".
				if (StringUtils.isNullOrEmpty(json.message))
					json.message = "success";
				json.stream2Json();
			} catch (Exception e) {
				err.handleException(e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, err.lastMessage);
			}
		}
		try {
			// Always attempted after the response is written; its exceptions are swallowed,
			// including the one raised when params is null.
			params.getAgentData().clearStoreHandler();
		} catch (Exception e) {
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String pathInfo = request.getPathInfo();
		// The session's "sessionTemp" attribute is used as the directory for the temporary upload
		// copy.
		String sessionTemp = request.getSession().getAttribute("sessionTemp").toString();
		String message = "success";
		String nestedMessage = "";
		// ---------- Set up multipart file support
		MultipartConfigElement multipartConfigElement = new MultipartConfigElement(
				System.getProperty("java.io.tmpdir"));
		// The multipart config attribute is set only for multipart/form-data bodies, before
		// request.getPart is called below.
		if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data"))
			request.setAttribute("org.eclipse.jetty.multipartConfig", multipartConfigElement);
		// ---------- setup params
		ErrorCollector err = new ErrorCollector(LogManager.logger);
		JSONResult json = null;
		AgentRequestParams params = null;
		// ---------- request
		if (RuntimeUtils.getInstance().logRestRequests)
			LogManager.logger.getLog().info(request.toString());
		try {
			params = new AgentRequestParams(request);
			if (RuntimeUtils.getInstance().logRestParams)
				LogManager.logger.getLog().info(params.toString());
		} catch (Exception e) {
			err.handleException(e);
		}
		// ---------- start
		if (params == null)
			;
		else
			switch (pathInfo) {
			case "/uploadModelFile":
				// The result object is created before the try so its fileName can be copied into
				// the error response.
				json = new JSONResult(request, response);
				try {
					// Uploading requires support from the license handler.
					if (!params.getAgentData().getLicenseHandler().hasSupport())
						throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().noSupport));
					json.contentType = "text/html";
					Part fupload = request.getPart("fileUpload");
					// Only the last path element of the submitted file name is kept for the temp
					// file name.
					Path path = Paths.get(fupload.getSubmittedFileName());
					json.fileName = path.getFileName().toString();
					// store the uploaded file in the session temp dir
					FileUtils.rewrite(fupload.getInputStream(), sessionTemp + "/" + json.fileName);
					// The file is imported from the session temp directory, and then all
					// definitions are reloaded so the new model is available.
					params.getAgentData().getDefinitionHandler().importModelFile(json.fileName, sessionTemp,
							false);
					params.getAgentData().getDefinitionHandler().loadDefinitions();
					// remove the temp copy
					FileUtils.delete(sessionTemp + "/" + json.fileName); // TODO remove temp file safe
				} catch (Exception e) {
					err.handleException(e);
				}
				break;
			default:
				try {
					// Unknown POST paths are reported like unknown GET paths, with the path in the
					// localized message.
					throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, pathInfo));
				} catch (Exception e) {
					err.handleException(e, false);
				}
				break;
			}
		// ---------- end
		if (err.hasError()) {
			// The error response keeps any file name already taken from the upload so the client
			// can tell which file failed.
			JSONResult errJson = new JSONResult(request, response);
			errJson.success = false;
			errJson.message = err.lastMessage;
			errJson.nestedMessage = err.lastError.getNestedMessage();
			if (json != null)
				errJson.fileName = json.fileName;
			errJson.setData(err.getErrors());
			try {
				errJson.stream2Json();
			} catch (Exception e) {
				err.handleException(e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, err.lastMessage);
			}
		} else {
			try {
				json.success = true;
				// A successful upload always reports "success" with an empty nested message.
				json.message = message;
				json.nestedMessage = nestedMessage;
				json.stream2Json();
			} catch (Exception e) {
				err.handleException(e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, err.lastMessage);
			}
		}
		try {
			// Store handler cleanup mirrors doGet: attempted once per request, with failures
			// ignored.
			params.getAgentData().clearStoreHandler();
		} catch (Exception e) {
		}
	}
}
