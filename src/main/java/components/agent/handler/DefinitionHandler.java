package components.agent.handler;

import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.ZipUtils;
import components.common.objects.StringValue;
import components.core.device.NetworkDevice;
import components.core.device.definition.CustomTonerLevel;
import components.core.device.definition.DeviceCapabilities;
import components.core.device.definition.DeviceDefinition;
import components.core.device.definition.FirmwareCleanup;
import components.core.device.definition.ManufacturerCleanup;
import components.core.device.definition.ModelCleanup;
import components.core.device.definition.ModelDefinition;
import components.core.device.definition.SupplyCleanup;
import components.core.device.definition.TCountersDefinition;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IDefinitionHandler;
import components.core.locale.ThreadLocalizer;
import components.core.snmp.DeviceWalker;
import components.snmp.SnmpPDU;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/**
 * Serves model, manufacturer and cleanup definitions for a single agent, and runs SNMP scans that
 * use them. Instances come only from getNewInstance.
 */
public class DefinitionHandler implements IDefinitionHandler {

    protected String agentId;

    private ModelCleanup modelCleaner;
    private ManufacturerCleanup manufacturerCleaner;
    private FirmwareCleanup firmwareCleaner;
    private SupplyCleanup supplyCleaner;

    private DefinitionHandler() {
    }
    
    private final boolean enableCrypt = true;
    private boolean definitionsAvailable = false;

    public static IDefinitionHandler getNewInstance(String agentId)
            throws XMLStreamException, IOException {
        final DefinitionHandler d = new DefinitionHandler();
        d.agentId = agentId;
        // Definitions are loaded before the instance is returned. A failed cleanup load is logged,
        // not thrown, so callers must check isDefinitionsAvailable.
        d.loadDefinitions();
        return d;
    }

    @Override
    public void loadDefinitions() throws XMLStreamException, IOException {
        // The flag is set to true first so that a reload can clear an earlier failure. Any single
        // failing loader sets it back to false.
        definitionsAvailable = true;
        // Each loader has its own try, so one broken definition does not stop the rest from
        // loading. When a load throws, the field is not assigned and keeps its previous value,
        // which is null on the first load.
        try {
            this.modelCleaner = ModelCleanup.loadDefinition(this.agentId);
        } catch (final Exception ex) {
            LogManager.logger.getLog().warning( "Unable to load ModelCleanup Definition for agent: " + this.agentId);
            definitionsAvailable = false;
        }
        try {
            this.manufacturerCleaner = ManufacturerCleanup.loadDefinition(this.agentId);
        } catch (final Exception ex) {
            LogManager.logger.getLog().warning( "Unable to load ManufacturerCleanup Definition for agent: " + this.agentId);
            definitionsAvailable = false;
        }
        try {
            this.firmwareCleaner = FirmwareCleanup.loadDefinition(this.agentId);
        } catch (final Exception ex) {
            LogManager.logger.getLog().warning( "Unable to load FirmwareCleanup Definition for agent: " + this.agentId);
            definitionsAvailable = false;
        }
        try {
            this.supplyCleaner = SupplyCleanup.loadDefinition(this.agentId);
        } catch (final Exception ex) {
            LogManager.logger.getLog().warning( "Unable to load SupplyCleanup Definition for agent: " + this.agentId);
            definitionsAvailable = false;
        }
    }

    /**
     * Checks if the cleanup definitions could be loaded
     * @return true if all definitions are available, false if at least one definition could not be loaded
     */
    public synchronized boolean isDefinitionsAvailable(){
        return definitionsAvailable;
    }

    @Override
    public List<StringValue> getManufacturers() {
        return ModelDefinition.getKnownManufacturers(this.agentId);
    }

    public boolean isKnownManufacturer(String manufacturer) {
        // Known manufacturers are compared in upper case, so "acme" and "ACME" both match. A null
        // manufacturer throws.
        return ModelDefinition.getKnownManufacturersAsString(this.agentId)
                .contains(manufacturer.toUpperCase());
    }

