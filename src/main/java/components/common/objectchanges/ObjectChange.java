package components.common.objectchanges;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A change of an object (insert, update or delete, in changeType) recorded for the sync with the server;
 * for updates of single fields fieldName and fieldValue hold the new value.
 */
@XmlRootElement
@StoreMapper.Entity
public class ObjectChange
{
	/**
	 * Orders changes: getMaxChanges keeps the highest changeId per field. Renewed copies start at
	 * 0.
	 */
	public int changeId;
	public String objectId;
	public String objectType;
	/**
	 * getDeletions matches "delete" exactly, with case.
	 */
	public String changeType;
	public String fieldName;
	public String fieldValue;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp = new Timestamp(System.currentTimeMillis());

	public ObjectChange()
	{
	}

	public ObjectChange(String objectId, String objectType, String changeType, String fieldName, String fieldValue)
	{
		this.objectId = objectId;
		this.objectType = objectType;
		this.changeType = changeType;
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}
}
