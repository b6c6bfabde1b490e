package com.midaza.rt.util.context;

/**
 * Implement this interface and return an instance of the context.
 * The factory is instantiated on the basis of the URL protocol:
 * a URL with protocol 'file' instantiates
 * com.midaza.rt.util.context.file.ContextFactory.
 */
public interface ContextFactory {
    /**
     * Context.create passes the URL's path as dbName. Implementations need a public no-argument
     * constructor.
     */
    Context open (String host, String dbName, int port, String user, String password)
            throws ContextException;
}