    @Override
    public List<StringValue> getModels(final String manufacturer) {
        return ModelDefinition.getKnownDefinitions(manufacturer.toUpperCase(),
                this.agentId);
    }

    @Override
    public ModelDefinition getDefinition(String manufacturer, String model) {
        // Any load failure is passed to the error handler and becomes null, so callers must handle
        // a null definition.
        try {
            return ModelDefinition.loadDefinition(manufacturer, model, true,
                    this.agentId);
        } catch (final Exception e) {
            AgentErrorHandler.handleException(e);
            return null;
        }
    }

    /**
     * Perform SNMP MIB scan.
     *
     * @param deviceAddress IP or hostname of remote device
     * @param capabilities Communication capabilities for this session
     * @param defaultDefinitionId model specific default definition or null
     * @param allowAnyAddress throw an exception instead of returning null when the scan fails
     * @return device walker for further evaluation and session continue, or null if the scan failed
     * @throws Exception if an error occurs or the device doesnt reply and allowAnyAddress is set
     */
    @Override
    public DeviceWalker mibWalk(final String deviceAddress, final DeviceCapabilities capabilities, final String defaultDefinitionId, final boolean allowAnyAddress) throws Exception {
        // Version and vendor come from the first entry in the runtime package list.
        DeviceWalker walker = new DeviceWalker(deviceAddress, this.agentId,
                RuntimeUtils.getInstance().packages.get(0).implementationVersion,
                RuntimeUtils.getInstance().packages.get(0).specificationVendor);
        walker.setCapabilities(capabilities);
        // No extra PDUs are passed here. Only the NetworkDevice overload adds
        // manufacturer-specific OIDs.
        if (walker.scanMibs(defaultDefinitionId, null, null)) {
            return walker;
        } else if (allowAnyAddress) {
            throw new Exception( ThreadLocalizer.getRestLocalizer().deviceNotReachable);
        }

        return null;
    }

    /**
     * Perform SNMP MIB scan. For some manufacturers additional manufacturer specific OIDs are queried.
     *
     * @param device network device object
     * @param capabilities Communication capabilities for this session
     * @param defaultDefinitionId model specific default definition or null
     * @param allowAnyAddress throw an exception instead of returning null when the scan fails
     * @return device walker for further evaluation and session continue, or null if the scan failed
     * @throws Exception if an error occurs or the device doesnt reply and allowAnyAddress is set
     */
    @Override
    public DeviceWalker mibWalk(final NetworkDevice device, final DeviceCapabilities capabilities,
            final String defaultDefinitionId, final boolean allowAnyAddress)
            throws Exception {

        List<SnmpPDU> pdus = null;
        List<SnmpPDU> extraPdus = null;
        SnmpPDU pdu;

        // Manufacturers other than these two leave both lists null, which gives the same scan as
        // the address overload.
        switch (device.manufacturer.toUpperCase()) {
            case "XEROX":
                // A single PDU whose root OID is its parent subtree. This differs from the SHARP
                // PDUs, where the root equals the PDU's own OID.
                pdu = new SnmpPDU("private.enterprises.253.8.53.13.2.1.6.2");
                pdu.setRootOid("private.enterprises.253.8.53.13.2.1.6");
                pdus = new ArrayList<>();
                pdus.add(pdu);
                break;

            case "SHARP":
                // Builds 2 × 20 × 3 × 31 = 3720 single-OID PDUs. The first is
                // "private.enterprises.2385.1.1.19.2.1.3.1.4.50".
                extraPdus = new ArrayList<>();
                for (int type = 3; type <= 4; type++) {
                    for (int ch = 1; ch <= 20; ch++) {
                        for (int valu = 4; valu <= 6; valu++) {
                            for (int alertl = 50; alertl <= 80; alertl++) {
                                final String oid = "private.enterprises.2385.1.1.19.2.1." + type + "." + ch + "." + valu + "." + alertl;
                                pdu = new SnmpPDU(oid);
                                pdu.setRootOid(oid);
                                extraPdus.add(pdu);
                            }
                        }
                    }
                }
                break;
        }

        final DeviceWalker walker = new DeviceWalker(device, this.agentId,
                RuntimeUtils.getInstance().packages.get(0).implementationVersion,
                RuntimeUtils.getInstance().packages.get(0).specificationVendor);
        walker.setCapabilities(capabilities);
        if (walker.scanMibs(defaultDefinitionId, pdus, extraPdus)) {
            return walker;
        } else if (allowAnyAddress) {
            throw new Exception( ThreadLocalizer.getRestLocalizer().deviceNotReachable);
        }

        return null;
    }

