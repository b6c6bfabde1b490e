package com.midaza.rt.net.binary;

import com.midaza.rt.io.BinaryInputStream;
import com.midaza.rt.io.BinaryOutputStream;
import com.midaza.rt.util.message.Message;

/**
 * Inside a Process, a Job is a Package.
 * 
 */

public final class Job implements Message  {


    static final boolean DEBUG_IO = false;

    private static int globalID = 0;
    private static Object globalMonitor = new Object();

    public static final int ID_ANY = 0;
    public static final int ID_LOCAL = -1;
    /**
     * The high bit flags a response. All bits set is the command id -1 of an error response.
     */
    public static final int MASK_RESPONSE = (int) 0x80000000;
    public static final int MASK_INVALID = (int) 0xffffffff;


    /**
     * The header is four big-endian ints at data offsets 0, 4, 8 and 12. User data starts at
     * offset 16.
     */
    public static final int IDX_RECEIVER_ID = 0;
    public static final int IDX_JOB_ID         = IDX_RECEIVER_ID + 4;
    public static final int IDX_PROTOCOL_ID  = IDX_JOB_ID + 4;
    public static final int IDX_COMMAND_ID = IDX_PROTOCOL_ID + 4;
    public static final int IDX_USER_DATA = IDX_COMMAND_ID + 4;


    /**
     * stores the bytes to be sent, plus info about where protocol data is stored.
     */
    private final Package pkg;
    private int senderID;
    private int receiverID;
    private int jobID;
    private int protocolID;
    private int commandID;


    /**
     * constructs a Job and takes the read pkg as payload.
     *
     * @param pkg the package the job reads from.
     * @param senderID the ID of the connection the job has been read from.
     */
    public Job(Package pkg, int senderID) {
        this.pkg = pkg;
	this.senderID = senderID;
        // Header values are cached in fields, and setters change only the fields until getPackage
        // writes them back.
        this.receiverID = pkg.getInt(IDX_RECEIVER_ID);
        this.jobID      = pkg.getInt(IDX_JOB_ID);
        this.protocolID = pkg.getInt(IDX_PROTOCOL_ID);
        this.commandID  = pkg.getInt(IDX_COMMAND_ID);
    }


    /**
     * constructor to create a job within a process.
     *
     * @param pkg the package used to create a job.
     * @param receiverID the ID the job addresses (may be maskedRESPONSE).
     * @param jobID the ID of the job
     * @param protocolID dispatching on protocol level.
     * @param commandID the id of the command, the right command handler is invoked with.
     */
    public Job(Package pkg, int receiverID, int jobID, int protocolID, int commandID) {
        this.pkg = pkg;
        // Jobs built inside the process carry ID_LOCAL (-1) as sender.
        this.senderID = Job.ID_LOCAL;
        this.receiverID = receiverID;
        this.jobID = jobID;
        this.protocolID = protocolID;
        this.commandID = commandID;
    }

    /**
     * Yields 1 to Integer.MAX_VALUE, then starts again at 1, so 0 is never returned.
     */
    public static int newJobID() {
        synchronized(globalMonitor) {
            if (globalID == Integer.MAX_VALUE) {
                globalID = 0;
            }
            return ++globalID;
        }
    }

    /**
     * creates the response the current Job.
     * The response is addressed to the sender of this Job.
     *
     * @return the response job.
     */
    public Job createResponse() {
        Package resPkg = pkg.createResponse(Job.IDX_USER_DATA);
	// The response goes back to this job's sender with the same job ID and protocol, and with the
	// response bit set on the command.
	return new Job(resPkg, senderID, jobID, protocolID, commandID | MASK_RESPONSE);
    }


    public boolean isResponse() {
        // For example, 0x80000005 is a response for command 5, and 0xffffffff is an error response.
        return (commandID & MASK_RESPONSE) == MASK_RESPONSE;
    }


    public void unsetResponse() {
        commandID &= ~MASK_RESPONSE;
    }


    /**
     * @return the ID of the connection this request was read from.
     */
    public int getSenderID() {
        return senderID;
    }
    

    public int getReceiverID() {
        return receiverID;
    }


    public int getProtocolID() {
        return protocolID;
    }


    public int getCommandID() {
        // Strips the response bit: 0x80000005 gives 5. MASK_INVALID is returned unchanged as -1.
        return isResponse() && commandID != MASK_INVALID ? commandID & ~MASK_RESPONSE : commandID;
    }
    

    public int getJobID() {
        return jobID;
    }


    public void setReceiverID(int receiverID) {
        this.receiverID = receiverID;
    }


    public void setCommandID(int command) {
        // Keeps the current response bit and ORs in the command. For example, 0x80000003 with
        // command 7 gives 0x80000007.
        this.commandID = (this.commandID & MASK_RESPONSE) | command;
    }
    

    public int getInt(int idx) {
        // idx is relative to user data, so idx 0 is package data offset 16.
        return pkg.getInt(Job.IDX_USER_DATA + idx);
    }


    public void setInt(int idx, int i) {
        pkg.setInt(Job.IDX_USER_DATA + idx, i);
    }

    
    public BinaryInputStream getInputStream() {
        return pkg.getInputStream(Job.IDX_USER_DATA);
    }


    public BinaryOutputStream getOutputStream() {
        return pkg.getOutputStream(Job.IDX_USER_DATA);
    }


    public int getLength() {
        // The package length minus the 16 header bytes.
        return pkg.getLength() - Job.IDX_USER_DATA;
    }


    /**
     * @return the package this Job uses.
     */
    public Package getPackage() {
        // update everything in case the fields are still alive
        if (pkg.isAlive()) {
            // Writes the cached header fields back so the package matches any setter changes. A
            // freed package is left alone.
            pkg.setInt(IDX_RECEIVER_ID, receiverID);
            pkg.setInt(IDX_JOB_ID, jobID);
            pkg.setInt(IDX_PROTOCOL_ID, protocolID);
            pkg.setInt(IDX_COMMAND_ID, commandID);
        }

        return pkg;
    }

    public static String formatID(int id) {
	switch (id) {
	case ID_LOCAL: return "local";
        case ID_ANY: return "any";
        default: return Integer.toString(id);
        }
    }
	



    /**
     * @return a string description of the Job.
     */
    public String toString() {
        // Calls getPackage, which writes the cached header back into a live package.
        return ("job " + (isResponse() ? "response":"") + "[receiver=" + formatID(getReceiverID()) + ", " +
		"sender=" + formatID(getSenderID()) + ", " +
                "protocol=" + getProtocolID() + ", " +
                "command=" + getCommandID() + ", " +
                "id=" + getJobID() + ", " +
                (getPackage().isAlive() ?
                 getLength() + " bytes data" + "]" :
                 "]job closed"));
    }


}
