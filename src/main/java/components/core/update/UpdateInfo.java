package components.core.update;

/**
 * An update package unpacked and checked: where it is, its version and build and its type (agent, jre, ...).
 */
public class UpdateInfo
{
	public String updatePath;
	/**
	 * Null when the package has no lib/version.nfo or the key is missing.
	 */
	public String updateVersion;
	public String updateBuild;
	public String updateType;
}
