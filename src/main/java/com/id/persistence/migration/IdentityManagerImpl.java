/*
 * Tracks the highest id value reported during a bulk import. For an Oracle database with sequence
 * use switched on, it advances hibernate_sequence so later generated ids follow that value.
 */
package com.id.persistence.migration;

import com.id.persistence.bulk.IdentityManager;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class IdentityManagerImpl implements IdentityManager {

  private Logger logger = Logger.getLogger(IdentityManagerImpl.class);
  
  private long currentValue = -1;
  private boolean useSequence = false;
  private boolean useIdentity = false;
  
  @Override
  public void setValue( long currentValue ) {
    // Keeps the maximum: starting at -1, values 40 then 25 leave 40.
    if ( currentValue > this.currentValue ) {
      this.currentValue = currentValue;
    }
  }

  @Override
  public void useIdentity() {
    this.useIdentity = true;
  }

  @Override
  public void useSequence() {
    this.useSequence = true;
  }

  public void updateIdentityMetaTables( int database, EntityManager entityManager ) {
    // 2 identifies Oracle
    if ( database == 2 ) {
      if ( useSequence ) {
        logger.info(String.format("Aktualisiere Oracle-Sequence auf Wert '%d' ...", currentValue));
        // Moves the sequence in one jump. At 10 with value 500, nextval gives 11, the step becomes
        // 500, the next nextval gives 511, and the step is reset to 1.
        entityManager.createNativeQuery("select hibernate_sequence.nextval from dual").executeUpdate();
        entityManager.createNativeQuery("alter sequence hibernate_sequence increment by " + currentValue).executeUpdate();
        entityManager.createNativeQuery("select hibernate_sequence.nextval from dual").executeUpdate();
        entityManager.createNativeQuery("alter sequence hibernate_sequence increment by 1").executeUpdate();
      }
    }
    
  }
  
}
