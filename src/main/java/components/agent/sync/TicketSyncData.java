/*
 * Holds one agent's ticket and its alert list as an XML-bound record that can be loaded from or
 * saved to a file or stream, and pushed to the configured sync server over HTTPS or plain HTTP.
 * Loading goes through a shared, lazily built JAXB context; saving is delegated to XMLMapper. Both
 * send methods read the agent's sync and network settings through AgentManager using agentId, so
 * an instance built with the private no-argument constructor has no agentId to look up. Each send
 * opens a fresh connection per attempt, retries only on connect or socket-timeout failures, and
 * turns any non-200 status into a LoggedException.
 */
package components.agent.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.agent.manager.AgentManager;
import components.agent.net.HTTPConnection;
import components.agent.net.HTTPSConnection;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.base.xml.XMLReaderFilter;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.device.list.DeviceAlertList;
import components.core.device.tickets.Ticket;
import components.core.helpers.CertGenerator;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

/**
 * The root element is ticketSyncData, holding an agentId element, a ticket element and an alerts
 * wrapper around alert elements; unknown JSON properties are ignored when this type is read as
 * JSON.
 */
@XmlRootElement(name = "ticketSyncData")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketSyncData
{
    /**
     * Shared by both loadList overloads and built on first use, because creating a JAXBContext is
     * costly compared with creating an unmarshaller from it.
     */
    private static JAXBContext context = null;

    /**
     * Key passed to AgentManager.getConfigHandler by both send methods to find this agent's sync,
     * network and system settings.
     */
    public String agentId = null;
    @XmlElement(name = "ticket")
    public Ticket ticket;
    @XmlElementWrapper(name = "alerts")
    @XmlElement(name = "alert")
    public DeviceAlertList alerts;

    /**
     * Use this constructor for any instance that will be sent, since the send methods need agentId
     * to find configuration.
     */
    public TicketSyncData(String agentId)
    {
        this.agentId = agentId;
    }

    /**
     * Constructor
     */
    private TicketSyncData()
    {
    }

    /**
     * Load ticket synchronization data list from disk
     *
     * @param fileName ticket synchronization data list file name
     * @return ticket synchronization data list
     * @throws XMLStreamException
     * @throws IOException
     * @throws JAXBException
     */
    public static TicketSyncData loadList(String fileName) throws XMLStreamException, IOException, JAXBException
    {
        TicketSyncData ticketSyncDataList;
        Unmarshaller unmarshaller;
        InputStream fin;
        InputStream bin;
        InputStream xr;

        // A null or empty name yields an empty instance with no agentId, ticket or alerts, not an
        // exception.
        if (StringUtils.isNullOrEmpty(fileName))
        {
            return new TicketSyncData();
        }

        if (context == null)
        {
            context = JAXBContext.newInstance(TicketSyncData.class);
        }

        unmarshaller = context.createUnmarshaller();

        fin = null;
        try
        {
            fin = new FileInputStream(fileName);
            // The buffer is 20971520 bytes (20 × 1024 × 1024), matching the size used when saving
            // to a file.
            bin = new BufferedInputStream(fin, 20971520);
            // First pass parses the raw file bytes; a JAXB UnmarshalException sends control to the
            // filtered retry below, while other failures propagate to the caller.
            ticketSyncDataList = (TicketSyncData) unmarshaller.unmarshal(bin);
            bin.close();
            fin.close();
        }
        catch (UnmarshalException e)
        {
            // retry through the XML reader filter
            xr = new XMLReaderFilter(new FileInputStream(fileName));
            // The retry opens the file again because the first stream has already been partly
            // consumed, and this time reads it through XMLReaderFilter; a second failure
            // propagates.
            bin = new BufferedInputStream(xr, 20971520);
            ticketSyncDataList = (TicketSyncData) unmarshaller.unmarshal(bin);
            bin.close();
            xr.close();
        }

        fin = null;
        return ticketSyncDataList;
    }

    /**
     * Load ticket synchronization data list from input stream
     *
     * @param in ticket synchronization data list input stream
     * @return ticket synchronization data list
     * @throws XMLStreamException
     * @throws IOException
     * @throws JAXBException
     */
    public static TicketSyncData loadList(InputStream in) throws XMLStreamException, IOException, JAXBException
    {
        TicketSyncData ticketSyncDataList;
        Unmarshaller unmarshaller;
        InputStream fin;
        InputStream bin;

        // A null stream yields an empty instance, mirroring the empty-file-name case of the other
        // overload.
        if (in == null)
        {
            return new TicketSyncData();
        }

        if (context == null)
        {
            context = JAXBContext.newInstance(TicketSyncData.class);
        }

        unmarshaller = context.createUnmarshaller();

        // Unlike the file overload, this path goes through XMLReaderFilter from the start, since a
        // caller's stream cannot be reopened for a second attempt.
        fin = new XMLReaderFilter(in);
        bin = new BufferedInputStream(fin, 20971520);
        ticketSyncDataList = (TicketSyncData) unmarshaller.unmarshal(bin);
        // Closing the buffered stream also closes the filter it wraps, so the caller should not
        // expect to reuse the stream after loading.
        bin.close();

        return ticketSyncDataList;
    }

    /**
     * Save ticket synchronization data list to disk
     *
     * @param fileName ticket synchronization data list file name
     * @throws XMLStreamException
     * @throws IOException
     */
    public synchronized void saveList(String fileName) throws XMLStreamException, IOException
    {
        // Synchronized on this instance, so two saves of the same object never interleave their
        // writes; the file is written through a 20971520-byte buffer.
        XMLMapper.toXMLFileBuffered(this, fileName, 20971520);
    }

    /**
     * Save ticket synchronization data list to output stream
     *
     * @param out ticket synchronization data list output stream
     * @throws XMLStreamException
     * @throws IOException
     */
    public synchronized void saveList(OutputStream out) throws XMLStreamException, IOException
    {
        // Shares the same instance lock as the file save.
        XMLMapper.toXMLStreamBuffered(this, out, true);
    }

    /**
     * Send the ticket synchronization data to the sync server through HTTPS.
     *
     * @param retries the number of times the function tries to send data
     * @param sleep the amount of time to wait in between retries
     * @return true if successful, false if no sync server URL is configured
     * @throws Exception on send failure
     */
    public boolean sendByHTTPS(int retries, int sleep) throws Exception
    {
        SyncConfig syncConfig;
        NetworkConfig networkConfig;
        HTTPSConnection con;
        int i, ret, attempts;
        X509Certificate[] trusted;
        String str_URL, serverPort, serverURL;

        syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
        networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

        // check if server url is present else return false
        if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL()))
        {
            // Without a server URL nothing is attempted, and the caller sees false rather than an
            // exception.
            return false;
        }

        // attempts counts connect or timeout failures; ret keeps the last status so the final
        // comparison has a value.
        attempts = ret = 0;
        // The loop runs while i is 1; i drops to 0 either after a response is received or when the
        // retry budget is spent.
        for (i = 1; i != 0;)
        {
            // A new connection per attempt means a failed one is never reused.
            con = new HTTPSConnection();

            // With server-certificate checking on, the only trusted certificate is the rootCa
            // entry loaded from agentCA.p12 under the system config's certificate path, and host
            // checking is not bypassed.
            if (syncConfig.isCheckServerCert())
            {
                trusted = new X509Certificate[1]; // trust only the agent root CA
                trusted[0] = CertGenerator.loadRootCa("rootCa", "KEYSTORE_PASSWORD".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12");
                con.setTrusted(trusted);
                con.setThrustAllHosts(false);
            }
            else
            {
                con.setTrusted(null);
                con.setThrustAllHosts(true);
            }

            con.setUseSSLTunnel(networkConfig.isProxyUseSSLTunnel());
            con.setTimeout(syncConfig.getSyncServerTimeout());
            con.setProxyServer(networkConfig.getProxyServer());
            con.setProxyPort(networkConfig.getProxyPort());
            con.setProxyUser(networkConfig.getProxyUser());
            con.setProxyPassword(networkConfig.getProxyPassword());
            con.setProxyUseDefault(networkConfig.isProxyUseDefault());

            serverURL = syncConfig.getSyncServerURL();
            serverPort = serverURL + ":" + syncConfig.getSyncServerPort();
            str_URL = serverPort + "/sync/pushTicket/";

            try
            {
                // Posts this object together with the agent's ticket path, the login name and
                // password, and the configured post speed limit.
                con.sendTicket(str_URL, this, agentId, AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTicketPath(), syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit());

                LogManager.logger.getLogSync().info("Waiting for server response.");
                ret = con.getResponse();

                con.close();
                // i is cleared as soon as a status arrives, so any status, good or bad, ends the
                // loop; only 200 falls through, every other status throws.
                i = 0; // session successful

                switch (ret)
                {
                    case HttpsURLConnection.HTTP_OK:
                        break;

                    case HttpsURLConnection.HTTP_FORBIDDEN:
                        LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError403, serverPort));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError403, serverPort));

                    case HttpsURLConnection.HTTP_CLIENT_TIMEOUT:
                        LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError408, serverPort));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError408, serverPort));

                    case HttpsURLConnection.HTTP_PROXY_AUTH:
                        LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError407, serverPort));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError407, serverPort));

                    case HttpsURLConnection.HTTP_NOT_ACCEPTABLE:
                        LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError406, serverPort));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError406, serverPort));

                    // For 500, a non-empty ServerErrorMessage response header becomes the
                    // exception text in place of the localized message.
                    case HttpsURLConnection.HTTP_INTERNAL_ERROR:
                        LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncMailError500, serverPort));
                        if (!StringUtils.isNullOrEmpty(con.getHeaderField("ServerErrorMessage")))
                        {
                            LogManager.logger.getLogSync().severe(con.getHeaderField("ServerErrorMessage"));
                            throw new LoggedException(con.getHeaderField("ServerErrorMessage"));
                        }
                        else
                        {
                            throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError500, serverPort));
                        }

                    // Any other status is reported with both the server address and the numeric
                    // code.
                    default:
                        LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serverPort, ret));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serverPort, ret));
                }
            }
            catch (ConnectException | SocketTimeoutException e)
            {
                ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
                // With retries = 3, failures set attempts to 1 and 2 (both below 3, so retry),
                // then 3, which stops and throws; so retries is the total number of tries, and 0
                // or 1 allows just one.
                i = ++attempts < retries ? 1 : 0;
                if (i == 0)
                {
                    LogManager.logger.getLogSync().severe("Failed to send AgentTicket to Server: " + serverPort);
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
                }

                // Thread.sleep takes milliseconds, so sleep is the pause in ms before the next
                // attempt.
                Thread.sleep(sleep);
            }
            catch (Exception e)
            {
                // Status errors thrown in the switch above also land here, so they are logged
                // again and rethrown wrapped as syncFailed with the original exception as cause.
                ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
                LogManager.logger.getLogSync().severe("Failed to send AgentTicket to Server: " + serverPort);
                throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
            }
        }

        // Reached only after a 200 set i to 0, so in practice this returns true.
        return ret == HttpsURLConnection.HTTP_OK;
    }

    /**
     * Send the ticket synchronization data to the sync server through HTTP.
     *
     * @param retries the number of times the function tries to send data
     * @param sleep the amount of time to wait in between retries
     * @return true if successful, false if no sync server URL is configured
     * @throws Exception on send failure
     */
    public boolean sendByHTTP(int retries, int sleep) throws Exception
    {
        SyncConfig syncconfig;
        NetworkConfig networkConfig;
        HTTPConnection con;
        int i, val, attempts;
        String str_URL, serverPort, serverURL;

        syncconfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
        networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

        // check if server url is present else return false
        if (StringUtils.isNullOrEmpty(syncconfig.getSyncServerURL()))
        {
            // Same early exit as the HTTPS variant: no URL means false and no connection attempt.
            return false;
        }

        attempts = val = 0;
        // Same loop control as the HTTPS variant: i is 1 while another attempt is allowed, and
        // retries is the total number of tries.
        for (i = 1; i != 0;)
        {
            // The plain HTTP connection gets no trusted-certificate or SSL tunnel settings; only
            // timeout and proxy options are applied.
            con = new HTTPConnection();
            con.setTimeout(syncconfig.getSyncServerTimeout());
            con.setProxyServer(networkConfig.getProxyServer());
            con.setProxyPort(networkConfig.getProxyPort());
            con.setProxyUser(networkConfig.getProxyUser());
            con.setProxyPassword(networkConfig.getProxyPassword());
            con.setProxyUseDefault(networkConfig.isProxyUseDefault());

            serverURL = syncconfig.getSyncServerURL();
            serverPort = serverURL + ":" + syncconfig.getSyncServerPort();
            str_URL = serverPort + "/sync/pushTicket/";
            try
            {
                con.sendTicket(str_URL, this, agentId, AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTicketPath(), syncconfig.getSyncServerLoginName(), syncconfig.getSyncServerLoginPasswd(), syncconfig.getSyncPostSpeedLimit());

                LogManager.logger.getLogSync().info("Waiting for server response.");
                val = con.getResponse();

                con.close();
                // Any response ends the loop; statuses other than 200 throw below.
                i = 0; // session successful

                switch (val)
                {
                    // These codes are the standard HTTP status constants that HttpsURLConnection
                    // inherits, so they apply equally to this plain HTTP exchange.
                    case HttpsURLConnection.HTTP_OK:
                        break;

                    case HttpsURLConnection.HTTP_FORBIDDEN:
                        LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError403, serverPort));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError403, serverPort));

                    case HttpsURLConnection.HTTP_CLIENT_TIMEOUT:
                        LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncMailError408, serverPort));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError408, serverPort));

                    case HttpsURLConnection.HTTP_PROXY_AUTH:
                        LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError407, serverPort));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError407, serverPort));

                    case HttpsURLConnection.HTTP_NOT_ACCEPTABLE:
                        LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncMailError406, serverPort));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError406, serverPort));

                    // As in the HTTPS variant, a ServerErrorMessage header overrides the localized
                    // 500 message.
                    case HttpsURLConnection.HTTP_INTERNAL_ERROR:
                        LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError500, serverPort));
                        if (!StringUtils.isNullOrEmpty(con.getHeaderField("ServerErrorMessage")))
                        {
                            LogManager.logger.getLogSync().severe(con.getHeaderField("ServerErrorMessage"));
                            throw new LoggedException(con.getHeaderField("ServerErrorMessage"));
                        }
                        else
                        {
                            throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError500, serverPort));
                        }

                    default:
                        LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serverPort, val));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serverPort, val));
                } // end switch
            }
            catch (ConnectException | SocketTimeoutException e)
            {
                ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
                // Retries are counted exactly as in sendByHTTPS, and only ConnectException and
                // SocketTimeoutException lead to another attempt.
                i = ++attempts < retries ? 1 : 0;
                if (i == 0)
                {
                    LogManager.logger.getLogSync().severe("Failed to send AgentTicket to Server: " + serverPort);
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
                }

                Thread.sleep(sleep);
            }
            catch (Exception e)
            {
                // Status errors from the switch are caught here too and rewrapped as syncFailed.
                ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
                LogManager.logger.getLogSync().severe("Failed to send AgentTicket to Server: " + serverPort);
                throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
            }
        } // end for

        // True only when the last response was 200.
        return val == HttpsURLConnection.HTTP_OK;
    }
}
