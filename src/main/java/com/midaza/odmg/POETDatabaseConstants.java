/*
 * Only string constants and no methods: the names that pick an administration utility or
 * configuration command, then the keys of the properties handed with them. A class implementing
 * this interface also sees every constant of DatabaseConstants. Within each group the constants
 * are kept in alphabetical order.
 */
package com.midaza.odmg;

import com.midaza.rt.db.DatabaseConstants;

/**
 * Names of the administration utilities and configuration commands that the database adapter
 * serves, and the keys of the properties they read. The adapter compares the names ignoring case.
 */
public interface POETDatabaseConstants extends DatabaseConstants
{
    /**
     * Command names: each value is its constant's name in camel case with a lowered first letter,
     * so BEGIN_INCREMENTAL_BACKUP gives "beginIncrementalBackup". Because names are compared
     * ignoring case, a new name must differ from every other one by more than case.
     */
    public static final String ADD_SCHEMA = "addSchema";
    public static final String BEGIN_EXTERNAL_BACKUP = "beginExternalBackup";
    public static final String BEGIN_EXTERNAL_BACKUP_WITH_SWITCH_BACKUP = "beginExternalBackupWithSwitchBackup";
    public static final String BEGIN_INCREMENTAL_BACKUP = "beginIncrementalBackup";
    public static final String CHANGE_USER_PASSWORD = "changeUserPassword";
    public static final String CONFIGURE_RECOVERY = "configureRecovery";
    public static final String DATABASE_EXTENDED_INFO = "databaseExtendedInfo";
    public static final String DATABASE_INFO = "databaseInfo";
    public static final String DATABASE_ROOT_BLOCK_INFO = "databaseRootBlockInfo";
    public static final String DICTIONARY_EXTENDED_INFO = "dictionaryExtendedInfo";
    public static final String DICTIONARY_INFO = "dictionaryInfo";
    public static final String DICTIONARY_ROOT_BLOCK_INFO = "dictionaryRootBlockInfo";
    public static final String DISABLE_RECOVERY = "disableRecovery";
    public static final String ENABLE_RECOVERY = "enableRecovery";
    public static final String END_EXTERNAL_BACKUP = "endExternalBackup";
    public static final String END_INCREMENTAL_BACKUP = "endIncrementalBackup";
    public static final String FORCE_DISABLE_REPLICATION = "forceDisableReplication";
    public static final String FORCE_NO_RECOVERY = "forceNoRecovery";
    public static final String IS_EXTERNAL_BACKUP_RUNNING = "isExternalBackupRunning";
    public static final String IS_INCREMENTAL_BACKUP_RUNNING = "isIncrementalBackupRunning";
    public static final String RECOVERY_STATE = "recoveryState";
    public static final String REMOVE_SCHEMA = "removeSchema";
    public static final String RESTORE_BACKUP = "restoreBackup";
    public static final String SCAN_EVENT_LOG = "scanEventLog";
    public static final String SWITCH_BACKUP = "switchBackup";
    public static final String UPDATE_MASTER_SCHEMA = "updateMasterSchema";
    public static final String USER_AUTHORIZATION = "userAuthorization";

    /**
     * Property keys, spelled the same way, so TRANSACTION_THRESHOLD gives "transactionThreshold".
     * A constant declared here under the name of one in DatabaseConstants would hide that one for
     * users of this interface, so new keys need names of their own.
     */
    public static final String INCLUDE_USER_TRANSACTIONS = "includeUserTransactions";
    public static final String LOCATION = "location";
    public static final String MASTER_SCHEMA = "masterSchema";
    public static final String NEW_PASSWORD = "newPassword";
    public static final String NUM_THREADS = "numThreads";
    public static final String OLD_PASSWORD = "oldPassword";
    public static final String SCHEMA = "schema";
    public static final String TRANSACTION_THRESHOLD = "transactionThreshold";
    public static final String USER_NAME = "userName";
}
