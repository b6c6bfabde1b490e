package com.id.persistence.entitymanager.config;

/**
 * Meldet eine falsche oder nicht gefundene Konfiguration.
 */
public class IllegalConfigurationException extends RuntimeException {

    /**
     * Konstruktor.
     */
    public IllegalConfigurationException() {
        // Unchecked, so the PropertiesConfigurationManager constructor and reinitialize can raise
        // it without callers having to catch or declare it.
        super();
    }

    /**
     * Konstruktor.
     * 
     * @param message
     *            Fehlermeldung
     */
    public IllegalConfigurationException(String message) {
        super(message);
    }

    /**
     * Konstruktor.
     * 
     * @param message
     *            Fehlermeldung
     * @param cause
     *            Auslösende Exception
     */
    public IllegalConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Konstruktor.
     * 
     * @param cause
     *            Auslösende Exception
     */
    public IllegalConfigurationException(Throwable cause) {
        super(cause);
    }

    /**
     * Konstruktor.
     * 
     * @param message
     *            Fehlermeldung
     * @param cause
     *            Auslösende Exception
     * @param enableSuppression
     *            <code>true</code>, um die Unterdrückung von Exceptions zu aktivieren
     * @param writableStackTrace
     *            <code>true</code>, um Stack-Trace beschreibbar zu machen
     */
    public IllegalConfigurationException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        // With enableSuppression false, addSuppressed is ignored. With writableStackTrace false,
        // no stack trace is filled in, so the trace stays empty.
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
