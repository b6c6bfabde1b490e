/*
 * Declares a switch between sequence and identity modes, and a value setter.
 */
package com.id.persistence.bulk;

public interface IdentityManager {
  public void useSequence();
  public void useIdentity();
  public void setValue(long val); 
}
