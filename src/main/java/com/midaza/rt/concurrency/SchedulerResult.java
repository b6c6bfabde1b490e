package com.midaza.rt.concurrency;

/**
 * Result of a concurrent operation that is originated
 * by a transaction on a specified object.
 * <pre>
 * OOOO OOOO   [bits]
 * |    |
 * |    +---------> conflict description:
 * |                0001 = continue with operation
 * |  			1010 = reject operation
 * |				1101 = verifying operation
 * |				11111 = abort
 * +--------------> OP_SPECIAL
 * 					0 = positive (protects/allows 'rd')
 * 					1 = normal operation
 * </pre> 
 * 
 *
 */
public class SchedulerResult implements CCSConstants
{
    /**
     * @deprecated PROLONG
     */
    private byte enumValue;

    /** 
     * The result for any permitted operation that performed by a transaction on
     * a given object. Nevertheless, it may be necessary for this object
     * to reexecute the operation to ensure correctness of its value set.
     * @deprecated PROLOG
     */
    public static final SchedulerResult EXECUTE = new SchedulerResult(RS_EXECUTE);

    /** 
     * The scheduler has rejected this operation to preserve
     * serializability of all operations performed by concurrent transactions.
     * @deprecated PROLOG
     */
    public static final SchedulerResult REJECT = new SchedulerResult(RS_REJECT);

    /** 
     * The scheduler has accepted this operation to service a transaction.
     * @deprecated PROLOG
     */
    public static final SchedulerResult VERIFY = new SchedulerResult(RS_VERIFY);

    /** 
     * The scheduler has rejected this operation to entirely abort the transaction.
     * @deprecated PROLOG
     */
    public static final SchedulerResult ABORT = new SchedulerResult(RS_ABORT);

    /**
     * Only defined as an protected/public example
     * @param enumv Standard constructor.
     */
    protected SchedulerResult(byte enumv) 
    {
        // The byte is not checked; a subclass may pass any value, and toString then reports
        // "unknown".
        enumValue = enumv; 
    }

    /**
     * Makes an instance of a <tt>SchedulerResult</tt> based on a byte value.
     * @param enumv definition of the <tt>SchedulerResult</tt>
     */
    public static SchedulerResult make(byte enumv) 
        throws CCSException
    {
        // Returns the shared constants, so results can be compared by identity with EXECUTE,
        // REJECT, VERIFY and ABORT; any other byte throws CCSException.
        switch (enumv)
        {
            case RS_EXECUTE: return EXECUTE;
            case RS_VERIFY: return VERIFY;
            case RS_REJECT: return REJECT;
            case RS_ABORT: return ABORT;
            default: 
                throw new CCSException("unknown scheduler result "+enumv);
        }
    }

    /**
     * Provides the byte representation of the object.
     * @return the result as <tt>byte</tt> value.
     */
    public final byte toByte() 
    { 
        return(enumValue); 
    }

    /**
     * Indicates whether the given operation can be executed immediately
     * if the scheduler has not rejected the request.
     * @return <tt>true</tt> if the request can be executed immediately.
     */
    public boolean canExecute()
    {
        // Only bit 0 is tested: EXECUTE (0x01) gives true, while REJECT (0x02), VERIFY (0x42) and
        // ABORT (0x64) give false.
        return (enumValue & 1) != 0;
    }

    /**
     * Indicates whether or not the current transaction has to verify
     * its value set.
     */
    public boolean needsVerification()
    {
        // Needs both 0x40 and 0x02: VERIFY (0x42) passes, ABORT gives 0x64 & 0x42 = 0x40 and
        // REJECT gives 0x02, so neither does.
        return (enumValue & RS_VERIFY) == RS_VERIFY;
    }

    /**
     * Method to check whether the system must to abort
     * @return boolean
     */
    public boolean mustAbort()
    {
        // Needs all bits of 0x64; only ABORT has them, since VERIFY (0x42) shares only 0x40.
        return (enumValue & RS_ABORT) == RS_ABORT;
    }

    /**
     * Returns the string value of a <tt>SchedulerResult</tt>.
     * @return the result as the string object.
     */
    public String toString() 
    { 
        switch (enumValue)
        {
            case RS_EXECUTE: return RSS_EXECUTE; 
            case RS_REJECT: return RSS_REJECT; 
            case RS_VERIFY: return RSS_VERIFY; 
            case RS_ABORT: return RSS_ABORT;
            default: return "unknown";
        }
    }
}
