/*
 * Serializes an object graph into a sink that discards every byte, only to drive traversal. Object
 * replacement is enabled, so each object written passes through replaceObject. PersistenceCapable
 * objects are reported to the visitor with user mode false and replaced by Boolean.FALSE, so
 * serialization does not descend into them. All other objects serialize normally, which reaches
 * the objects nested inside them.
 */
package com.midaza.rt.db;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.jdo.spi.PersistenceCapable;

class VisitorStream extends ObjectOutputStream {
    private final VisitorStateManager visitor;
    
    public VisitorStream(VisitorStateManager visitor) throws IOException {
        super(NullStream.theInstance);
        // Turning on replacement may be refused by a security manager; that SecurityException is
        // rethrown as a RuntimeException.
        try {
            enableReplaceObject(true);
        } catch(SecurityException se) {
            throw new RuntimeException("SerializedOutputStream: cannot set replace object " + se.getMessage());
        }
        this.visitor = visitor;
    }
    
    @Override
    protected Object replaceObject(Object object) throws IOException {
        final Object result;
        if(object instanceof PersistenceCapable) { 
            visitor.visitObject(object, false);
            // leave out of stream
            result = Boolean.FALSE;
        } else {
            // allow regular serialized.
            result = object;
        }
        return result;
    }
    
    /**
     * very basic all consuming stream
     */
    private static final class NullStream extends OutputStream {
        /**
         * One shared instance is enough, since the stream keeps no state.
         */
        public static final OutputStream theInstance = new NullStream();
        
        @Override
        public void write(byte b[]) {};

        @Override
        public void write(byte b[], int off, int len) {}

        @Override
        public void write(int b) {}
        
        @Override
        public void close() {}
        
        @Override
        public void flush() {}
    }
}
