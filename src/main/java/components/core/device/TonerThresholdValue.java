package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

/**
 * A level threshold (percent) for supply orders, pack orders or change requests (thresholdType).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TonerThresholdValue extends DeviceObject
{
	public String thresholdId;
	public int thresholdType;
	public int opcThreshold;

	/** The changes of this threshold against its older state, as "update" changes per differing field. */
	public ObjectChangesList buildChangesList(TonerThresholdValue old, ObjectChangesList changes) throws IllegalAccessException
	{
		ObjectChangesList result = changes != null ? changes : new ObjectChangesList();
		// getFields lists public fields, inherited ones included; static fields and
		// recordTimestamp are skipped, so a timestamp update alone is no change.
		for (Field field : getClass().getFields())
		{
			Object value = field.get(this);
			// With no old state every field is reported; a null value is written as "null".
			if (!Modifier.isStatic(field.getModifiers()) && !field.getName().equals("recordTimestamp") && (old == null || !Objects.equals(value, field.get(old))))
				result.add(new ObjectChange(thresholdId, "TonerThresholdValue", "update", field.getName(), String.valueOf(value)));
		}
		return result;
	}

	public String getThresholdName()
	{
		// A threshold of 20 gives "20 %".
		return opcThreshold + " %";
	}
}
