/*
 * Checks for, downloads, validates and installs agent updates, and fetches license keys and
 * license lock state from an update server. Each online check calls switchToNormalUpdateURL, sends
 * one request, and on failure may rewrite the URLs in the shared UpdateConfig to the sync server
 * and retry once. The retry reads the URL from the same UpdateConfig object, so later calls see
 * the rewritten URLs. getAgentUpdate downloads the archive to the temp path and validates it
 * through checkUpdate and checkAgentUpdate. If that succeeds, a separate thread stops the server
 * with the extracted package.
 */
package components.agent.update;

import components.agent.backend.AgentBackendService;
import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.net.HTTPSConnection;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.PlatformUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.base.version.UpdateRequest;
import components.core.configuration.SyncConfig;
import components.core.configuration.UpdateConfig;
import components.core.handler.LogHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.locale.ThreadLocalizer;
import components.core.update.BaseSystemUpdater;
import components.core.update.UpdateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Only the "agent" update type is validated here; every other type goes to the base class.
 */
public class SystemUpdater extends BaseSystemUpdater {
	/**
	 * setzt die update urls auf den sync server, wenn direct sync aktiv ist
	 * und die urls noch nicht auf den sync server zeigen
	 *
	 * @return true, wenn die urls umgestellt wurden
	 * @throws Exception
	 */
	public boolean switchToSyncServerUpdateURL(IAgentHandlers handlers) throws Exception {
		boolean syncServerFound=false;
		UpdateConfig updateConfig=handlers.getConfigHandler().getUpdateConfig();
		// The cast needs handlers to implement the agent handler interface, otherwise a
		// ClassCastException is thrown before anything changes.
		SyncConfig syncConfig=((components.agent.interfaces.IAgentHandlers)handlers).getConfigHandler().getSyncConfig();
		// With direct sync off it returns false and changes no URLs, so callers rethrow their
		// original send error.
		if(!syncConfig.isDirectSync()) return syncServerFound;
		URL updateUrl=new URL(updateConfig.getAgentUpdateUrl());
		// The host is compared case-insensitively with getSyncServerURL, so that value is used as
		// a host name. URL.getPort gives -1 when the URL has no explicit port, so such a URL never
		// matches a configured port and is rewritten.
		if(!(updateUrl.getHost().equalsIgnoreCase(syncConfig.getSyncServerURL()) && updateUrl.getPort()==syncConfig.getSyncServerPort())) {
    		// methode erstellt aktuelle update urls
		    // aus der aktuellen sync server url
			syncServerFound=true;
		    // agentupdate
	        updateUrl=new URL(updateConfig.getAgentUpdateUrl());
	        // Only the path and query (getFile) are kept; scheme, host and port are replaced, so a
	        // path such as /agent/update moves unchanged onto https at the sync server host and
	        // port.
	        updateUrl=new URL("https",syncConfig.getSyncServerURL(),syncConfig.getSyncServerPort(),updateUrl.getFile());
	        updateConfig.setAgentUpdateUrl(updateUrl.toExternalForm());
	        // modelupdate
	        updateUrl=new URL(updateConfig.getModelUpdateUrl());
	        updateUrl=new URL("https",syncConfig.getSyncServerURL(),syncConfig.getSyncServerPort(),updateUrl.getFile());
	        updateConfig.setModelUpdateUrl(updateUrl.toExternalForm());
	        // keyupdate
	        updateUrl=new URL(updateConfig.getKeyUpdateUrl());
	        updateUrl=new URL("https",syncConfig.getSyncServerURL(),syncConfig.getSyncServerPort(),updateUrl.getFile());
	        updateConfig.setKeyUpdateUrl(updateUrl.toExternalForm());
	        // jreupdate
            updateUrl=new URL(updateConfig.getJREUpdateUrl());
            updateUrl=new URL("https",syncConfig.getSyncServerURL(),syncConfig.getSyncServerPort(),updateUrl.getFile());
            updateConfig.setJREUpdateUrl(updateUrl.toExternalForm());

		}
		// True means the URLs in updateConfig were changed in memory and a retry will reach the
		// sync server.
		return syncServerFound;
	}

