/*
 * Builds a custom self-extracting agent setup for one store. It fetches the remote nfo version
 * file, decides whether the cached setup executable in the configured installer directory needs a
 * fresh download, and packs that executable with an exported configuration set into a 7z archive.
 * createCustomInstaller drives this path under a static lock shared by every instance. It releases
 * the lock once the download step is done, so only downloading is serialized. buildInstaller then
 * writes the archive, prepends the SFX module and its config text, and returns the path of the new
 * exe inside a fresh temp directory.
 */
package components.agent.installer;

import components.agent.handler.ConfigHandler;
import components.agent.manager.AgentManager;
import components.base.branding.Branding;
import components.base.net.HTTPSConnection;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.core.configuration.NetworkConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.utils.IOUtils;

/**
 * Instances hold only an optional logger; all build state lives in local variables and the shared
 * static lock.
 */
public class CreateCustomInstaller {
    /**
     * May be null; every log call below checks it first.
     */
    private Logger log;

    /**
     * Read buffer for archive entries: 128 * 1024 = 131072 bytes per read.
     */
    private static final int CHUNK_SIZE = 128 * 1024;
    private static final String nfoName = Branding.agentShortName + "_ThinAgent_64Bit.nfo";
    /**
     * Base prefix for both the nfo and the setup download; the file name is appended directly with
     * no separator.
     */
    private static final String downloadUrl = "download.installer-vendor.example/";
    /**
     * Static, so it serializes the download step across all instances and stores, not just within
     * one object.
     */
    private static ReentrantLock buildLock = new ReentrantLock();

    public CreateCustomInstaller(Logger log) {
        this.log = log;
    }

