package components.agent.net;

import components.agent.sync.TicketSyncData;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;
import components.base.utils.StringUtils;
import components.common.notifications.NotificationBase;
import components.common.rabbitmq.AmqWidgetData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * This class handles the https connections with the http server
 */
public class HTTPSConnection extends components.base.net.HTTPSConnection {

    /**
     * Send a Mail notification
     * 
     * @param url the server web address to send the notification
     * @param notification the notification entity to send
     * @param agentId the id of the agent sending the notification
     * @param syncUser the user to use to authenticate in the target server
     * @param syncPwd the password to use to authenticate in target server
     * @param limitKb the max size in KB sent for each part, no limit if not positive
     * 
     * @throws Exception If some communication error occur
     * @see NotificationBase
     */
    public void sendMail(String url, NotificationBase notification, String agentId, String syncUser, String syncPwd,
            int limitKb) throws Exception {
        // Builds one multipart/form-data POST over HTTPS: the notification as XML, then up to four
        // file parts, then the closing delimiter. A file part with a null or empty path is left
        // out, and the XML part is always sent.
        prepareConnection(url);

        // The boundary must not occur in any part's bytes. A millisecond timestamp in asterisks
        // gives, for example, *****1234567890123*****.
        String boundaryString = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
        // Multipart lines must end in CRLF whatever the platform.
        String lineEnd = "\r\n";
        String twoHyphens = "--";

        DataOutputStream dos = null;

        // Output must be enabled before getOutputStream is allowed. This and all request
        // properties must be set before connect(), which rejects later changes.
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        ((HttpURLConnection) connection).setRequestMethod("POST");

        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        connection.setRequestProperty("AgentId", agentId);
        // URL-encoding turns spaces, line breaks and non-ASCII characters into header-safe text,
        // for example "a b" becomes "a+b".
        connection.setRequestProperty("SyncUser", URLEncoder.encode(syncUser, "UTF-8"));
        connection.setRequestProperty("syncPwd", URLEncoder.encode(syncPwd, "UTF-8"));
        connection.setRequestProperty("Connection", "Keep-Alive");
        // The boundary announced here must match the delimiter lines below byte for byte.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundaryString);

        // Set timeout
        connection.setConnectTimeout(timeout);
        // readTimeout is in minutes and setReadTimeout takes milliseconds, so readTimeout 2 gives
        // 120000 and 0 waits forever. Above 35791 the product overflows int and goes negative,
        // which setReadTimeout rejects.
        connection.setReadTimeout(60000 * readTimeout);

        // Start the connection
        connection.connect();

        // dos writes header lines and stringWriter writes part contents, both straight to the
        // connection's output stream with no buffer, so bytes go out in call order. Buffering
        // either one would reorder headers and content.
        dos = new DataOutputStream(connection.getOutputStream());

        // The notification object
        dos.writeBytes(twoHyphens + boundaryString + lineEnd);
        // Each part is a delimiter line, its headers, an empty line, the content, and then a CRLF
        // before the next delimiter.
        dos.writeBytes("Content-Disposition: form-data; name=\"notification\"; filename=\"notification.xml\"" + lineEnd);
        dos.writeBytes("Content-Type: text/xml" + lineEnd);
        dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
        // This empty line ends the part headers.
        dos.writeBytes(lineEnd);

        // The XML is built in memory first, so a mapping failure stops the call before this part's
        // content is written.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        XMLMapper.toXMLStream(notification, stream);
        DataOutputStream stringWriter = new DataOutputStream(connection.getOutputStream());
        // limitKb becomes bytes, so 5 gives 5120. Zero or negative sends the whole content. Above
        // 2097151 the product overflows int.
        if (limitKb > 0) {
            FileUtils.rewriteLimited(new ByteArrayInputStream(stream.toByteArray()), stringWriter, limitKb * 1024);
        } else {
            FileUtils.rewrite(new ByteArrayInputStream(stream.toByteArray()), stringWriter);
        }

        // This CRLF ends the part content ahead of the next delimiter.
        dos.writeBytes(lineEnd);

        // The notification body
        if (!StringUtils.isNullOrEmpty(notification.bodyFile)) {
            dos.writeBytes(twoHyphens + boundaryString + lineEnd);
            // The header carries FileUtils.getFileName of bodyFile, while the full path is what
            // gets read. writeBytes keeps only the low byte of each char, so header text must use
            // single-byte characters.
            dos.writeBytes("Content-Disposition: form-data; name=\"bodyFile\"; filename=\""
                    + FileUtils.getFileName(notification.bodyFile) + "\"" + lineEnd);
            dos.writeBytes("Content-Type: text/xml" + lineEnd);
            dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
            dos.writeBytes(lineEnd);
            if (limitKb > 0) {
                FileUtils.rewriteLimited(new FileInputStream(notification.bodyFile), stringWriter, limitKb * 1024);
            } else {
                FileUtils.rewrite(new FileInputStream(notification.bodyFile), stringWriter);
            }
            dos.writeBytes(lineEnd);
        }

        // The notification attachment1
        if (!StringUtils.isNullOrEmpty(notification.attachment1)) {
            dos.writeBytes(twoHyphens + boundaryString + lineEnd);
            // The header filename comes from attachment1Name and the bytes from the path in
            // attachment1. The part name is spelled attachement1, and changing it changes the form
            // field sent.
            dos.writeBytes("Content-Disposition: form-data; name=\"attachement1\"; filename=\"" + notification.attachment1Name
                    + "\"" + lineEnd);
            dos.writeBytes("Content-Type: text/xml" + lineEnd);
            dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
            dos.writeBytes(lineEnd);

            if (limitKb > 0) {
                // Each part is limited on its own, not against a shared total.
                FileUtils.rewriteLimited(new FileInputStream(notification.attachment1), stringWriter, limitKb * 1024);
            } else {
                FileUtils.rewrite(new FileInputStream(notification.attachment1), stringWriter);
            }

            dos.writeBytes(lineEnd);
        }

        // The notification attachment2
        if (!StringUtils.isNullOrEmpty(notification.attachment2)) {
            dos.writeBytes(twoHyphens + boundaryString + lineEnd);
            // Same layout as attachment1, using the attachment2 fields.
            dos.writeBytes("Content-Disposition: form-data; name=\"attachement2\"; filename=\"" + notification.attachment2Name
                    + "\"" + lineEnd);
            dos.writeBytes("Content-Type: text/xml" + lineEnd);
            dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
            dos.writeBytes(lineEnd);

            if (limitKb > 0) {
                FileUtils.rewriteLimited(new FileInputStream(notification.attachment2), stringWriter, limitKb * 1024);
            } else {
                FileUtils.rewrite(new FileInputStream(notification.attachment2), stringWriter);
            }

            dos.writeBytes(lineEnd);
        }

        // The notification attachment3
        if (!StringUtils.isNullOrEmpty(notification.attachment3)) {
            dos.writeBytes(twoHyphens + boundaryString + lineEnd);
            // Same layout as attachment1, using the attachment3 fields.
            dos.writeBytes("Content-Disposition: form-data; name=\"attachement3\"; filename=\"" + notification.attachment3Name
                    + "\"" + lineEnd);
            dos.writeBytes("Content-Type: text/xml" + lineEnd);
            dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
            dos.writeBytes(lineEnd);

            if (limitKb > 0) {
                FileUtils.rewriteLimited(new FileInputStream(notification.attachment3), stringWriter, limitKb * 1024);
            } else {
                FileUtils.rewrite(new FileInputStream(notification.attachment3), stringWriter);
            }

            dos.writeBytes(lineEnd);
        }

        // last boundary
        dos.writeBytes(twoHyphens + boundaryString + twoHyphens + lineEnd);

        // The closing delimiter (-- boundary --) ends the body. Closing stringWriter closes the
        // wrapped connection output stream, which completes the request, and dos is not closed
        // separately.
        stringWriter.flush();
        stringWriter.close();
    }

