/*
 * Plain holder of a mail's mark state: failed or handled flags, date, message, failure text.
 */
package components.agent.sync;

import java.util.Date;

import javax.mail.Message;

public class MarkMailSync
{
    public boolean markFailed = false;
    public boolean markHandled = false;
    public Date markDate = null;
    public Message markMessage = null;
    public String failedText;
}
