package components.core.device;

/**
 * A paper output tray.
 */
public class OutputTray extends Tray
{
}
