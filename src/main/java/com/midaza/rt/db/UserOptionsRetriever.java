/*
 * Builds and initializes the global metadata from a binding support, then serves it and per-class
 * option metadata. Subclasses supply the lookup by class name.
 */
package com.midaza.rt.db;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.GlobalMetaData;

import java.io.IOException;

public abstract class UserOptionsRetriever {

    /**
     * The global metadata is ready before any subclass code runs.
     */
    protected UserOptionsRetriever(BindingSupport myBindingSupport) {
        super();
        
        // set up the global values
        myGlobalData = new GlobalMetaData(myBindingSupport);
        myGlobalData.initialize();
    }

    private GlobalMetaData myGlobalData;
    
    public BindingSupport bindingSupport() {
        return myGlobalData.bindingSupport();
    }

    public ClassMetaData readUserOptionsForClass(Class current) throws IOException {
        // Delegates with the fully qualified name, so both overloads reach the same subclass
        // lookup.
        return readUserOptionsForClass(current.getName());
    }

    public abstract ClassMetaData readUserOptionsForClass(String className) throws IOException;

    public GlobalMetaData getGlobalMetaData() {
        return myGlobalData;
    }
    
    public final void copyGlobalUserOptionsInto(GlobalMetaData gl) {
        getGlobalMetaData().copyUserOptionsInto(gl);
    }

    /**
     * Throws unless a subclass overrides it.
     */
    public Class loadUserClass(String name) throws ClassNotFoundException {
        throw new UnsupportedOperationException("operation not supported");
    }

}
