/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package agent.gui;

public class Version {
}