    /**
     * Send a Ticket notification
     * 
     * @param url the server web address to send the ticket
     * @param ticket the ticket entity to send
     * @param agentId the id of the agent sending the ticket
     * @param ticketDir the folder of the ticketFile in the Ticket
     * @param syncUser the user to use to authenticate in the target server
     * @param syncPwd the password to use to authenticate in target server
     * @param limitKb the max size in KB sent for each part, no limit if not positive
     * 
     * @throws Exception If some communication error occur
     * @see TicketSyncData
     */
    public void sendTicket(String url, TicketSyncData ticket, String agentId, String ticketDir, String syncUser,
            String syncPwd, int limitKb) throws Exception {
        // Sends the ticket as an XML part, plus the ticket file when ticket.ticket.ticketFile is
        // set, in the layout used by sendMail.
        prepareConnection(url);

        String boundaryString = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
        String lineEnd = "\r\n";
        String twoHyphens = "--";

        DataOutputStream dos = null;

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        ((HttpURLConnection) connection).setRequestMethod("POST");

        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        connection.setRequestProperty("AgentId", agentId);
        connection.setRequestProperty("SyncUser", URLEncoder.encode(syncUser, "UTF-8"));
        connection.setRequestProperty("syncPwd", URLEncoder.encode(syncPwd, "UTF-8"));
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundaryString);

        // Set timeout
        connection.setConnectTimeout(timeout);
        // The value is in minutes, so readTimeout 3 gives 180000 ms.
        connection.setReadTimeout(60000 * readTimeout);

        // Start the connection
        connection.connect();

        // dos and stringWriter write unbuffered to the same connection output, so headers and
        // content stay in call order.
        dos = new DataOutputStream(connection.getOutputStream());

