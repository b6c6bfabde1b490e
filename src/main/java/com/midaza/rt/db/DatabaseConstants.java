package com.midaza.rt.db;

/**
 * Names of the administration utilities that the database administration classes hand to
 * {@link DatabaseAdapter}. The adapter compares them ignoring case.
 */
public interface DatabaseConstants {
	public static final String RECOVER = "recover";
	public static final String REORGANIZE = "reorganize";
	public static final String DEFRAGMENT = "defragment";
	public static final String REINDEX = "reindex";
	public static final String UPDATE = "update";
	public static final String DELETE = "delete";
	public static final String CONVERT = "convert";
	public static final String VERSION_ALL = "versionAll";
	public static final String GARBAGE_COLLECTION = "garbageCollection";
	public static final String CHECK = "check";
	public static final String RECODING = "recoding";
	public static final String ADJUST_SERVER_THREADS = "adjustServerThreads";
	public static final String DATABASE_NAMES = "databaseNames";
}
