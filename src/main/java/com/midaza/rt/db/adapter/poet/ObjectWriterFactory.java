/*
 * Supplies object writers for one persistent class, in the same way as the reader factory. It
 * keeps the class manager and that class's metadata, and each create call asks the manager for a
 * writer built from that metadata.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.util.resource.Factory;

/*******************************************************************************
 * Class ObjectWriterFactory
 ******************************************************************************/
class ObjectWriterFactory implements Factory {
    private POETClassManager classManager;
    private ClassMetaData classMetaData;

    public ObjectWriterFactory(POETClassManager classManager, ClassMetaData classMetaData) {
        this.classManager = classManager;
        this.classMetaData = classMetaData;
    }

    public Object create() {
        return this.classManager.makeObjectWriter(this.classMetaData);
    }
}