        // The ticket object
        dos.writeBytes(twoHyphens + boundaryString + lineEnd);
        dos.writeBytes("Content-Disposition: form-data; name=\"ticketData\"; filename=\"ticketData.xml\"" + lineEnd);
        dos.writeBytes("Content-Type: text/xml" + lineEnd);
        dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
        dos.writeBytes(lineEnd);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        XMLMapper.toXMLStream(ticket, stream);
        DataOutputStream stringWriter = new DataOutputStream(connection.getOutputStream());
        // limitKb 10 gives 10240 bytes, and zero or negative sends everything.
        if (limitKb > 0) {
            FileUtils.rewriteLimited(new ByteArrayInputStream(stream.toByteArray()), stringWriter, limitKb * 1024);
        } else {
            FileUtils.rewrite(new ByteArrayInputStream(stream.toByteArray()), stringWriter);
        }

        dos.writeBytes(lineEnd);

        // The ticket file
        if (!StringUtils.isNullOrEmpty(ticket.ticket.ticketFile)) {
            // ticketFile is relative to ticketDir, so ticketDir data with ticketFile t1.xml opens
            // data/t1.xml. Only getFileName of ticketFile goes in the header.
            dos.writeBytes(twoHyphens + boundaryString + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"ticketFile\"; filename=\""
                    + FileUtils.getFileName(ticket.ticket.ticketFile) + "\"" + lineEnd);
            dos.writeBytes("Content-Type: text/xml" + lineEnd);
            dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
            dos.writeBytes(lineEnd);
            if (limitKb > 0) {
                FileUtils.rewriteLimited(new FileInputStream(ticketDir + "/" + ticket.ticket.ticketFile), stringWriter,
                        limitKb * 1024);
            } else {
                FileUtils.rewrite(new FileInputStream(ticketDir + "/" + ticket.ticket.ticketFile), stringWriter);
            }
            dos.writeBytes(lineEnd);
        }

        // last boundary
        dos.writeBytes(twoHyphens + boundaryString + twoHyphens + lineEnd);

        // Closing stringWriter closes the wrapped connection output stream and completes the
        // request.
        stringWriter.flush();
        stringWriter.close();
    }

    /**
     * Send AMQ widget data
     * 
     * @param url the server web address to send the widget data
     * @param data the widget data to send
     * @param agentId the id of the agent sending the widget data
     * @param syncUser the user to use to authenticate in the target server
     * @param syncPwd the password to use to authenticate in target server
     * @param limitKb the max size in KB sent for the widget data, no limit if not positive
     * 
     * @throws Exception If some communication error occur
     * @see AmqWidgetData
     */
    public void sendAmq(String url, AmqWidgetData data, String agentId, String syncUser, String syncPwd, int limitKb)
            throws Exception {
        // Sends the widget data as one XML part with no file parts, in the layout used by
        // sendMail.
        prepareConnection(url);

        String boundaryString = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
        String lineEnd = "\r\n";
        String twoHyphens = "--";

        DataOutputStream dos = null;

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        ((HttpURLConnection) connection).setRequestMethod("POST");

        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        connection.setRequestProperty("AgentId", agentId);
        connection.setRequestProperty("SyncUser", URLEncoder.encode(syncUser, "UTF-8"));
        connection.setRequestProperty("syncPwd", URLEncoder.encode(syncPwd, "UTF-8"));
        // The runtime class is used, so a subclass of AmqWidgetData sends its own name, not the
        // declared type.
        connection.setRequestProperty("widgetClass", data.getClass().getCanonicalName());
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundaryString);

        // Set timeout
        connection.setConnectTimeout(timeout);
        // The value is in minutes, so readTimeout 1 gives 60000 ms.
        connection.setReadTimeout(60000 * readTimeout);

        // Start the connection
        connection.connect();

        // dos carries header lines and stringWriter the XML. Neither buffers, so output keeps call
        // order.
        dos = new DataOutputStream(connection.getOutputStream());

        // The widget data object
        dos.writeBytes(twoHyphens + boundaryString + lineEnd);
        dos.writeBytes("Content-Disposition: form-data; name=\"widgetData\"; filename=\"widgetData.xml\"" + lineEnd);
        dos.writeBytes("Content-Type: text/xml" + lineEnd);
        dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
        dos.writeBytes(lineEnd);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        XMLMapper.toXMLStream(data, stream);
        DataOutputStream stringWriter = new DataOutputStream(connection.getOutputStream());
        // limitKb 4 gives 4096 bytes, and zero or negative sends the XML whole.
        if (limitKb > 0) {
            FileUtils.rewriteLimited(new ByteArrayInputStream(stream.toByteArray()), stringWriter, limitKb * 1024);
        } else {
            FileUtils.rewrite(new ByteArrayInputStream(stream.toByteArray()), stringWriter);
        }
        // This is the only part, so the closing delimiter comes right after this CRLF.
        dos.writeBytes(lineEnd);

        // last boundary
        dos.writeBytes(twoHyphens + boundaryString + twoHyphens + lineEnd);

        // Closing stringWriter closes the wrapped connection output stream and completes the
        // request.
        stringWriter.flush();
        stringWriter.close();
    }

}
