package com.midaza.jdo.cluster;

import javax.jdo.JDOUserException;

/**
 * A ReplicationException is thrown if there is an exception resulting from
 * replication in the cluster.
 * <br>
 * A ReplicationException is a direct subclass of JDOUserException.
 */
public class ReplicationException extends JDOUserException {

    /**
     * Constructs a ReplicationException with the specified message.
     * @param msg the detailed message.
     */
    public ReplicationException(String msg) {
        // Unchecked, because JDOUserException derives from RuntimeException, so callers need not
        // declare it.
        super(msg);
    }
}
