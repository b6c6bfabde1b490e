package com.midaza.odmg;

import com.midaza.jdo.PersistenceManagerFactories;
import com.midaza.rt.db.LocalConfiguration;

/**
 * The settings that Database.open gives each database it opens: transaction and backend
 * properties and the language of the messages.
 */
public class Configuration extends LocalConfiguration {

    private static final Configuration current = new Configuration();

    public static Configuration current() {
        return current;
    }

    public String getVersion() {
        return PersistenceManagerFactories.getVersion();
    }

    /**
     * The callback is asked for user and password when a database URL names no user.
     */
    public void setLoginCallback(LoginCallback callback) {
        LoginInfo.currentCallback = callback;
    }
}
