package com.midaza.jdo.safety;

/**
 * The description of a backup that PersistenceManager-level backup is asked to take. The backends
 * of this runtime do not support such backups and refuse them, so it carries nothing yet.
 */
public class Backup {
}
