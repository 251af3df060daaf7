package components.common;

/**
 * Process wide flags.
 */
public class Globals
{
	/** true once the database was compacted in this process run */
	public static boolean isCompacted = false;
	/** true once the database was defragmented in this process run */
	public static boolean isDefracted = false;
}
