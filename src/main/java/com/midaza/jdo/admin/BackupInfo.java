package com.midaza.jdo.admin;

/**
 * This class holds the old and new database file names returned by Backup.switchBackup.
 */
public class BackupInfo {

	private String oldLocation;
	private String newLocation;

	/**
	 * Package-private; only Backup.switchBackup builds these. Either value may be null if the
	 * server did not report that name.
	 */
	BackupInfo(String oldLocation, String newLocation) {
		this.oldLocation = oldLocation;
		this.newLocation = newLocation;
	}

	/**
	 * Returns the (new) file name of the database accessible after backup and switch operation.
	 *
	 * @return A string containing the new file name of the database after backup and switch operation.
	 */
	public String getNewFileName() { return newLocation; }

	/**
	 * Returns the (old) file name of the database before backup and switch operation.
	 *
	 * @return A string containing the old file name of the database before backup and switch operation.
	 */
	public String getOldFileName() { return oldLocation; }
}