    /**
     * @return newest model cleanup definition, or null if none was loaded
     * @throws XMLStreamException if the definition cannot be read
     * @throws IOException if the definition cannot be read
     */
    public synchronized ModelCleanup getModelCleaner() throws XMLStreamException, IOException {
        // Null means the load failed. Otherwise the loaded instance is asked for its newest
        // definition, so the result can differ from the one stored at load time.
        if (this.modelCleaner != null) {
            return this.modelCleaner.getNewestDefinition(this.agentId);
        }
        return this.modelCleaner;
    }

    /**
     * @return newest supply cleanup definition, or null if none was loaded
     * @throws XMLStreamException if the definition cannot be read
     * @throws IOException if the definition cannot be read
     */
    public synchronized SupplyCleanup getSupplyCleaner() throws XMLStreamException, IOException {
        if (this.supplyCleaner != null) {
            return this.supplyCleaner.getNewestDefinition(this.agentId);
        }
        return this.supplyCleaner;
    }

    /**
     * @return newest manufacturer cleanup definition, or null if none was loaded
     * @throws XMLStreamException if the definition cannot be read
     * @throws IOException if the definition cannot be read
     */
    public synchronized ManufacturerCleanup getManufacturerCleaner() throws XMLStreamException, IOException {
        if (this.manufacturerCleaner != null) {
            return this.manufacturerCleaner.getNewestDefinition(this.agentId);
        }
        return this.manufacturerCleaner;
    }

    /**
     * @return newest firmware cleanup definition, or null if none was loaded
     * @throws XMLStreamException if the definition cannot be read
     * @throws IOException if the definition cannot be read
     */
    public synchronized FirmwareCleanup getFirmwareCleaner() throws XMLStreamException, IOException {
        if (this.firmwareCleaner != null) {
            return this.firmwareCleaner.getNewestDefinition(this.agentId);
        }
        return this.firmwareCleaner;
    }

    /**
     * Check if crypting in device definitions is enabled
     * @return true when encryption should be enabled
     */
    @Override
    public boolean isEnableCrypt() {
        // This value is fixed at true.
        return enableCrypt;
    }

    /**
     * Import, validate and persist model definition files, into a supported folder
     * @param defintionFile the file name relative to the directory
     * @param directory absolute path for the definition file
     * @param overwriteExisting overwrite existing files when unpacking a definition package
     * @throws java.lang.Exception
     */
    @Override
    public void importModelFile(final String defintionFile, final String directory, final boolean overwriteExisting) throws Exception {

        // The path is joined with "/" no matter what the platform separator is.
        final String filePath = directory + "/" + defintionFile;

        // The extension is matched case-insensitively. Extensions other than scmf and scmp are
        // ignored without an error.
        switch (PathUtils.getFileExtension(defintionFile).toLowerCase()) {

            case "scmf":
                final InputStream inpStream = new FileInputStream(filePath); // load definition; throws Exception upon error
                ModelDefinition definition = ModelDefinition.loadDefinition(inpStream, true);
                inpStream.close();
                // Manufacturer and model are upper-cased before the definition file is derived.
                // For example, "acme" and "m1" give "ACME/M1", which matches the upper-case
                // lookups in isKnownManufacturer and getModels.
                definition.Manufacturer = definition.Manufacturer.toUpperCase();
                definition.Model = definition.Model.toUpperCase();
                definition.definitionFile = definition.Manufacturer + "/" + definition.Model;
                // Empty translation and alert collections are replaced with null, so the saved
                // definition holds null instead of empty lists.
                for (final CustomTonerLevel level : definition.customTonerLevels) {
                    if (level.tonerLevelTranslation.size() == 0) {
                        level.tonerLevelTranslation = null;
                    }
                }
                if (definition.customTonerLevels.size() == 0) {
                    definition.customTonerLevels = null;
                }
                if (definition.customLevelAlerts.size() == 0) {
                    definition.customLevelAlerts = null;
                }
                if (definition.checkManufacturerPath(this.agentId)) { // save only when the manufacturer path check succeeds
                    definition.saveDefinition(true, this.agentId);
                }
                break;

            case "scmp":
                // A package is unpacked only when the configured definition path is an existing
                // directory. Otherwise nothing is imported and no error is raised.
                if (checkDefinitionPath()) {
                    ZipUtils.unzipArchive(filePath,
                            AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getDeviceDefinitionPath() + "/",
                            overwriteExisting);
                }
                break;
        }
    }

