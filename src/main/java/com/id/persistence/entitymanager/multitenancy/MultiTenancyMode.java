package com.id.persistence.entitymanager.multitenancy;

/**
 * Alle Möglichkeiten den Multi-Tenancy-Modus zu aktivieren:
 * <ul>
 * <li><code>OFF</code></li>
 * <li><code>HOSPITAL</code></li>
 * <li><code>TENANT</code></li>
 * </ul>
 */
public enum MultiTenancyMode {
    /**
     * Es ist kein Mandanten-Betrieb vorhanden, es wird ein einziger Mandat
     * {@link com.id.persistence.entitymanager.config.ConfigurationManager#NO_TENANT} genutzt zu dem alle Tabellen
     * gehören.
     */
    OFF,
    /**
     * Mandanten-Betrieb, bei dem die Datentrennung pro Persistenz-Einheit über
     * den {@link MultiTenancyDataSeparationMode} festgelegt wird.
     */
    HOSPITAL,
    /**
     * Mandanten-Betrieb, bei dem jede Persistenz-Einheit den Separation-Modus
     * <code>DATABASE</code> nutzen muss.
     */
    TENANT;
}
