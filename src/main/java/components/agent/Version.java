/*
 * Empty public class with no fields or methods.
 */
package components.agent;

public class Version
{

}
