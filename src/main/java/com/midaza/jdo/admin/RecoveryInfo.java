package com.midaza.jdo.admin;

import com.midaza.rt.db.DatabaseConstants;

import java.util.Properties;

/**
 * This class is used to obtain information about a recovery period.
 */
public class RecoveryInfo implements DatabaseConstants {

	private int initSize;
	private int maxSize;
	private String path;
	private int transactionThreshold;
	private boolean includeUserTransactions;
	private int memoryThreshold;

public RecoveryInfo(
   int initSize,
   int maxSize,
   String path,
   int transactionThreshold,
   boolean includeUserTransactions,
   int memoryThreshold) {
	
	this.initSize = initSize;
	this.maxSize = maxSize;
	this.path = path;
	this.transactionThreshold = transactionThreshold;
	this.includeUserTransactions = includeUserTransactions;
	this.memoryThreshold = memoryThreshold;
	
}

	/**
	 * Integer.parseInt throws NumberFormatException on a missing or non-numeric value. A missing
	 * or unrecognized includeUserTransactions parses as false rather than failing.
	 */
	RecoveryInfo(Properties props) {
		this.initSize =
			Integer.parseInt((String) props.get("initSize"));
		this.maxSize =
			Integer.parseInt((String) props.get("maxSize"));
		this.path =
			(String) props.get("path");
		this.transactionThreshold =
			Integer.parseInt((String) props.get("transactionThreshold"));
		this.includeUserTransactions =
			Boolean.valueOf((String) props.get("includeUserTransactions")).booleanValue();
		this.memoryThreshold =
			Integer.parseInt((String) props.get("memoryThreshold"));

	}

	/**
	 * This method returns the if user transactions must be written to recovery.
	 * Only relevant for server databases.
	 *
	 * @return A boolean indicating to recover user transactions.
	 */
	public boolean getIncludeUserTransactions() { return includeUserTransactions; }

	/**
	 * Returns the initial size of the recovery log in kBytes.
	 *
	 * @return A integer value denoting the initial size of the log in kBytes.
	 */
	public int getInitSize() { return initSize; }

	/**
	 * Returns the maximum size of the recovery log in kBytes.
	 *
	 * @return A integer value denoting the maximum size of the log in kBytes.
	 */
	public int getMaxSize() { return maxSize; }

	/**
	 * Returns the maximum size of recovery records to be kept in memory.
	 * Applicable for server databases only
	 *
	 * @return A integer value denoting the maximum size of recovery records to be kept in memory.
	 */
	public int getMemoryThreshold() { return memoryThreshold; }

	/**
	 * Returns the path used for the file storing the recovery information for this database.
	 *
	 * @return A String denoting the path.
	 */
	public String getPath() { return path; }

	/**
	 * Numbers are written as decimal strings and the flag as "true" or "false", the same forms the
	 * Properties constructor parses. For example, initSize 1024 becomes "1024".
	 */
	Properties getProperties() {
		Properties props = new Properties();
		props.put("initSize", Integer.toString(initSize));
		props.put("maxSize", Integer.toString(maxSize));
		props.put("path", path != null ? path : "");
		props.put("transactionThreshold", Integer.toString(transactionThreshold));
		props.put("includeUserTransactions", includeUserTransactions?"true":"false");
		props.put("memoryThreshold", Integer.toString(memoryThreshold));
		return props;
	}

	/**
	 * Returns the maximum size of recovery transactions the database engine is willing to keep in memory.
	 * If a transaction becomes bigger than the given threshold,
	 * parts of it are written to the recovery log file.
	 * Applicable for server databases only
	 *
	 * @return A integer value denoting the maximum transaction size recovery records to be kept in memory.
	 */
	public int getTransactionThreshold() { return transactionThreshold; }

}
