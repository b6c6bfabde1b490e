package com.id.persistence.entitymanager.config;

import com.id.persistence.entitymanager.multitenancy.MultiTenancyDataSeparationMode;
import com.id.persistence.entitymanager.multitenancy.MultiTenancyMode;

import java.util.Collection;
import java.util.Map;

/**
 * Interface, das alle Methoden zur Konfiguration aller notwendigen Informationen
 * für die Nutzung von mandantenfähigen Datenbanken kapselt.
 */
public interface ConfigurationManager {

    /**
     * Not referenced by the configuration code in these files.
     */
    String SYSTEM_TENANT = "SYSTEM";
    /**
     * PropertiesConfigurationManager stores and looks up configurations under this key when
     * multi-tenancy is OFF or a unit does not use DATABASE separation. In those cases, any tenant
     * passed to getConfiguration gets the one shared map.
     */
    String NO_TENANT = "<NO_TENANT>";

    /**
     * Liefert die Konfiguration für einen bestimmten Mandant.
     * 
     * @param modul
     *            Name der JPA-Persistenzeinheit
     * @param tenant
     *            Name des Mandanten
     * @return Die Konfiguration oder <code>null</code>, wenn keine Konfiguration
     *         vorliegt
     */
    Map<String, String> getConfiguration(String modul, String tenant);

    /**
     * Liefert alle bekannten Mandanten.
     * 
     * @return Alle Mandanten
     */
    Collection<String> getTenants();

    /**
     * Liefert den genutzten Mandating-Modus zurück.
     * 
     * @return Mandating-Modus
     */
    MultiTenancyMode getMultiTenancyMode();

    /**
     * Liefert den Separation-Modus zurück.
     * 
     * @return Separation-Modus
     */
    MultiTenancyDataSeparationMode getMultiTenancyDataSeparationMode(String modul);

    /**
     * Liefert alle JPA-Persistenzeinheiten zurück.
     * 
     * @return Die Namen der Persistence-Units
     */
    Collection<String> getPersistenceUnits();

    /**
     * Aktualisiert die Konfiguration.
     */
    void reinitialize();

}
