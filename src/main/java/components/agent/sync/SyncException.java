/*
 * JAXB-mapped record of a sync error: agent id, message, trace, error time and down-sync time.
 * JSON reads ignore unknown properties.
 */
package components.agent.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "syncException")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncException
{
    public String agentId;

    public String message;

    public String trace;

    /**
     * Both timestamps get their XML text form from TimestampAdapter.
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp errorTimestamp;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp downSyncTimestamp;

}
