/*
 * Performs user-account administration on a database by turning the arguments into named
 * Properties and handing them to DatabaseAdministration as one named command. Password changes are
 * sent as a config command through a PersistenceManager. Enabling authorization is sent as an
 * admin command through a PersistenceManagerFactory.
 */
package com.midaza.jdo.admin;

import com.midaza.odmg.POETDatabaseConstants;

import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

public class UserAdministration implements POETDatabaseConstants {

    public static void changePassword (PersistenceManager persManager, String userId,
	String oldPassword, String newPassword) {
	// Properties is a Hashtable, so a null userId or password throws NullPointerException here,
	// before the command runs.
	Properties properties = new Properties();
	properties.put("userName", userId);
	properties.put("oldPassword", oldPassword);
	properties.put("newPassword", newPassword);
	DatabaseAdministration.executeConfigCommand(persManager, "changeUserPassword", properties);
    }

    public static void enableUserAuthorization(PersistenceManagerFactory persManagerFactory,
	String password, boolean defUserReadable,boolean defUserWrite, boolean defUserDelete) {
	// Same as the six-argument form with addAdminToDefaultGroup set to false.
	enableUserAuthorization(persManagerFactory,password, defUserReadable, defUserWrite, defUserDelete, false);
    }

    public static void enableUserAuthorization(PersistenceManagerFactory persManagerFactory,
	String password, boolean defUserReadable,
	boolean defUserWrite, boolean defUserDelete,
	boolean addAdminToDefaultGroup) {
	Properties properties = new Properties();
	properties.put("authorization", "enable");
	properties.put("admPassword", password);
	// Each flag adds its key only when it is true; a false flag leaves the key out rather than
	// storing "false".
	if (defUserReadable) 
	    properties.put("defReadable", "true");
	if (defUserWrite) 
	    properties.put("defWritable", "true");
	if (defUserDelete) 
	    properties.put("defDeletable", "true");
	if (addAdminToDefaultGroup) 
	    properties.put("addAdminToDefaultGroup", "true");
	DatabaseAdministration.executeAdminCommand(persManagerFactory, "userAuthorization",
	    properties);
    }
}
