/*
 * Declares the native database operations, with only one _create overload written in Java. Calls
 * come in two shapes: those on an open session handle (a long), and maintenance calls keyed by
 * login and session strings that also take a DatabaseLoginCallback, many of them a
 * ProgressCallback, and a long[] sessionDataInt for results. Most report problems through paired
 * errorMessages and errorKinds arrays whose counts the caller passes alongside. Unlike
 * ClassManagerMethods, no wrapper here derives those counts from the arrays. Calls that declare no
 * LibraryException include the reconnect-server pair, _checkConnection and the two time getters
 * that fill int arrays.
 */
package com.midaza.rt.backend.poet;

public final class DatabaseMethods
{
	public static native boolean _initPoetDone();
	public static native void _close(long session) throws LibraryException;
	public static native void _disableRecovery(long session) throws LibraryException;
	public static native void _enableRecovery(long session) throws LibraryException;
	public static native String _encryptPassword(String userName);
	/**
	 * No count is passed, so the native side sees only the length of the caller's array.
	 */
	public static native void _getFileInfo(long session, int[] fileInfo) throws LibraryException;
	public static native void _getFileInfoExtended(long session, int[] fileInfoExtended)
			throws LibraryException;
	/**
	 * Only fileBlockNames has an explicit count; the four extent and allocation arrays are passed
	 * bare, so their lengths reach the native side only through the arrays themselves.
	 */
	public static native void _getFileInfoRootBlock(long session, int[] fileInfoRootBlock, String[] fileBlockNames, int nFileBlockNames, int[] extentDataPages, int[] extentDataBytes, int[] allocationDataPages, int[] allocationDataBytes)
			throws LibraryException;
	/**
	 * These maintenance calls take login and session strings instead of a long session handle.
	 * sessionDataInt is the caller's long array for results.
	 */
	public static native void _update(String loginInfo, String sessionInfo, DatabaseLoginCallback loginCallback,
										   ProgressCallback progressCallback, long[] sessionDataInt, String[] errorMessages, int nErrorMessages, String[] errorKinds,
										   int nErrorKinds) throws LibraryException;
	/**
	 * Takes the same login, session and callback trio as _update but no ProgressCallback or
	 * sessionDataInt, so it reports only through the error arrays and exceptions.
	 */
	public static native void _updateMasterSchema(String loginInfo, String sessionInfo,
			DatabaseLoginCallback loginCallback, String[] errorMessages, int nErrorMessages, String[] errorKinds,
			int nErrorKinds) throws LibraryException;
	/**
	 * Takes exactly the parameter list of _update; _defragment, _reindex, _reorganize, _convert
	 * and _recover below share it too.
	 */
	public static native void _versionAll(String loginInfo, String sessionInfo,
				DatabaseLoginCallback loginCallback, ProgressCallback progressCallback, long[] sessionDataInt, String[] errorMessages,
				int nErrorMessages, String[] errorKinds, int nErrorKinds) throws LibraryException;
	public static native void _defragment(String loginInfo, String sessionInfo, DatabaseLoginCallback loginCallback,
									ProgressCallback progressCallback, long[] sessionDataInt, String[] errorMessages, int nErrorMessages,
									String[] errorKinds, int nErrorKinds) throws LibraryException;
	/**
	 * Takes the _update parameters plus stopwords and stopwordLanguages, each followed by its own
	 * count; _databaseXCheck takes the same list and also returns an int.
	 */
	public static native void _databaseRecoding(String loginInfo,
			String sessionInfo, DatabaseLoginCallback loginCallback,
			ProgressCallback progressCallback, long[] sessionDataInt, String[] errorMessages,
			int nErrorMessages, String[] errorKinds, int nErrorKinds, String[] stopwords,
			int nStopwords, String[] stopwordLanguages, int nStopwordLanguages) throws LibraryException;
	public static native void _reindex(String loginInfo, String sessionInfo, DatabaseLoginCallback loginCallback, ProgressCallback progressCallback, long[] sessionDataInt, String[] errorMessages, int nErrorMessages, String[] errorKinds, int nErrorKinds) throws LibraryException;
	public static native void _reorganize(String loginInfo, String sessionInfo, DatabaseLoginCallback loginCallback, ProgressCallback progressCallback, long[] sessionDataInt, String[] errorMessages, int nErrorMessages, String[] errorKinds, int nErrorKinds) throws LibraryException;
	public static native void _convert(String loginInfo, String sessionInfo, DatabaseLoginCallback loginCallback, ProgressCallback progressCallback, long[] sessionDataInt, String[] errorMessages, int nErrorMessages, String[] errorKinds, int nErrorKinds) throws LibraryException;
	public static native void _recover(String loginInfo, String sessionInfo, DatabaseLoginCallback loginCallback, ProgressCallback progressCallback, long[] sessionDataInt, String[] errorMessages, int nErrorMessages, String[] errorKinds, int nErrorKinds) throws LibraryException;
	/**
	 * Extends the _update parameters with backupFiles and backupOptions arrays, each with a
	 * caller-given count.
	 */
	public static native void _restoreBackup(String loginInfo, String sessionInfo, DatabaseLoginCallback loginCallback,
			ProgressCallback progressCallback, long[] sessionDataInt, String[] errorMessages, int nErrorMessages,
			String[] errorKinds, int nErrorKinds, String[] backupFiles, int nBackupFiles, String[] backupOptions,
			int nBackupOptions) throws LibraryException;
	/**
	 * Like _updateMasterSchema, it has no progress reporting and no sessionDataInt.
	 */
	public static native void _delete(String loginInfo, String sessionInfo, DatabaseLoginCallback loginCallback,
			String[] errorMessages, int nErrorMessages, String[] errorKinds, int nErrorKinds)
	throws LibraryException;
	/**
	 * External backups have begin, end and a running query on the open session; the incremental
	 * calls below mirror them, and only their begin call takes a backupInfo string.
	 */
	public static native void _beginExternalBackup(long session) throws LibraryException;
	public static native void _endExternalBackup(long session) throws LibraryException;
	public static native boolean _isExternalBackupRunning(long session) throws LibraryException;
	public static native void _beginIncrementalBackup(long session, String backupInfo) throws LibraryException;
	public static native void _endIncrementalBackup(long session) throws LibraryException;
	public static native boolean _isIncrementalBackupRunning(long session) throws LibraryException;
	/**
	 * Takes sessionDataInt but no ProgressCallback; _forceNoRecovery has the same parameter list.
	 */
	public static native void _forceDisableReplication(String loginInfo, String sessionInfo, DatabaseLoginCallback loginCallback,
	        long[] sessionDataInt, String[] errorMessages, int nErrorMessages, String[] errorKinds,
	        int nErrorKinds) throws LibraryException;
	/**
	 * Works on an open session yet still reports through the error arrays as well as by exception.
	 */
	public static native void _scanEventLog(long session, String[] errorMessages, int nErrorMessages, String[] errorKinds,
			int nErrorKinds) throws LibraryException;
	/**
	 * Writes into the caller's int array and, like _getCreationTime and _checkConnection, declares
	 * no LibraryException.
	 */
	public static native void _getDictModificationTime(long session, int[] modificationTime);
	public static native String _getReconnectServer(long session);
	public static native void _setReconnectServer(long session, String reconnectServer);
	public static native int _beginExternalBackupWithSwitchBackup(long session, String[] errorMessages, int nErrorMessages, String[] errorKinds, int nErrorKinds) throws LibraryException;
	public static native int _switchBackup(long session, String[] errorMessages, int nErrorMessages, String[] errorKinds, int nErrorKinds) throws LibraryException;
	public static native void _forceNoRecovery(String loginInfo, String sessionInfo, DatabaseLoginCallback loginCallback, long[] sessionDataInt, String[] errorMessages, int nErrorMessages, String[] errorKinds, int nErrorKinds) throws LibraryException;
	/**
	 * The returned long is the kind of value _deleteEncryptionDescHdl takes.
	 */
	public static native long _createEncryptionDescHdl(String loginInfo, String sessionInfo, byte[] handle, String[] errorMessages, int nErrorMessages, String[] errorKinds, int nErrorKinds) throws LibraryException;
	/**
	 * Takes the handle alone, with no session argument.
	 */
	public static native void _deleteEncryptionDescHdl(long encryptionDescHdl) throws LibraryException;
	public static native void _changeUserPassword(long session, String user, String oldPassword, String newPassword) throws LibraryException;
	/**
	 * Adds users and rights arrays, each with its own count, to the sessionDataInt form that has
	 * no progress callback.
	 */
	public static native void _userAuthorization(String loginInfo, String sessionInfo, DatabaseLoginCallback loginCallback,
			long[] sessionDataInt, String[] errorMessages, int nErrorMessages, String[] errorKinds, int nErrorKinds,
			String[] users, int nUsers, String[] rights, int nRights) throws LibraryException;
	public static native void _getCreationTime(long session, int[] creationTime);
	public static native void _checkConnection(long session);
	/**
	 * Takes a database file name and login string instead of the login and session strings of the
	 * maintenance calls, plus flags and appInfo ints, and returns a long; details come back
	 * through sessionDataInt and the error arrays.
	 */
	public static native long _open(String dbFileName, String dbLoginInfo, int dbFlags, int appInfo, DatabaseLoginCallback loginCallback, long[] sessionDataInt, String[] errorMessages, int nErrorMessages, String[] errorKinds, int nErrorKinds) throws LibraryException;
	public static native String _databaseProperty(long session, int propertyId) throws LibraryException;
	public static native long _getDictionary(long session) throws LibraryException;
	/**
	 * _removeSchema takes the identical parameter list, with objectInfo in third place.
	 */
	public static native void _addSchema(String loginInfo, String sessionInfo, String objectInfo,
			DatabaseLoginCallback loginCallback, String[] errorMessages, int nErrorMessages, String[] errorKinds,
			int nErrorKinds)
			throws LibraryException;
	public static native void _removeSchema(String loginInfo, String sessionInfo, String objectInfo,
			DatabaseLoginCallback loginCallback, String[] errorMessages, int nErrorMessages, String[] errorKinds,
			int nErrorKinds)
			throws LibraryException;
    /**
     * Calls the native _create with a parallelism of 0 and a callback that fails when asked for
     * credentials, so this path succeeds only where the native side needs no login.
     */
    public static final void _create(String dbFilename, String dbLoginInfo, String schemaFilename,
            String sessionName, short minPageSize, boolean bExclusive, String[] errorMessages,
            int nErrorMessages, String[] errorKinds, int nErrorKinds) throws LibraryException
    {
        // this variant offers no interactive login
        _create(dbFilename, dbLoginInfo, new DatabaseLoginCallback()
        {
            public DatabaseLoginInfo getDatabaseLoginInfo()
            {
                // LibraryRuntimeException must be unchecked, since getDatabaseLoginInfo declares
                // no exceptions; it is raised the moment a login is requested.
                throw new LibraryRuntimeException("Login callback not supported");
            }
        }, 0, schemaFilename, sessionName, minPageSize, bExclusive, errorMessages, nErrorMessages, errorKinds,
                nErrorKinds);
    }
    /**
     * The full form, where a caller that can answer a login request passes its own callback and
     * parallelism.
     */
    public static native void _create(String dbFilename, String dbLoginInfo, DatabaseLoginCallback loginCallback,
            int parallelism, String schemaFilename, String sessionName, short minPageSize, boolean bExclusive,
            String[] errorMessages, int nErrorMessages, String[] errorKinds, int nErrorKinds) throws LibraryException;
	public static native void _adjustServerThreads(long session, int threadCount) throws LibraryException;
	public static native void _configureRecovery(long session, String[] errorMessages, int nErrorMessages, String[] errorKinds,
							int nErrorKinds) throws LibraryException;
	/**
	 * _recoveryState and _databaseCheck return an int as well as filling the error arrays, while
	 * _configureRecovery returns nothing.
	 */
	public static native int _recoveryState(long session, String[] errorMessages, int nErrorMessages, String[] errorKinds,
							int nErrorKinds) throws LibraryException;
	/**
	 * Like _open, it is addressed by file name and login string rather than by an open session.
	 */
	public static native void _gc(String dbFilename, String dbLoginInfo, DatabaseLoginCallback loginCallback,
							String[] errorMessages, int nErrorMessages, String[] errorKinds, int nErrorKinds) throws LibraryException;
	public static native int _databaseCheck(long session, String[] errorMessages, int nErrorMessages, String[] errorKinds,
							int nErrorKinds) throws LibraryException;
	/**
	 * Fills the caller's long array; _endSecureCommunication later takes only the session.
	 */
	public static native void _startSecureCommunication(long session, long[] communicationInfo) throws LibraryException;
	public static native int _databaseXCheck(String loginInfo, String sessionInfo, DatabaseLoginCallback loginCallback,
							ProgressCallback progressCallback, long[] sessionDataInt, String[] errorMessages, int nErrorMessages,
							String[] errorKinds, int nErrorKinds, String[] stopwords, int nStopwords, String[] stopwordLanguages,
							int nStopwordLanguages) throws LibraryException;
	public static native void _endSecureCommunication(long session) throws LibraryException;
    public static native int _HEAP();
}
