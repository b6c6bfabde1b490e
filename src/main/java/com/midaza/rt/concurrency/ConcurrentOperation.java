package com.midaza.rt.concurrency;

/**
 * Represents the operation that a transaction wants to perform upon the given entity.
 * A concurrent operation consists of three parts. The first part defines the 
 * category of the operation (see <tt>CCSConstants.OP_*</tt>). The second part of
 * concurrent operation object defines the properties of the operation while the
 * third part defines the conflicting operations.
 * <pre>
 * OO OOO OOOO [bits]
 * |  |   |
 * |  |   |   if the operation (in conjunction with terminating objects) that
 * |  |   |   cannot be performed the ABORT simply reject the request without
 * |  |   |   the revocation of all locks:
 * |  |   |   00 = op and rs := op
 * |  |   |   01 = op and rs := (neg op)
 * |  |   |   11 = op and rs := (neg op) with revocation
 * |  |   |   10 = op results in erroneous state
 * |  |   +----> conflict description:
 * |  |          0001 = rd 
 * |  |          0010 = wr
 * |  |          0100 = cr
 * |  |          1000 = dl
 * | 	 +-------> OP_SPECIAL
 * |  			   0 = positive (protects/allows 'rd')
 * |  			   1 = normal operation
 * +-----------> OP_NEG
 *               0 = positive (protects/allows 'rd')
 *               1 = negative (protects everything but 'rd' or terminates operations)
 * </pre> 
 *
 * @see com.midaza.rt.concurrency.SchedulerResult
 * @see com.midaza.rt.concurrency.Scheduler
 */
public final class ConcurrentOperation implements CCSConstants
{
    /**
     * Verify its values set.
     */
    public static final ConcurrentOperation VERIFY = 
        new ConcurrentOperation(OP_VERIFY, INVALID);

    /**
     * Read.
     */
    public static final ConcurrentOperation READ = 
        new ConcurrentOperation(OP_READ, (byte) (OP_WRITE | OP_CREATE | OP_DELETE));

    /**
     * Write.
     */
    public static final ConcurrentOperation WRITE = 
        new ConcurrentOperation(OP_WRITE, (byte) (OP_READ | OP_WRITE | OP_CREATE | OP_DELETE));

    /**
     * Create.
     */
    public static final ConcurrentOperation CREATE = 
        new ConcurrentOperation(OP_CREATE, (byte) (OP_READ | OP_WRITE | OP_DELETE));

    /**
     * Delete.
     */
    public static final ConcurrentOperation DELETE = 
        new ConcurrentOperation(OP_DELETE, (byte) (OP_CREATE | OP_WRITE | OP_READ));

    /**
     * All except read.
     */
    public static final ConcurrentOperation NEG_READ = 
        new ConcurrentOperation(OP_NEG_READ, INVALID);

    /**
     * All except write.
     */
    public static final ConcurrentOperation NEG_WRITE = 
        new ConcurrentOperation(OP_NEG_WRITE, INVALID);

    /**
    * Merely exists.
    */
    public static final ConcurrentOperation NEG_CREATE = 
        new ConcurrentOperation(OP_NEG_CREATE, INVALID);

    /**
    * Creating.
    */
    public static final ConcurrentOperation NEG_DELETE = 
        new ConcurrentOperation(OP_NEG_DELETE, INVALID);

    /**
    * Completely locked (from everything).
    */
    public static final ConcurrentOperation NEG_LOCK = 
        new ConcurrentOperation(OP_NEG_LOCK, INVALID);

    /**
     * The begin of a transaction.
     */
    public static final ConcurrentOperation BEGIN = 
        new ConcurrentOperation(OP_BEGIN, INVALID);

    /**
     * The commit of a transaction.
     */
    public static final ConcurrentOperation COMMIT = 
        new ConcurrentOperation(OP_COMMIT, (byte) (OP_WRITE | OP_CREATE | OP_DELETE));

    /**
     * The abort of a transaction.
     */
    public static final ConcurrentOperation ABORT = 
        new ConcurrentOperation(OP_ABORT, (byte) (OP_READ | OP_WRITE | OP_CREATE | OP_DELETE));

    /**
     * Read with revocation.
     */
    public static final ConcurrentOperation READ_WITH_REVOCATION = 
        new ConcurrentOperation((byte) (OP_REVOCATION | OP_READ), INVALID);

    /**
     * Write with revocation.
     */
    public static final ConcurrentOperation WRITE_WITH_REVOCATION = 
        new ConcurrentOperation((byte) (OP_REVOCATION | OP_WRITE), INVALID);

