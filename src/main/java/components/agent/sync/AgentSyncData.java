/*
 * Holds one agent's sync payload: its identity and version details, sync timestamps, device,
 * order, ticket and event lists, configuration sections, contacts and service flags, mapped to XML
 * through JAXB annotations and read from JSON with unknown properties ignored. saveList writes the
 * whole object to a file, wrapped in an AES stream with the ConfigBase key when asked, and
 * loadList reads it back. When the first parse throws XMLStreamException, loadList reads the file
 * again through XMLReaderFilter. callFin empties and drops the largest lists and most
 * configuration references so their memory can be reclaimed.
 */
package components.agent.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.cipher.AESFile;
import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.base.services.AgentServiceLinkList;
import components.base.utils.StringUtils;
import components.base.xml.XMLReaderFilter;
import components.common.configuration.ConfigBase;
import components.common.configuration.DatabaseConfig;
import components.common.objectchanges.ObjectChangesList;
import components.core.configuration.AgentConfig;
import components.core.configuration.BackupConfig;
import components.core.configuration.EventConfig;
import components.core.configuration.MibConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.PreferredBrands;
import components.core.configuration.SmtpConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SyncConfig;
import components.core.configuration.SystemConfig;
import components.core.configuration.TasksRunned;
import components.core.configuration.TrackingConfig;
import components.core.configuration.UpdateConfig;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.LocationList;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.device.Contract;
import components.core.device.list.ClearingList;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.OrderRunList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterList;
import components.core.device.list.TonerLevelList;
import components.core.device.list.TonerOrderList;
import components.core.device.tickets.TicketList;
import components.core.events.DeviceEventList;
import components.core.sync.RemoteCommandList;
import components.core.thinagent.ThinAgentClientList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLStreamException;

