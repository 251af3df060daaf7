/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package agent.service;

public class Version {
}