    /**
     * Check all files and extensions in the defintion path and try to load the definitions, optionally removes invalid and corrupted files,
     * and returns the number of corrupted files
     *
     * @param definitionPath directory to check
     * @param removeInvalid delete files with an unsupported extension
     * @param removeCorrupted delete files that cannot be loaded
     * @param log logger to use, or null for the default logger
     * @return number of files that could not be loaded
     */
    public static int validateDefinitionPath(final String definitionPath, final boolean removeInvalid, final boolean removeCorrupted, Logger log) {
        // Counts every file whose handling threw. This includes a failed delete of an invalid
        // file, not only parse failures.
        int invalid = 0;
        try {
            if (log == null) {
                log = LogManager.logger.getLog();
            }
            FileInputStream st = null;
            for (final String file : FileUtils.getFiles(definitionPath, null, null)) {
                try {
                    // Only .scmf and .scec files are parsed. Both tests run because "|" does not
                    // short-circuit.
                    boolean validExt = file.toLowerCase().endsWith(".scmf")
                            | file.toLowerCase().endsWith(".scec");

                    if (validExt) {
                        // we try to load the file for verification
                        st = new FileInputStream(file);

                        // defaults.scmf is matched by file name ignoring case and is loaded as the
                        // default definition rather than as a model.
                        if (FileUtils.getFileName(file).equalsIgnoreCase("defaults.scmf")) {
                            DeviceDefinition.loadDefaultDefinition(st, true);
                        } else if (file.toLowerCase().endsWith(".scec")) {
                            TCountersDefinition.loadDefinition(st, false);
                        } else {
                            ModelDefinition.loadDefinition(st, true);
                        }

                        st.close();
                        st = null;
                    }

                    // .nfo and .xml files are accepted without being parsed. Any other extension
                    // is reported as invalid.
                    if (!(validExt | file.toLowerCase().endsWith(".nfo")
                            | file.toLowerCase().endsWith(".xml"))) {
                        // Invalid file extension detected
                        log.warning("Detected invalid File: " + file + " in definitionpath");
                        if (removeInvalid) {
                            FileUtils.delete(file);
                            log.warning("Removed invalid File: " + file + " from definitionpath");
                        }
                    }
                } catch (final Exception e) {
                    invalid++;
                    // parsing caused Exception => corrupt file
                    if (st != null) {
                        st.close();
                        log.warning("Detected corrupted File: " + file + " in definitionpath");
                    }
                    if (removeCorrupted) {
                        FileUtils.delete(file);
                        log.warning("Removed corrupted File: " + file + " from definitionpath");
                    }
                }
            }
        } catch (final IOException ex) {
            ErrorHandler.handleException(ex);
        }

        return invalid;
    }

    public boolean checkDefinitionPath() {
        return new File(AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getDeviceDefinitionPath()).isDirectory();
    }

}
