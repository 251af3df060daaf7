package components.common.backend.login;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A backend user of a contact with its rights. The device groups the user may see are kept in
 * <code>groupIds</code> (comma separated); none means all groups.
 */
@XmlRootElement
public class UserLogin implements Cloneable
{
	public String userId;
	public String contactId;
	public String userLogin;
	public String userPassword;
	@JsonProperty
	public String groupIds = "";
	public String assignedAgents = "";
	public boolean hideElements = false;
	public boolean manageAgents = false;
	public boolean manageConfig = false;
	public boolean manageDevices = false;
	public boolean manageNotifications = false;
	public boolean manageUsers = false;
	public boolean manageSupplies = false;
	public boolean monitorDevices = false;
	public boolean viewStatistics = false;
	public boolean useServiceModule = false;
	public boolean autoManager = false;
	public boolean autoMonitor = false;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	// state of the current session, set at login
	public boolean isFlat = false;
	public boolean canChangeNetwork = false;
	public boolean isLicenseInvalid = false;
	public boolean isSupportInvalid = false;
	public boolean isLicenseOut = false;
	public boolean isSupportOut = false;
	public String licenseUntil;
	public String supportUntil;

	/** @return the ids of the device groups the user is restricted to */
	@JsonIgnore
	public List<String> getGroupIds()
	{
		List<String> result = new ArrayList<>();
		if (groupIds != null)
			for (String g : groupIds.split(","))
				if (!g.trim().isEmpty()) result.add(g.trim());
		return result;
	}

	/** @return true if the user is restricted to some device groups */
	public boolean hasGroups()
	{
		return !getGroupIds().isEmpty();
	}

	public boolean hasGroup(String groupId)
	{
		return getGroupIds().contains(groupId);
	}

	public void addGroup(String groupId)
	{
		if (hasGroup(groupId)) return;
		groupIds = hasGroups() ? groupIds + "," + groupId : groupId;
	}

	/** @return the group ids as SQL list, e.g. ('1','2') */
	@JsonIgnore
	public String getGroupInClause()
	{
		StringBuilder sb = new StringBuilder("(");
		for (String g : getGroupIds())
			sb.append(sb.length() > 1 ? "," : "").append('\'').append(g.replace("'", "''")).append('\'');
		return sb.append(sb.length() > 1 ? ")" : "'')").toString();
	}

	public void updateTimestamp()
	{
		recordTimestamp = new Timestamp(System.currentTimeMillis());
	}

	@Override
	public UserLogin clone()
	{
		try
		{
			return (UserLogin) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return userLogin;
	}
}