    @Override
    public UpdateInfo checkUpdate(String updatePath, String updateFile, Date supportDate, String type) throws Exception {
        // Switching on a null type throws a NullPointerException.
        switch(type) {
	    	case "agent":
	    		return checkAgentUpdate(updatePath,updateFile,supportDate);
    		default:
    			return super.checkUpdate(updatePath, updateFile, supportDate, type);
    	}
    }
    public UpdateInfo checkAgentUpdate(String updatePath, String updateFile, Date supportDate) throws Exception {
		UpdateInfo update=null;
		boolean error=false;

		// A new uniquely named directory under updatePath with the prefix agentUpdate holds the
		// extracted package.
		String updateArchivePath=Files.createTempDirectory(Paths.get(updatePath), "agentUpdate").toAbsolutePath().toString();
		// The archive is deleted right after unzipping, before any check, so it is gone even when
		// validation fails.
		ZipUtils.unzipArchive(updateFile,updateArchivePath, false);
		PathUtils.delete(updateFile,false);
		try {
			String updateVersion=null;
			String updateBuild=null;

			// Each rejection sets error before throwing, so the finally block removes the
			// extracted directory for these failures.
			if(!FileUtils.exists(updateArchivePath+"/lib/version.nfo")) {error=true; throw new Exception(ThreadLocalizer.getRestLocalizer().invalidUpdatePackage);}

			Properties props = new Properties();
			props.load(new FileInputStream(updateArchivePath+"/lib/version.nfo"));

			if(!FileUtils.exists(updateArchivePath+"/lib/brand.nfo")) {error=true; throw new Exception(ThreadLocalizer.getRestLocalizer().invalidUpdatePackage);}

			Properties brandProps = new Properties();
			brandProps.load(new FileInputStream(updateArchivePath+"/lib/brand.nfo"));
			// The brand file must carry non-empty agent.name and agent.shortname.
			if(StringUtils.isNullOrEmpty(brandProps.getProperty("agent.name")) || StringUtils.isNullOrEmpty(brandProps.getProperty("agent.shortname"))) {error=true; throw new Exception(ThreadLocalizer.getRestLocalizer().invalidUpdatePackage);}

			if (!FileUtils.exists(updateArchivePath+"/updater.jar")) {error=true; throw new Exception(ThreadLocalizer.getRestLocalizer().invalidUpdatePackage);}

			if (!props.getProperty("version.product").equalsIgnoreCase("agent")) {error=true; throw new Exception(ThreadLocalizer.getRestLocalizer().updateWrongProduct);}
			// The package brand must equal the specification title of the running agent.service
			// package, ignoring case.
			if (!brandProps.getProperty("brand").equalsIgnoreCase(RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle)) {error=true; throw new Exception(ThreadLocalizer.getRestLocalizer().updateWrongBrand);}
			Date currentSpecDate=null;
			// The installed specification version is read as a dd.MM.yyyy date; an empty or
			// unparsable value leaves currentSpecDate null, and the support check below is
			// skipped.
			try {
				if(!StringUtils.isNullOrEmpty(RuntimeUtils.getInstance().getPackage("agent.service").specificationVersion)) {
					currentSpecDate = new SimpleDateFormat("dd.MM.yyyy").parse(RuntimeUtils.getInstance().getPackage("agent.service").specificationVersion);
				}
			} catch(Exception e) {
			}
			// The package is refused when the installed build's specification date lies after the
			// license support end; a null supportDate skips the check.
			if(supportDate!=null && currentSpecDate!=null && currentSpecDate.after(supportDate)) {error=true; throw new Exception(ThreadLocalizer.getRestLocalizer().noUpdateSupport);}

			updateVersion=props.getProperty("version.agent");
			updateBuild=props.getProperty("version.agentbuildno");

			// Versions are split on dots and compared part by part as integers over the installed
			// version's length.
			String[] newVersion=props.getProperty("version.agent").split("\\.");
			String[] oldVersion=RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion.split("\\.");
 			// check versions
			for(int count=0;count<oldVersion.length;count++) {
				// For new 2.1.5 against installed 2.2.0, the second part gives 1 < 2 and the
				// downgrade is refused. For 2.3.1 against 2.2.9, the second part gives 3 > 2 and
				// the loop stops with the package accepted. Equal versions pass every part and are
				// accepted too.
				if (Integer.parseInt(newVersion[count]) < Integer.parseInt(oldVersion[count])) {error=true; throw new Exception(ThreadLocalizer.getRestLocalizer().downgradeNotAllowed);}
				if (Integer.parseInt(newVersion[count]) > Integer.parseInt(oldVersion[count])) { break;}
			}
			// On success the extracted directory is kept, and UpdateInfo points to it for the
			// installer.
			update=new UpdateInfo();
			update.updatePath=updateArchivePath;
			update.updateVersion=updateVersion;
			update.updateBuild=updateBuild;
			update.updateType="agent";
		} finally {
			// aufräumen nur im falle eine fehlers
			if(error) {
				PathUtils.delete(updateArchivePath,true);
			}
		}

		// Every rejection throws, so a normal return always carries a filled UpdateInfo.
		return update;
    }

