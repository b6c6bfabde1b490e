package com.midaza.product;

/**
 * A modular unit of functionality that can be registered with the deployment
 * tools. This type usually represents a JAR.
 **/

public interface Deployable {
  /**
   * Returns the internal name of this component. This is used for command
   * parameters, etc.
   **/

  public String getName();

  /**
   * Returns the switch
   **/
  public String getSwitch();

  /**
   * Returns a short description of this component.
   **/

  public String getShortDescription();

  /**
   * Every Object already has toString, so redeclaring it here adds no obligation the compiler
   * enforces.
   */
  public String toString();

  /**
   * Returns whether this deployable is installed on a remote server.
   * Independant of local or remote, a deployable must have the built-in capacity
   * to be remoted, or not, to a remote server.
   */
  public boolean isRemote();

  /**
   * Return name of class which serves as the Component. This name may be
   * fully-qualified (i.e. JDK11 ServerRemote) or not (i.e. CollectionSupport)
   */
  public String getComponentClassName();
}
