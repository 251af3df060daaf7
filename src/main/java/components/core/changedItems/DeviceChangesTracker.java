package components.core.changedItems;

/**
 * The device handler's tracker of changed devices. Its users only hold and hand it on, so it carries no state yet.
 */
public class DeviceChangesTracker
{
}
