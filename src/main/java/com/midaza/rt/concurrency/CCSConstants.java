package com.midaza.rt.concurrency;

/**
 * Defines the various types of transactional operations and their
 * corresponding result.
 * 
 *
 * @see com.midaza.rt.concurrency.ConcurrentOperation
 * @see com.midaza.rt.concurrency.SchedulerResult
 * @see com.midaza.rt.concurrency.Scheduler
 * 
 */
public interface CCSConstants
{
    /**
     * The unknown or an invalid concurrent operation respectively.
     */
    public static final byte INVALID = 0x00;
    public static final String S_INVALID = null;
    /******************************************************************************************/
    /*                                      Properties                                        */
    /******************************************************************************************/
    /**
     * Special operations
     */
    public static final byte OP_SPECIAL = 0x40;
    /**
     * Negated operation
     */
    public static final byte OP_NEG = 0x20;
    /**
     * The revocation mask.
     */
    public static final byte OP_REVOCATION = 0x10;
    /*****
     * Prolog
     *****/
    public static final byte PR_TERMINATING = OP_SPECIAL | OP_NEG;
    /******************************************************************************************/
    /*                                       Operations                                       */
    /******************************************************************************************/
    /**
     * A read lock is requested.
     */
    public static final byte OP_READ = 0x01;
    /**
     * A write lock is requested.
     */
    public static final byte OP_WRITE = 0x02;
    /**
     * The given emerging object is created.
     */
    public static final byte OP_CREATE = 0x04;
    /**
     * The given expiring object is deleted.
     */
    public static final byte OP_DELETE = 0x08;
    /**
     * The conjunction of <tt>OP_NEG</tt> and RD.
     */
    public static final byte OP_NEG_READ = OP_NEG | OP_READ;
    /**
     * The conjunction of <tt>OP_NEG</tt> and WR.
     */
    public static final byte OP_NEG_WRITE = OP_NEG | OP_WRITE;
    /**
     * The conjunction of <tt>OP_NEG</tt> and CR.
     */
    public static final byte OP_NEG_CREATE = OP_NEG | OP_CREATE;
    /**
     * The conjunction of <tt>OP_NEG</tt> and DL.
     */
    public static final byte OP_NEG_DELETE = OP_NEG | OP_DELETE;
    /**
     * The disjunction between OP_NEG_READ, OP_NEG_WRITE, OP_NEG_CREATE,
     * OP_NEG_DELETE, OP_READ, OP_WRITE, OP_CREATE, OP_DELETE.
     */
    public static final byte OP_NEG_LOCK = OP_NEG_READ | OP_NEG_WRITE | OP_NEG_CREATE |
                                           OP_NEG_DELETE | OP_READ | OP_WRITE | OP_CREATE |
                                           OP_DELETE;
    /**
     * The begin of a transaction.
     */
    public static final byte OP_BEGIN = OP_SPECIAL | OP_READ;
    /**
     * The commit of a transaction.
     */
    public static final byte OP_COMMIT = OP_SPECIAL | OP_NEG | OP_WRITE;
    /**
     * The abort of a transaction.
     */
    public static final byte OP_ABORT = OP_SPECIAL | OP_NEG | OP_CREATE;
    /**
     * The verification of a transaction.
     */
    public static final byte OP_VERIFY = OP_SPECIAL | OP_WRITE;
    /**
     * UIL constants for operations descriptions
     */
    public static final String OPS_READ = "read";
    public static final String OPS_WRITE = "write";
    public static final String OPS_CREATE = "create";
    public static final String OPS_DELETE = "delete";
    public static final String OPS_BEGIN = "begin";
    public static final String OPS_WITH_REVOCATION = " with revocation";
    public static final String OPS_VERIFY = "verify";
    public static final String OPS_COMMIT = "commit";
    public static final String OPS_ABORT = "abort";
    public static final String OPS_NEG = " (negated)";
    /******************************************************************************************/
    /*                                        Results                                         */
    /******************************************************************************************/
    /*
     * The result from the scheduler after processing a concurrent operation
     * on the specified resource.
     */
    /**
     * OK
     * @deprecated PROLOG
     */
    public static final byte RS_EXECUTE = 0x01;
    /**
     * Reject
     * @deprecated PROLOG
     */
    public static final byte RS_REJECT = 0x02;
    /**
     * OK  and has to verify its value set
     * @deprecated PROLOG
     */
    public static final byte RS_VERIFY = OP_VERIFY;
    /**
     * Reject and has to revoke its locks
     * @deprecated PROLOG
     */
    public static final byte RS_ABORT = OP_ABORT;
    /**
     * UIL constants for results descriptions
     */
    public static final String RSS_EXECUTE = "execute";
    public static final String RSS_REJECT = "reject";
    public static final String RSS_VERIFY = "verify";
    public static final String RSS_ABORT = "abort";
}