    /**
     * Returns the absolute path of the built exe in a new temp directory. A failed HTTP response
     * or a rejected package name ends with an Exception, and the finally block then releases the
     * lock if it is still held.
     */
    public String createCustomInstaller(String storeName) throws Exception {
        try {
            // only one download of the setup at a time
            buildLock.lock();

            String installerPath = "", downloadFile, thisFile, tempPath;
            boolean download;

            Properties props = new Properties();
            Properties remoteVersion = new Properties();
            Path temp;

            // create temporary directory
            temp = Files.createTempDirectory(Paths.get(
                    AgentManager.getInstance().getConfigHandler(storeName).getSystemConfig().getTempPath()), "installer");
            // tempPath receives the 7z and the final exe; its source subfolder receives the config
            // export.
            tempPath = temp.toAbsolutePath().toString();
            PathUtils.createDirectory(tempPath + "/source");
            // From here on installerPath is the temp source folder, while the system config's
            // getInstallerPath is the persistent folder holding the cached setup, the nfo,
            // 7zsd.sfx and config.txt.
            installerPath = tempPath + "/source";

            // download nfo file
            HTTPSConnection con = getHTTPSConnection(
                    AgentManager.getInstance().getConfigHandler(storeName).getNetworkConfig());
            con.sendGet(downloadUrl + nfoName, storeName,"", "");
            if (con.getResponse() == 200) {
                thisFile = AgentManager.getInstance().getConfigHandler(storeName).getSystemConfig().getInstallerPath() + File.separator + nfoName;
                // The previous nfo must be read before the rewrite below replaces it, since it
                // holds the local build number and release date to compare against.
                if (new File(thisFile).exists()) {
                    props.load(new FileReader(AgentManager.getInstance().getConfigHandler(storeName).getSystemConfig().getInstallerPath() + File.separator + nfoName));
                }

                // write nfo file to installer path
                FileUtils.rewrite(con.getResponseStream(),
                        AgentManager.getInstance().getConfigHandler(storeName).getSystemConfig().getInstallerPath() + File.separator + nfoName);

                // Reloaded from the file just written, so remoteVersion holds the server's values.
                remoteVersion.load(new FileReader(AgentManager.getInstance().getConfigHandler(storeName).getSystemConfig().getInstallerPath() + File.separator + nfoName));

                // No local build number, for example on a first run with no cached nfo, forces a
                // download.
                if (props.get("product.buildno") != null) {
                    download = compareProperties(props, remoteVersion);
                } else {
                    download = true;
                }

                // product.package is the base name for the cached .exe and for the .7z and .exe
                // built in the temp folder.
                downloadFile = remoteVersion.getProperty("product.package");

                // The name comes from the downloaded nfo, so each derived path is canonicalized
                // and must stay inside its folder; a value such as ../x would resolve outside and
                // aborts the build.
                if (!isInsideFolder(AgentManager.getInstance().getConfigHandler(storeName).getSystemConfig().getInstallerPath(),
                        AgentManager.getInstance().getConfigHandler(storeName).getSystemConfig().getInstallerPath() + File.separator + downloadFile + ".exe")
                        || !isInsideFolder(tempPath, tempPath + "/" + downloadFile + ".7z")
                        || !isInsideFolder(tempPath, tempPath + "/" + downloadFile + ".exe")) {
                    throw new Exception("Failed to download ThinAgent Setup.");
                }

                // Even when the version check finds nothing newer, a missing file or a length that
                // differs from product.filesize forces a new download; the nfo must carry a
                // numeric product.filesize here or parsing throws.
                if (new File(AgentManager.getInstance().getConfigHandler(storeName).getSystemConfig().getInstallerPath() + File.separator + downloadFile + ".exe").exists()) {
                    if (Long.parseLong(remoteVersion.getProperty("product.filesize").toString())
                            != new File(AgentManager.getInstance().getConfigHandler(storeName).getSystemConfig().getInstallerPath() + File.separator + downloadFile + ".exe").length()) {
                        download = true;
                    }
                } else {
                    download = true;
                }

                if (download) {
                    if (log != null) {
                        log.info(String.format("Downloading ThinAgent Setup: %s", downloadFile + ".exe"));
                    }

                    // The same connection object is reused, and its response is read right after
                    // this request.
                    con.sendGet(downloadUrl + downloadFile + ".exe",
                            storeName,
                            "",
                            "");
                    if (con.getResponse() == 200) {
                        FileUtils.rewrite(con.getResponseStream(),
                                AgentManager.getInstance().getConfigHandler(storeName).getSystemConfig().getInstallerPath() + File.separator + downloadFile + ".exe");
                    } else throw new Exception("Failed to download ThinAgent Setup.");
                }
            } else {
                throw new Exception("Failed to download ThinAgent Setup.");
            }

            // its safe to release the build lock here as the current installer has been downloaded successfully
            buildLock.unlock();

            // create a configset.scp file with the ThinAgent configuration
            ((ConfigHandler) AgentManager.getInstance().getConfigHandler(storeName)).createThinConfigExport(installerPath,
                    "configset.scp",
                    true,
                    true,
                    true,
                    true,
                    false);

            // and finally all things are done and we can create the installer executable
            return buildInstaller(AgentManager.getInstance().getConfigHandler(storeName).getSystemConfig().getInstallerPath(),
                    tempPath,
                    AgentManager.getInstance().getConfigHandler(storeName).getSystemConfig().getInstallerPath() + File.separator + downloadFile + ".exe",
                    installerPath + File.separator + "configset.scp",
                    downloadFile);
        } finally {
            // On success the lock was already released after the download, and
            // ReentrantLock.unlock would throw IllegalMonitorStateException if called again, so
            // this releases it only when an exception left it held.
            if (buildLock.isHeldByCurrentThread()) {
                buildLock.unlock();
            }
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links before the prefix test. The separator is
     * appended so that a sibling such as /data/inst2/a is not accepted for folder /data/inst, and
     * the ternary covers a root base whose canonical path already ends in a separator.
     */
    private static boolean isInsideFolder(String folder, String file) throws IOException {
        String base = new File(folder + File.separator).getCanonicalPath();
        String target = new File(file).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Returns true when the remote build number is higher, e.g. local 120 and remote 121.
     * Otherwise it falls back to release dates in dd.MM.yyyy form and returns true only if the
     * local date is earlier. In that case both dates are needed, and non-numeric build numbers
     * throw NumberFormatException.
     */
    protected boolean compareProperties(Properties thisProp, Properties remoteProp) throws ParseException {

        Date a, b;

        a = null;
        b = null;

        if (Integer.valueOf(remoteProp.get("product.buildno").toString()) >
                Integer.valueOf(thisProp.get("product.buildno").toString())) {
            return true;
        } else {
            if (!StringUtils.isNullOrEmpty(thisProp.getProperty("product.releasedate"))) {
                a = new SimpleDateFormat("dd.MM.yyyy").parse(thisProp.getProperty("product.releasedate"));
            }
            if (!StringUtils.isNullOrEmpty(remoteProp.getProperty("product.releasedate"))) {
                b = new SimpleDateFormat("dd.MM.yyyy").parse(remoteProp.getProperty("product.releasedate"));
            }
            if (a.before(b)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The connect timeout of 10000 and the read timeout of 20000 are fixed here; proxy server,
     * port, credentials and the default-proxy flag are copied from the store's network config.
     */
    protected HTTPSConnection getHTTPSConnection(NetworkConfig netConfig) {
        HTTPSConnection con = new HTTPSConnection();
        con.setTimeout(10000);
        con.setReadTimeout(20000);
        con.setTrusted(null);
        con.setProxyServer(netConfig.getProxyServer());
        con.setProxyPort(netConfig.getProxyPort());
        con.setProxyUser(netConfig.getProxyUser());
        con.setProxyPassword(netConfig.getProxyPassword());
        con.setProxyUseDefault(netConfig.isProxyUseDefault());
        return con;
    }

    /**
     * setupFile and configFile are full paths; sourcePath is the temp folder where both the 7z and
     * the final exe are written.
     */
    protected String buildInstaller(String installerPath, String sourcePath, String setupFile, String configFile, String setupFileName) throws IOException {
        //************************************
        // <7zsd.sfx> -> sfx module
        // <config.txt> -> extraction config
        // <setup.exe> -> ThinAgent Installer Executable
        // <setup.7z> -> ThinAgent Installation Archive
        // <configset.scp> -> ThinAgent Configuration Set to be deployed
        //************************************

        String fileName;

        // create 7z archive
        fileName = createInstallerArchive(setupFileName, setupFile, configFile, sourcePath);

        // Only the archive name is passed on, and it is resolved against sourcePath.
        return createSelfExtractingExecutable(setupFileName, fileName, installerPath, sourcePath);
    }

    /**
     * Writes sourcePath/<setupFileName>.7z holding the setup exe and the config set, each stored
     * under its bare file name, and returns only that file name.
     */
    protected String createInstallerArchive(String setupFileName, String setupFile, String configFile, String sourcePath) throws IOException {
        String fileName;

        fileName = String.format("%s.7z", setupFileName);
        if (log != null) {
            log.info(String.format("Creating 7z file: %s", fileName));
        }
        try (SevenZOutputFile sevenZOutput = new SevenZOutputFile(new File(sourcePath + "/" + fileName))) {
            File file;

            file = new File(setupFile);
            // Passing the parent folder plus a separator strips the directory, so
            // /opt/inst/Setup.exe becomes the entry Setup.exe.
            addEntry(file,
                    sevenZOutput, file.getParent() + File.separator);
            file = new File(configFile);
            addEntry(file,
                    sevenZOutput, file.getParent() + File.separator);
        }

        return fileName;
    }

    /**
     * The output goes to sourcePath, so it reuses the downloaded setup's name without overwriting
     * the cached copy in installerPath; 7zsd.sfx and config.txt must exist in installerPath.
     */
    protected String createSelfExtractingExecutable(String setupFileName, String sevenzFile, String installerPath, String sourcePath) throws IOException {
        String fileName;

        fileName = String.format("%s.exe", setupFileName);
        if (log != null) {
            log.info(String.format("Creating self extracting exe: %s", fileName));
        }
        try (InputStream sfx = new FileInputStream(installerPath + "/7zsd.sfx");
             InputStream config = new FileInputStream(installerPath + "/config.txt");
             InputStream in = new FileInputStream(sourcePath + "/" + sevenzFile);
             FileOutputStream out = new FileOutputStream(sourcePath + "/" + fileName)) {
            // Order matters: the SFX stub comes first, then its config text, then the archive,
            // which is the layout the 7-Zip SFX module reads when run.
            IOUtils.copy(sfx, out);
            IOUtils.copy(config, out);
            IOUtils.copy(in, out);
        }

        return sourcePath + "/" + fileName;
    }

    protected void addEntry(File file, SevenZOutputFile sevenZOutput, String path) throws IOException {
        String name;

        // String.replace removes every occurrence of the prefix, not only a leading one.
        name = file.getCanonicalPath().replace(path, "");
        if (log != null) {
            log.info(String.format("\tAdding entry %s", name));
        }
        // The entry is opened before any bytes are written and closed after the last block; the
        // loop ends when read returns -1 at end of file.
        sevenZOutput.putArchiveEntry(sevenZOutput.createArchiveEntry(file, name));
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
            int nc;
            byte[] b = new byte[CHUNK_SIZE];
            while ((nc = bis.read(b)) > 0) {
                sevenZOutput.write(b, 0, nc);
            }
            sevenZOutput.closeArchiveEntry();
        }
    }
}
