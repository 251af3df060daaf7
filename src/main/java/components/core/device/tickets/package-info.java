/** Device model beans; timestamps are written with the TimestampAdapter in XML. */
@XmlJavaTypeAdapters({ @XmlJavaTypeAdapter(value = TimestampAdapter.class, type = Timestamp.class) })
package components.core.device.tickets;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;