    /**
     * Create with revocation.
     */
    public static final ConcurrentOperation CREATE_WITH_REVOCATION = 
        new ConcurrentOperation((byte) (OP_REVOCATION | OP_CREATE), INVALID);

    /**
     * Delete with revocation.
     */
    public static final ConcurrentOperation DELETE_WITH_REVOCATION = 
        new ConcurrentOperation((byte) (OP_REVOCATION | OP_DELETE), INVALID);

    /**
     * The begin of a transaction with revocation.
     */
    public static final ConcurrentOperation BEGIN_WITH_REVOCATION = 
        new ConcurrentOperation((byte) (OP_SPECIAL | OP_REVOCATION | OP_READ), 
        INVALID);

    /**
     * The verification of a transaction with revocation.
     */
    public static final ConcurrentOperation VERIFY_WITH_REVOCATION =
        new ConcurrentOperation((byte) (OP_SPECIAL | OP_REVOCATION | OP_WRITE), 
        INVALID);

    /**
     * The commit of a transaktion with revocation.
     */
    public static final ConcurrentOperation COMMIT_WITH_REVOCATION = 
        new ConcurrentOperation((byte) (OP_SPECIAL | OP_NEG | OP_REVOCATION | 
        OP_WRITE), INVALID);

    /**
     * The abort of a transaktion with revocation.
     */
    public static final ConcurrentOperation ABORT_WITH_REVOCATION = 
        new ConcurrentOperation((byte) (OP_SPECIAL | OP_NEG | 
        OP_REVOCATION | OP_CREATE), INVALID);

    /**
     * operation holds the OP_* bits; conflict is the mask of operation bits this one clashes with,
     * INVALID (0x00) when nothing is checked against it.
     */
    private byte operation;
    private byte conflict;

    /**
     * Checks whether or not two operations do conflict.
     * @param operation the operation with which this operation is 
     *                  to be compared
     */
    public boolean isConflicting(ConcurrentOperation operation)
    {
        // The test is one-sided: this operation's bits against the other's conflict mask. READ
        // (0x01) against WRITE's mask 0x0F is true, while anything against NEG_READ, whose mask is
        // 0, is false. The special and negation bits are not masked off, so COMMIT (0x62) against
        // READ's mask 0x0E also matches through its write bit 0x02. Swapping the two sides can
        // change the answer.
        return (this.operation & operation.conflict) != 0;
    }

    /**
     * Creates a <tt>ConcurrentOperation</tt> by using a given byte representation.
     * Revocation variants are mapped to their plain operations.
     * @param operation the byte representation.
     * @return a instance of <tt>ConcurrentOperation</tt>.
     * @throws CCSException If the given byte representation did not result in
     *                      a valid <tt>ConcurrentOperation</tt>.
     */
    public static ConcurrentOperation make(byte operation)
            throws CCSException
    {
        // Results are the shared constants, so they can be compared by identity with READ, WRITE
        // and the rest. The revocation bit is lost: make(0x12) returns WRITE, whose toByte() is
        // 0x02. NEG_LOCK (0x2F) and the WITH_REVOCATION constants are never returned, and any byte
        // not listed throws CCSException.
        switch (operation)
        {
            case 0x01: return READ;
            case 0x02: return WRITE;
            case 0x04: return CREATE;
            case 0x08: return DELETE;

            case 0x11: return READ;
            case 0x12: return WRITE;
            case 0x14: return CREATE;
            case 0x18: return DELETE;

            case 0x41: return BEGIN;
            case 0x42: return VERIFY;
            case 0x62: return COMMIT;
            case 0x64: return ABORT;

            case 0x51: return BEGIN;
            case 0x52: return VERIFY;
            case 0x72: return COMMIT;
            case 0x74: return ABORT;

            case 0x21: return NEG_READ;
            case 0x22: return NEG_WRITE;
            case 0x24: return NEG_CREATE;
            case 0x28: return NEG_DELETE;

            default:
                throw new CCSException("unknown concurrent operation "+operation);     
        }       
    }

    /**
     * A constructor only based on the
     * parameters describing the concurrent operation.
     * @param operation the byte value representing the operation.
     * @param conflict the byte value representing the conflict.
     */
    public ConcurrentOperation(byte operation, byte conflict)
    {
        // Neither byte is checked, so any pair is accepted; toString throws RuntimeException for
        // operation bytes it does not list.
        this.operation = operation;
        this.conflict = conflict;
    }
    /**
     * Tells if the action represented by this operation object is a transaction
     * changing data without reading and it is not terminating.
     * @return <tt>true</tt> if it represents a change transaction.
     */
    public final boolean isModifying() 
    { 
        // VERIFY (0x42), COMMIT (0x62) and ABORT (0x64) all give true; plain WRITE (0x02) gives
        // false because its special bit is clear.
        return ((operation & OP_READ) == 0 && (operation & OP_SPECIAL) != 0);
    }
    /**
     * Tells if the action represented by this operation object is a special
     * operation with the read bit set.
     * @return <tt>true</tt> if it represents a reading transaction.
     */
    public final boolean isReading()
    {
        // Among the constants only BEGIN (0x41) and BEGIN_WITH_REVOCATION (0x51) give true; plain
        // READ (0x01) lacks the special bit.
        return ((operation & OP_READ) != 0 && (operation & OP_SPECIAL) != 0);
    }