    public UpdateRequest checkForUpdatePackage(components.agent.interfaces.IAgentHandlers handlers, boolean autoRequest) throws Exception {
    	UpdateRequest updateRequest=null;
		// erst jre updaten, fehler dabei werden ignoriert
		try {
			// The JRE check runs first and its exceptions are swallowed, so a JRE failure never
			// blocks the agent check.
			updateRequest=checkForJREUpdate(handlers,autoRequest);
		} catch(Exception e) {
		}
		// A pending JRE update is returned as is; the agent check runs only when the JRE result is
		// null or has no update.
		if(updateRequest!=null) {
			if(!updateRequest.updateAvailable) updateRequest = checkForAgentUpdate(handlers,autoRequest);
		} else {
			updateRequest = checkForAgentUpdate(handlers,autoRequest);
		}

    	return updateRequest;
    }

    public UpdateRequest checkForAgentUpdate(components.agent.interfaces.IAgentHandlers handlers, boolean autoRequest) throws Exception {
    	UpdateConfig updateConfig=handlers.getConfigHandler().getUpdateConfig();
		HTTPSConnection connection=getHTTPSConnection(handlers.getConfigHandler().getNetworkConfig());
		// Request type 1 is used here, while the key requests use 3.
		UpdateRequest updateRequest=handlers.getLicenseHandler().buildUpdateRequest(1);
		updateRequest.autoRequest=autoRequest;
		// It is called before every request, so the first attempt uses the URLs it sets; only a
		// failed send triggers the sync server fallback.
		switchToNormalUpdateURL(handlers);
		try {
			connection.sendUpdateRequest(updateConfig.getAgentUpdateUrl()+"/checkVersion", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
		} catch (Exception updateException) {
	    	// sync server search
	    	if(switchToSyncServerUpdateURL(handlers)) {
	    		// The retry rereads getAgentUpdateUrl from the same config object and now gets the
	    		// sync server URL; a second failure propagates.
	    		connection.sendUpdateRequest(updateConfig.getAgentUpdateUrl()+"/checkVersion", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
	    	} else {
	    		// The original exception is rethrown when no switch happened, because direct sync
	    		// is off or the URL already points to the sync server.
	    		throw updateException;
	    	}
		}

		// On 200 the body is a base64 UpdateRequest that replaces the sent request, so the flags
		// checked below come from the server.
		if(connection.getResponse()==200) {
			StringWriter updateResult=new StringWriter();
			FileUtils.rewrite(connection.getResponseStream(), updateResult);
			updateRequest=UpdateRequest.fromBase64(updateResult.toString());
			if(updateRequest.success) {
				if(updateRequest.updateAvailable) {
					if(updateRequest.updateUseable) {
						// The result message follows the thread's locale. The log entries use
						// English text or the EN localizer, so the log stays in English.
						updateRequest.resultMessage=String.format(ThreadLocalizer.getRestLocalizer().agentUpdateAvailable, updateRequest.updateVersion+" Build: "+updateRequest.updateBuildno, new SimpleDateFormat("dd.MM.yyyy").format(updateRequest.updateReleaseDate));
						LogHandler.getHandler(LogManager.logger).getLog().info(String.format("A new Agent Update to Version: %s from %s is available.", updateRequest.updateVersion+" Build: "+updateRequest.updateBuildno, new SimpleDateFormat("dd.MM.yyyy").format(updateRequest.updateReleaseDate)));
					} else {
						updateRequest.resultMessage=String.format(ThreadLocalizer.getRestLocalizer().agentUpdateAvailableNoSupport, updateRequest.updateVersion+" Build: "+updateRequest.updateBuildno, new SimpleDateFormat("dd.MM.yyyy").format(updateRequest.updateReleaseDate));
						LogHandler.getHandler(LogManager.logger).getLog().info(String.format(ThreadLocalizer.getRestLocalizer("EN").agentUpdateAvailableNoSupport, updateRequest.updateVersion+" Build: "+updateRequest.updateBuildno, new SimpleDateFormat("dd.MM.yyyy").format(updateRequest.updateReleaseDate)));
					}
				} else {
					updateRequest.resultMessage=String.format(ThreadLocalizer.getRestLocalizer().noAgentUpdateAvailable,"");
					LogHandler.getHandler(LogManager.logger).getLog().info(String.format(ThreadLocalizer.getRestLocalizer("EN").noAgentUpdateAvailable,""));
				}
			} else {
				// A 200 answer with success false is still reported as a server error carrying the
				// server's message.
				throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, updateRequest.resultMessage));
			}
		} else {
			// A 500 body is decoded too, to show the server's message; any other status reports
			// only its numeric code.
			if(connection.getResponse()==500) {
				StringWriter updateResult=new StringWriter();
				FileUtils.rewrite(connection.getResponseStream(), updateResult);
				updateRequest=UpdateRequest.fromBase64(updateResult.toString());
				throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, updateRequest.resultMessage));
			} else {
				throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, connection.getResponse()));
			}
		}

		return updateRequest;
    }

    public UpdateRequest checkForKeyUpdate(components.agent.interfaces.IAgentHandlers handlers, boolean autoRequest) throws Exception {
    	UpdateConfig updateConfig=handlers.getConfigHandler().getUpdateConfig();
		HTTPSConnection connection=getHTTPSConnection(handlers.getConfigHandler().getNetworkConfig());
		UpdateRequest updateRequest=handlers.getLicenseHandler().buildUpdateRequest(3);
		updateRequest.autoRequest=autoRequest;
		switchToNormalUpdateURL(handlers);
		try {
			connection.sendUpdateRequest(updateConfig.getKeyUpdateUrl()+"/getKeyUpdate", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
		} catch (Exception updateException) {
	    	// sync server search
	    	if(switchToSyncServerUpdateURL(handlers)) {
	    		connection.sendUpdateRequest(updateConfig.getKeyUpdateUrl()+"/getKeyUpdate", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
	    	} else {
	    		throw updateException;
	    	}
		}

		if(connection.getResponse()==200) {
			StringWriter updateResult=new StringWriter();
			FileUtils.rewrite(connection.getResponseStream(), updateResult);
			updateRequest=UpdateRequest.fromBase64(updateResult.toString());
			if(updateRequest.success) {
				// The message is cleared first because the loops below append to it.
				updateRequest.resultMessage="";
				// The update flags are set here from the returned key lists, not taken as sent by
				// the server.
				if(updateRequest.newProductExtKeys.size()>0 || updateRequest.newSupportKeys.size()>0) {
					updateRequest.updateUseable=true;
					updateRequest.updateAvailable=true;

					for(String key:(List<String>)(List)updateRequest.newProductExtKeys) {
						updateRequest.resultMessage=updateRequest.resultMessage+String.format(ThreadLocalizer.getRestLocalizer().extensionKeysFound, key);
						LogHandler.getHandler(LogManager.logger).getLog().info(String.format(ThreadLocalizer.getRestLocalizer("EN").extensionKeysFound, key));
					}
					for(String key:(List<String>)(List)updateRequest.newSupportKeys) {
						updateRequest.resultMessage=updateRequest.resultMessage+String.format(ThreadLocalizer.getRestLocalizer().supportKeysFound, key);
						LogHandler.getHandler(LogManager.logger).getLog().info(String.format(ThreadLocalizer.getRestLocalizer("EN").supportKeysFound, key));
					}
					// The import hint is appended once, after all found keys are listed.
					updateRequest.resultMessage=updateRequest.resultMessage+ThreadLocalizer.getRestLocalizer().importKeys;
				} else {
					updateRequest.resultMessage=ThreadLocalizer.getRestLocalizer().noKeysAvailable;
					LogHandler.getHandler(LogManager.logger).getLog().info(ThreadLocalizer.getRestLocalizer("EN").noKeysAvailable);
				}
			} else {
				throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, updateRequest.resultMessage));
			}
		} else {
			if(connection.getResponse()==500) {
				StringWriter updateResult=new StringWriter();
				FileUtils.rewrite(connection.getResponseStream(), updateResult);
				updateRequest=UpdateRequest.fromBase64(updateResult.toString());
				throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, updateRequest.resultMessage));
			} else {
				throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, connection.getResponse()));
			}
		}

		return updateRequest;
    }

    public void checkKeyState(components.agent.interfaces.IAgentHandlers handlers) throws Exception {
    	LogHandler.getHandler(LogManager.logger).getLog().info("Checking License state");
    	UpdateConfig updateConfig=handlers.getConfigHandler().getUpdateConfig();
		HTTPSConnection connection=getHTTPSConnection(handlers.getConfigHandler().getNetworkConfig());
		UpdateRequest updateRequest=handlers.getLicenseHandler().buildUpdateRequest(3);
		// State checks are always marked as automatic requests.
		updateRequest.autoRequest=true;
		switchToNormalUpdateURL(handlers);
		try {
			connection.sendUpdateRequest(updateConfig.getKeyUpdateUrl()+"/getKeyState", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
		} catch (Exception updateException) {
	    	// sync server search
	    	if(switchToSyncServerUpdateURL(handlers)) {
	    		connection.sendUpdateRequest(updateConfig.getKeyUpdateUrl()+"/getKeyState", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
	    	} else {
	    		throw updateException;
	    	}
		}

		// Status 9000 is treated as a lock; every license is disabled by saving the locked flag
		// and reprocessing the licenses.
		if(connection.getResponse()==9000) {
			LogHandler.getHandler(LogManager.logger).getLog().warning("License is locked!!!. Disabling all active licenses");
			// The save and reprocessing run only when the state changes, so repeated lock answers
			// only log the warning.
			if(!handlers.getLicenseHandler().getAgentLicenses().isLicenseLocked()) {
				handlers.getLicenseHandler().getAgentLicenses().setLicenseLocked(true);
				handlers.getLicenseHandler().getAgentLicenses().save(handlers.getConfigHandler().getConfigPath(),true,true,false);
				handlers.getLicenseHandler().processLicenses();
			}
		} else if(connection.getResponse()==200) {
			// A 200 answer unlocks only a locked license; for an unlocked one nothing is saved.
			if(handlers.getLicenseHandler().getAgentLicenses().isLicenseLocked()) {
				LogHandler.getHandler(LogManager.logger).getLog().info("License is unlocked!!!. Enabling all active licenses");
				handlers.getLicenseHandler().getAgentLicenses().setLicenseLocked(false);
				handlers.getLicenseHandler().getAgentLicenses().save(handlers.getConfigHandler().getConfigPath(),true,true,false);
				handlers.getLicenseHandler().processLicenses();
			}
		} else {
			// Any other status throws and leaves the lock state as it was.
			throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, connection.getResponse()));
		}
    }

    /**
     * Unlike the check methods, this one does not call switchToNormalUpdateURL. It uses the URLs
     * as they stand, including sync server URLs set by an earlier fallback.
     */
    public void getAgentUpdate(components.agent.interfaces.IAgentHandlers handlers, UpdateRequest updateRequest) throws Exception {
    	UpdateConfig updateConfig=handlers.getConfigHandler().getUpdateConfig();
		HTTPSConnection connection=getHTTPSConnection(handlers.getConfigHandler().getNetworkConfig());

		try {
			LogHandler.getHandler(LogManager.logger).getLog().info(String.format("Downloading Agent Update Version: %s dated %s from %s.", updateRequest.updateVersion+" Build: "+updateRequest.updateBuildno, new SimpleDateFormat("dd.MM.yyyy").format(updateRequest.updateReleaseDate), updateConfig.getAgentUpdateUrl()));
			connection.sendUpdateRequest(updateConfig.getAgentUpdateUrl()+"/getVersion", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
		} catch (Exception updateException) {
	    	// sync server search
			LogHandler.getHandler(LogManager.logger).getLog().warning(String.format("Download failed from %s.", updateConfig.getAgentUpdateUrl()));
	    	if(switchToSyncServerUpdateURL(handlers)) {
				LogHandler.getHandler(LogManager.logger).getLog().info(String.format("Downloading Agent Update Version: %s dated %s from %s.", updateRequest.updateVersion+" Build: "+updateRequest.updateBuildno, new SimpleDateFormat("dd.MM.yyyy").format(updateRequest.updateReleaseDate), updateConfig.getAgentUpdateUrl()));
	    		connection.sendUpdateRequest(updateConfig.getAgentUpdateUrl()+"/getVersion", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
	    	} else {
	    		throw updateException;
	    	}
		}

		if(connection.getResponse()==200) {
			// A 200 status alone is not enough; the Success header must be "true" before the body
			// is treated as the archive.
			if(connection.getHeaderField("Success").equals("true")) {
				// speichert das file in den Temp Ordner
				String tempPath=handlers.getConfigHandler().getSystemConfig().getTempPath();
				// The archive is saved in the temp path under the file name given in the server's
				// answer.
				FileUtils.rewrite(connection.getResponseStream(),tempPath+"/"+updateRequest.updateFileName);
				// The "agent" type routes to checkAgentUpdate, which extracts into a new directory
				// under the temp path, deletes this file and throws if the package is rejected.
				UpdateInfo update=checkUpdate(tempPath,tempPath+"/"+updateRequest.updateFileName,handlers.getLicenseHandler().getSupportUntil(), "agent");
				if(update!=null) {
					// stopServer runs on its own thread after one second, so this method returns
					// to its caller before the server stops.
					new Thread("Shutdown") {
					    @Override
					    public void run() {
					    	try {
								Thread.sleep(1000);
								AgentBackendService.getInstance().stopServer(update.updatePath,update.updateVersion,update.updateBuild, "agent");
					    	} catch (Exception e) {
					    		ErrorHandler.handleException(e);
					    	}
					    }
					}.start();
				}
			} else {
				// Without the Success header set to true, the body holds a base64 UpdateRequest
				// whose message is reported as a server error.
				StringWriter updateResult=new StringWriter();
				FileUtils.rewrite(connection.getResponseStream(), updateResult);
				updateRequest=UpdateRequest.fromBase64(updateResult.toString());
				throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, updateRequest.resultMessage));
			}
		} else {
			throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, connection.getResponse()));
		}
    }
    public void runHomeAgentUpdate(components.agent.interfaces.IAgentHandlers handlers, String path, String fileMask) throws Exception {
    	File[] homeUpdates=null;
    	// Only the first file that matches the mask is installed.
    	homeUpdates=FileUtils.getFiles(path, fileMask);
    	if(homeUpdates.length>0) {
    		LogManager.logger.getLog().info(Branding.agentShortName+" Agent installing found home update");
    		// Directories and the license handler are set up here, because checkUpdate needs the
    		// temp path and the support end date.
    		handlers.getConfigHandler().getSystemConfig().initDirectories();
    		String tempPath=handlers.getConfigHandler().getSystemConfig().getTempPath();
    		handlers.initLicenseHandler();
    		// This runs outside the try, so a rejected package propagates to the caller. Failures
    		// during installation are only handled, and the process keeps running.
    		UpdateInfo update=checkUpdate(tempPath,homeUpdates[0].getAbsolutePath(),handlers.getLicenseHandler().getSupportUntil(), "agent");
    		try {
    			LogManager.logger.getLog().info(Branding.agentShortName+" Agent update to Version: "+update.updateVersion+" Build: "+update.updateBuild+" requested.");
				// The working directory is the install target, and the extracted package directory
				// is the source.
				runUpdate(Paths.get("").toAbsolutePath().toString(),update.updatePath);
				PlatformUtils.stopService(Paths.get("").toAbsolutePath().toString(), Branding.agentNixServiceName);
	    		System.out.println(Branding.agentShortName+" Agent has finally stopped.");
				// The process ends with status 0 once the service is stopped.
				System.exit(0);
    		} catch(Exception e) {
    			ErrorHandler.handleException(e);
    		}
    	}
    }

    public void getKeyUpdate(components.agent.interfaces.IAgentHandlers handlers, UpdateRequest updateRequest) throws Exception {
		// With both lists empty no key is added and resultMessage is left unchanged.
		if(updateRequest.newProductExtKeys.size()>0 || updateRequest.newSupportKeys.size()>0) {
			// The lists are those of an UpdateRequest answered by checkForKeyUpdate, and each key
			// goes through the license handler in order: extension keys first, then support keys.
			for(String key:(List<String>)(List)updateRequest.newProductExtKeys) {
				handlers.getLicenseHandler().addLicenseKey(key);
			}
			for(String key:(List<String>)(List)updateRequest.newSupportKeys) {
				handlers.getLicenseHandler().addLicenseKey(key);
			}
			updateRequest.resultMessage=ThreadLocalizer.getRestLocalizer().keyUpdateSuccess;
			// The success message is logged in the thread's locale, not through the EN localizer.
			LogHandler.getHandler(LogManager.logger).getLog().info(updateRequest.resultMessage);
		}
    }
}
