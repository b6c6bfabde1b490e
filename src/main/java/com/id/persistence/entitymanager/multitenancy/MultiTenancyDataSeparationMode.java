package com.id.persistence.entitymanager.multitenancy;

/**
 * Alle Möglichkeiten den Mandanten-Identifikator zum korrekten Datenzugriff
 * weiterzugeben, wenn Multi-Tenancy an ist:
 * <ul>
 *   <li><code>COLUMN</code></li>
 *   <li><code>DATABASE</code></li>
 * </ul>
 */
public enum MultiTenancyDataSeparationMode {
    /**
     * Die Datentabellen der Mandanten liegen alle in einer Datenbank und
     * Verbindung (z.B. Datenbankschema).
     */
    COLUMN,
    /**
     * Jeder Mandant hat eine eigene Datenbank.
     */
    DATABASE;
}