    /**
     * Checks whether the operation terminates a transaction.
     * @return <tt>true</tt> if both the special and the negation bits are set.
     */
    public final boolean isTerminating()
    {
        // Both bits must be set: COMMIT (0x62) and ABORT (0x64) qualify, BEGIN (0x41) and NEG_READ
        // (0x21) do not.
        return (operation & (OP_SPECIAL | OP_NEG)) == (OP_SPECIAL | OP_NEG);
    }

    /**
     * Tells if the action represented by this operation object is a revocation.
     * @return <tt>true</tt> if it represents a revocation.
     */
    public final boolean isRevocation() { return ((operation & OP_REVOCATION) != 0); }

    /**
     * Checks whether the operation is a negated, non-special operation.
     * @return <tt>true</tt> if the operation is negated.
     */
    public final boolean isNegated()
    {
        // Excluding the special bit keeps COMMIT and ABORT, which also carry OP_NEG, out; NEG_READ
        // (0x21) and NEG_LOCK (0x2F) count as negated.
        return (operation & OP_NEG) != 0 && (operation & OP_SPECIAL ) == 0 ;
    }

    /**
     * String description of a <tt>ConcurrentOperation</tt>.
     * @return the text description.
     */
    public String toString()
    {
        // Matches the exact byte, so every combination needs its own case; bytes without one
        // fall through to the exception.
        switch (operation)
        {
            case OP_READ: return OPS_READ;
            case OP_WRITE: return OPS_WRITE;
            case OP_CREATE: return OPS_CREATE;
            case OP_DELETE: return OPS_DELETE;
            case OP_NEG_READ: return OPS_READ+OPS_NEG;
            case OP_NEG_WRITE: return OPS_WRITE+OPS_NEG;
            case OP_NEG_CREATE: return OPS_CREATE+OPS_NEG;
            case OP_NEG_DELETE: return OPS_DELETE+OPS_NEG;
            case OP_NEG_LOCK: return "lock"+OPS_NEG;
            case OP_BEGIN: return OPS_BEGIN;
            case OP_VERIFY: return OPS_VERIFY;
            case OP_COMMIT: return OPS_COMMIT;
            case OP_ABORT: return OPS_ABORT;
            case OP_REVOCATION | OP_READ: return OPS_READ+OPS_WITH_REVOCATION;
            case OP_REVOCATION | OP_WRITE: return OPS_WRITE+OPS_WITH_REVOCATION;
            case OP_REVOCATION | OP_CREATE: return OPS_CREATE+OPS_WITH_REVOCATION;
            case OP_REVOCATION | OP_DELETE: return OPS_DELETE+OPS_WITH_REVOCATION;
            case (byte)(OP_REVOCATION | OP_SPECIAL | OP_READ): return OPS_BEGIN+OPS_WITH_REVOCATION;
            case (byte)(OP_REVOCATION | OP_SPECIAL | OP_VERIFY): return OPS_VERIFY+OPS_WITH_REVOCATION;
            case (byte)(OP_REVOCATION | OP_SPECIAL | OP_NEG | OP_WRITE): return OPS_COMMIT+OPS_WITH_REVOCATION;
            case (byte)(OP_REVOCATION | OP_SPECIAL | OP_NEG | OP_CREATE): return OPS_ABORT+OPS_WITH_REVOCATION;
        }

        throw new RuntimeException("CCS failure: unknown concurrent operation");
    }

    /**
     * Provides the byte representation of a <tt>ConcurrentOperation</tt>.
     * @return the byte representation.
     */
    public byte toByte()
    {
        return operation;
    }

    /**
     * As revocation byte
     * @return the byte representation of a <tt>ConcurrentOperation</tt>.
     */
    public byte asRevocationByte()
    {
        // Keeps only the low nibble and sets OP_NEG, dropping the special and revocation bits:
        // WRITE (0x02) and COMMIT (0x62) both give 0x22, which make() maps to NEG_WRITE.
        return (byte) ((OP_NEG ) | (operation &0x0F));
    }

}
