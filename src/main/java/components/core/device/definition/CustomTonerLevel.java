package components.core.device.definition;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A model specific translation of the raw levels of a supply (e.g. -3 "some left") into percent levels.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomTonerLevel
{
	/** The supply index the translation applies to, 0 for all supplies. */
	public int tonerIndex;
	public List<LevelTranslation> tonerLevelTranslation = new ArrayList<LevelTranslation>();

	/** One raw level and the percent level it stands for. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class LevelTranslation
	{
		public int level;
		public int percent;
	}

	/** The percent level of a raw level, -1 when not translated. */
	public int translate(int level)
	{
		// A list set to null counts as no translations.
		if (tonerLevelTranslation != null)
			for (LevelTranslation translation : tonerLevelTranslation)
				if (translation.level == level)
					return translation.percent;
		// The first entry with the level wins when a level appears twice; -1 means no match, which
		// callers test with percent >= 0.
		return -1;
	}
}