@XmlRootElement(name = "agentSyncData")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentSyncData
{

    /**
     * Marked XmlTransient, like the other transient fields here, so JAXB leaves it out of the XML
     * payload.
     */
    @XmlTransient
    public String dataPath;

    @XmlTransient
    public String dataArchive;

    @XmlTransient
    public String dataFile;

    @XmlTransient
    public long syncJobId;
    
    /**
     * saveList and loadList take their own crypted argument and do not read this field.
     */
    @XmlTransient
    public boolean crypted;
    
    /**
     * Calls finalize directly so the lists are released now rather than at garbage collection; any
     * Throwable is printed and swallowed. Afterwards most list and config fields read as null.
     */
    public void callFin()
    {
        try
        {
            finalize();
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Lists are cleared before being nulled, so any other holder of the same list objects also
     * sees them empty. Fields not named here, such as deviceGroups, orders, tickets, events and
     * locations, keep their values.
     */
    @Override
    protected void finalize() throws Throwable
    {
    	if(managedDevices != null)
    		managedDevices.clear();
    	if(unmanagedDevices!=null)
    		unmanagedDevices.clear();
    	if(deviceIds != null)
    		deviceIds.clear();
    	if(supplyParts!= null)
    		supplyParts.clear();
    	if(incTonerlevels!= null)
    		incTonerlevels.clear();
    	if(changedItems != null)
    		changedItems.clear();
       	// Nulling follows the clear calls above, because clearing needs the references to still be
       	// set.
       	managedDevices = null;
    	unmanagedDevices = null;  
    	supplyParts = null;
    	incTonerlevels = null;
    	changedItems = null;
    	deviceIds = null;
    	recipients = null;
    	this.systemConfig = null;
    	this.agentConfig = null;
    	this.smtpConfig = null;
    	this.networkConfig = null;
    	this.databaseConfig = null;
    	this.mibConfig = null;
    	this.snmpConfig = null;
    	this.trackingConfig = null;
    	this.notificationConfig = null;
    	this.syncConfig = null;
    	this.updateConfig = null;
    	this.backupConfig = null;
    	this.eventConfig = null;
    	this.tasksRunned = null;
    	this.thinAgents = null;
     	super.finalize();
    }

    public String agentId = null;

    public String syncId = null;

    public String agentVersion = null;

    public String agentBuild = null;

    public Date agentBuildDate = null;

    public String agentGUIVersion = null;
    
    public String agentOs = null;

    public String agentBrand = null;

    public Date agentBrandDate = null;

    public String agentBrandName = null;

    public String agentIP = null;

    public String agentHostname = null;

    /**
     * Primitive counters default to 0 when not set or absent from a loaded document.
     */
    public int agentDbVersion;

    public int agentDbFixLevel;

    /**
     * Unlike the String fields above, these three start as empty strings, so they are non-null
     * even when never filled.
     */
    public String agentJREVersion = "";

    public String agentSysArch = "";

    public String syncRequiredVersion = "";
    
    public int agentDiskSpace;

    public int agentDiskFreeSpace;

    public String serverId = null;

    public String serverVersion = null;

    public String serverBuild = null;

    public String extensionKey = null;

    public boolean requestFullUpdate = false;

    /**
     * Timestamps get their XML text form from TimestampAdapter in both directions.
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp syncTimestamp = null;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp lastDownSync = null;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp lastUpSync = null;

    public boolean forced = false;

    /**
     * The wrapper gives <managedDevices><device>…</device></managedDevices>; both device lists use
     * the item name device and differ only by wrapper. They start empty so callers can add without
     * a null check.
     */
    @XmlElementWrapper(name = "managedDevices")
    @XmlElement(name = "device")
    public DeviceList managedDevices = new DeviceList();

    @XmlElementWrapper(name = "unmanagedDevices")
    @XmlElement(name = "device")
    public DeviceList unmanagedDevices = new DeviceList();

    /**
     * Lists that start as null, unlike the device lists, are not written as wrapper elements by
     * JAXB until they are set.
     */
    @XmlElementWrapper(name = "deviceGroups")
    @XmlElement(name = "deviceGroup")
    public GroupList deviceGroups;

    @XmlElementWrapper(name = "supplyParts")
    @XmlElement(name = "supplyPart")
    public SupplyPartList supplyParts;

    @XmlElementWrapper(name = "orders")
    @XmlElement(name = "order")
    public TonerOrderList orders;

    @XmlElementWrapper(name = "tickets")
    @XmlElement(name = "ticket")
    public TicketList tickets;

    @XmlElementWrapper(name = "events")
    @XmlElement(name = "event")
    public DeviceEventList events;

    /**
     * Wrapper and item share the name changedItems, so the XML nests changedItems elements inside
     * a changedItems element.
     */
    @XmlElementWrapper(name = "changedItems")
    @XmlElement(name = "changedItems")
    public ObjectChangesList changedItems = new ObjectChangesList();

    /**
     * Each configuration section stays null until it is filled for a sync.
     */
    public SystemConfig systemConfig = null;

    public AgentConfig agentConfig = null;

    public SmtpConfig smtpConfig = null;

    public NetworkConfig networkConfig = null;

    public DatabaseConfig databaseConfig = null;

    public MibConfig mibConfig = null;

    public SnmpConfig snmpConfig = null;

    public TrackingConfig trackingConfig = null;

    public NotificationConfig notificationConfig = null;

    public SyncConfig syncConfig = null;

    public UpdateConfig updateConfig = null;

    public BackupConfig backupConfig = null;

    public TasksRunned tasksRunned = null;

    public EventConfig eventConfig = null;

    public PreferredBrands preferredBrands = null;

    public Client client = null;

    public Customer customer = null;

    @XmlElementWrapper(name = "recipients")
    @XmlElement(name = "recipient")
    public RecipientList recipients = null;

    @XmlElementWrapper(name = "locations")
    @XmlElement(name = "location")
    public LocationList locations = null;

    @XmlElementWrapper(name = "recipientGroups")
    @XmlElement(name = "recipientGroup")
    public RecipientGroupList recipientGroups = null;

    @XmlElementWrapper(name = "clearings")
    @XmlElement(name = "clearing")
    public ClearingList clearings = null;

    @XmlElementWrapper(name = "orderRuns")
    @XmlElement(name = "orderRun")
    public OrderRunList orderRuns = null;

    @XmlElementWrapper(name = "incTonerLevels")
    @XmlElement(name = "tonerLevel")
    public TonerLevelList incTonerlevels = null;

    @XmlElementWrapper(name = "tCounterNames")
    @XmlElement(name = "tCounter")
    public TCounterList tCounterNames = null;

    public Contract contract = null;
    
    public RemoteCommandList remoteCommands = null;

    public AgentServiceLinkList agentServiceLinks = null;
    
    public boolean widgetServiceBooked = false;
    
    public boolean thinAgentServiceBooked = false;
    
    public ThinAgentClientList thinAgents = null;
    
    public int historyDays = 0;

    /**
     * JAXB keeps this initializer value when a loaded document has no syncVersion element, so such
     * payloads read as version 1.
     */
    public int syncVersion = 1;
    
    /**
     * Without a wrapper, JAXB writes each id as its own repeated deviceIds element.
     */
    public List<String> deviceIds = null;

    @XmlTransient
    public String exportPath = "";
    
    @XmlTransient
    public String deviceDataPath = "";

    /**
     * Synchronized on the instance, so two saves of the same object cannot interleave writes. The
     * FileOutputStream constructor truncates an existing file.
     */
    public synchronized void saveList(String fileName, boolean crypted) throws Exception
    {
        OutputStream os = null;
        OutputStream fos = new FileOutputStream(fileName);
        // The AES stream wraps the file stream, so only the encrypted bytes reach disk.
        if (crypted)
            os = AESFile.encryptOutputStream(fos, ConfigBase.getKey());
        else
            os = fos;

        XMLMapper.toXMLStream(this, os);
        // The wrapping stream is closed first so it can write out its buffered data. When not
        // crypted, os and fos are the same stream, and the second close does nothing.
        os.close();
        fos.close();

    }

    /**
     * A null or empty file name yields a fresh default instance instead of an error. Only
     * XMLStreamException is caught, so a missing file or a failed retry still throws to the
     * caller.
     */
    public static AgentSyncData loadList(String fileName, boolean crypted) throws Exception
    {
        if (StringUtils.isNullOrEmpty(fileName))
            return new AgentSyncData();

        InputStream is = null;
        AgentSyncData agentSyncData = null;
        try
        {
            FileInputStream fis = new FileInputStream(fileName);

            if (crypted)
                is = AESFile.decryptInputStream(fis, ConfigBase.getKey());
            else
                is = fis;
            agentSyncData = (AgentSyncData) XMLMapper.fromXMLStream(is, AgentSyncData.class);
            is.close();
            fis.close();
        } catch (XMLStreamException e)
        {
            // retry with the file passed through the XML reader filter
            FileInputStream fis = new FileInputStream(fileName);
            // A new FileInputStream is opened because the first one was partly consumed;
            // decryption is applied again when crypted, and the filter reads from that stream.
            XMLReaderFilter filter = new XMLReaderFilter(crypted ? AESFile.decryptInputStream(fis, ConfigBase.getKey()) : fis);
            is = filter;
            agentSyncData = (AgentSyncData) XMLMapper.fromXMLStream(is, AgentSyncData.class);
            is.close();
            filter.close();
        }

        return agentSyncData;
    }
}
