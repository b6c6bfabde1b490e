package com.midaza.rt.db;

import com.midaza.rt.metadata.BasicTypeMetaData;
import com.midaza.rt.metadata.BuiltInClassMetaData;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.TypeMetaData;
import com.midaza.rt.util.container.MapOfIntToObject;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Resolves class ids, names and metadata for one factory. When a generic class manager is set,
 * names and new instances come from it instead of from loaded Java classes.
 */
public abstract class ClassManager extends MetaDataManager {

    public final static boolean DEBUG_METADATA  = false;

    /**
     * Cache filled by getClassMetaData(int) and emptied by clearIdCaches.
     */
    protected MapOfIntToObject id2RTClass = new MapOfIntToObject(); // key=id

    private GenericClassManagerIfc generic = null;
    private LocalPersManagerFactory pmf;
    /**
     * One prototype instance per class name. New objects are made with jdoNewInstance on it.
     */
    private Map/*<String,PersistenceCapable>*/ pcFactories = Collections.synchronizedMap(new HashMap());

    protected ClassManager(LocalPersManagerFactory pmf) {
        super(pmf.getLazyUserOptionsRetriever(), pmf.includeOdmgBuiltInTypes(), pmf.bindingSupport());
        this.pmf = pmf;
    }

    protected boolean addInheritedSlots() {
        return true;
    }

    /**
     * Genericness is just a non-null generic manager. setGeneric(null) makes this manager
     * non-generic again.
     */
    public final boolean isGeneric() {
        return generic != null;
    }

    /**
     * Set the generic class manager. This also marks this ClassManager instance
     * as being generic.
     */
    public final void setGeneric(GenericClassManagerIfc generic) {
        this.generic = generic;
    }

    public final String factoryName() {
        return generic == null ? null : generic.factoryName();
    }
    
    public final LocalPersManagerFactory getPersistenceManagerFactory() {return pmf;}

    /**
     * If there is a generic class manager then fill the meta data with the
     * most recent database class. Otherwise call super.loadRuntimeClass.
     */
    protected void loadRuntimeClass(ClassMetaData cd) throws ClassNotFoundException,
                                                                     IOException {
        // A generic manager fills the metadata from the database class and never loads a Java
        // class.
        if (generic == null) {
            super.loadRuntimeClass(cd);
        } else {
            fillWithMostRecentDatabaseClass(cd);
        }
    }

    /** Throws ClassNotFoundException by default. */
    protected void fillWithMostRecentDatabaseClass(ClassMetaData cd) throws
            ClassNotFoundException {
        // Subclasses that support generic access override this.
        throw new ClassNotFoundException(cd.getName());
    }

    public void deinit() {
        if (generic != null) generic.deinit();
    }

    protected void clearIdCaches() {
        id2RTClass.clear();
    }

    /**
     * Get the name of the class of the given object. If there is a generic
     * class manager, it provides the name.
     */
    public String getClassName(Object obj) {
        if (generic != null) {
            return generic.getClassName(obj);
        } else {
            return obj.getClass().getName();
        }
    }

    /**
     * Get the id of the class of the given object. If using a GenericFactory
     * the name of the class is extracted and mapped to the id.
     */
    public final int getClassId(Object obj) {
        String className = getClassName(obj);
        return getClassId(className);
    }

    /**
     * Get the ClassMetaData for the given pc, using its state manager if the
     * pc is managed by a persistence manager.
     */
    public final ClassMetaData getClassMetaData(PersistenceCapable pc) {
        LocalPersistenceManager pmImp = (LocalPersistenceManager) pc.jdoGetPersistenceManager();
        if (pmImp != null) {
            LocalStateManager sm = pmImp.getLocalStateManager(pc);
            // The state manager is used only if it is bound to this same pc instance. Otherwise
            // the lookup goes by the pc's runtime class name.
            if (sm != null && sm.getPersistenceCapable() == pc) {
                return getClassMetaData(sm, pc);
            }
        }
        // The object is not known by p. manager
        return getClassMetaData(pc.getClass().getName());
    }

    /**
     * Get the ClassMetaData for the given State Manager, falling back to the
     * class of the pc if the state manager has no class id.
     */
    final ClassMetaData getClassMetaData(LocalStateManager sm, PersistenceCapable pc) {
        int classId = sm.getClassId();
        // Class id 0 means the state manager has no class id yet, so the pc's runtime class
        // decides.
        if (classId == 0) {
            return getClassMetaData(pc.getClass().getName());
        } else {
            return getClassMetaData(classId);
        }
    }

    /**
     * Get the class meta data for the given classid, caching it by id.
     */
    public final ClassMetaData getClassMetaData(int classId) {
        ClassMetaData cd = (ClassMetaData) id2RTClass.get(classId);
        if (cd != null) {
            return cd;
        }

        // The name is resolved outside the lock. The second lookup under the lock ensures each id
        // is stored only once.
        String className = getClassName(classId);
        synchronized (this) {
            cd = (ClassMetaData) id2RTClass.get(classId);
            if (cd != null) {
                return cd;
            }

            cd = getClassMetaData(className);
            id2RTClass.put(classId, cd);
            return cd;
        }
    }

    static boolean isCollection(Class j) {
        return Collection.class.isAssignableFrom(j);
    }

    /** Returns meta data for a type with the given fully qualified name */
    public final TypeMetaData getTypeMetaData(String name) {
        // Array types are handled by stripping the last "[]" and recursing. "int[][]" becomes
        // "int[]", then "int", and getArrayOf is applied twice.
        int i = name.lastIndexOf("[]");
        if (i >= 0) {
            return getTypeMetaData(name.substring(0, i)).getArrayOf();
        }
        // Basic type names are checked before class metadata.
        TypeMetaData md = BasicTypeMetaData.get(name);
        if (md == null) {
            md = getClassMetaData(name);
        }
        return md;
    }

    /**
     * Get the protocol specific registered MD for the field type.
     */
    public final ClassMetaData getClassMetaDataForField(FieldMetaData md) {
        TypeMetaData tmd = md.getTypeMetaData();
        ClassMetaData ccmd = tmd.asClassMetaData();
        // Fields of a basic type have no class metadata, so they fail here.
        if (ccmd == null) {
            throw pmf.bindingSupport().runtime("No class meta data available for '" + tmd + "'.").Throw();
        }
        // Looks up by the registered class's name, so the protocol-specific metadata is returned
        // and not the field type's own.
        return getClassMetaData(ccmd.getRegisteredClassMetaData().getName());
    }

    /**
     * Get the protocol specific registered MD for the field type.
     * First the type is read from the slot of the specified class, then
     * we look up the MD.
     */
    public final ClassMetaData getClassMetaDataForSlot(ClassMetaData clsmd, int slot) {
        return getClassMetaDataForField(clsmd.getFieldMetaData(slot));
    }

    public abstract int getClassId(String className);

    public abstract String getClassName(int classId);

    /**
     * Return a list of the name of all classes known to the database.
     */
    public abstract String[] databaseClasses();

    public abstract ObjectReader getObjectReader(int classId);

    public abstract void ungetObjectReader(ObjectReader r);

    public abstract ObjectWriter getObjectWriter(int classId);

    public abstract void ungetObjectWriter(ObjectWriter w);

    public abstract KeyExtractor getKeyExtractor(int classId);

    public boolean isSpecial(int classId) {
        return false;
    }

    public abstract LocalDatabase getDatabase();


    /**
     * Create a new instance of the correct pc implementation class from which
     * all the necessary information for binding pc to sm is collected.
     *
     * See also {@link #instantiateObject(ClassMetaData, StateManager)}.
     */
    public PersistenceCapable newInstance(ClassMetaData cmd, StateManager sm) {
        // Built-in classes bypass the generic manager even when one is set.
        if (generic != null && !(cmd instanceof BuiltInClassMetaData)) {
            return generic.newInstance(cmd, sm, this);
        }
        // Fast path outside the synchronized block. Below, the class is loaded outside the lock and the check is
        // repeated inside it, so at most one prototype is stored per class name.
        PersistenceCapable factory = (PersistenceCapable) pcFactories.get(cmd.getName());
        if (factory != null) {
            return factory.jdoNewInstance(sm);
        }
        Class runtimeClass = null;
        String className = cmd.getName();
        try {
            runtimeClass = loadClass(className);
        } catch (ClassNotFoundException e) {
            throw pmf.bindingSupport().internal("Could not find class " + className, e).Throw();
        }
        synchronized (pcFactories) {
            factory = (PersistenceCapable) pcFactories.get(className);
            if (factory == null) {
                // The prototype gets no state manager. It only serves as a factory for
                // jdoNewInstance.
                factory = jdoImplHelper.newInstance(runtimeClass, null);
                pcFactories.put(className, factory);
            }
        }
        return factory.jdoNewInstance(sm);
    }

    /**
     * Instantiate a new PersistenceCapable instance, using the implementing
     * class if the class has one.

     * @param cmd details about the data being read for a persistent object.
     * @param stateManager state manager for our PC
     * @return the newly instantiated PC instance.
     * @poet.exclude
     */
    public PersistenceCapable instantiateObject(ClassMetaData cmd, StateManager stateManager) {
        // An implementing class, when present, is instantiated instead of the class described by
        // cmd.
        if (cmd.getImplementator() != null) {
            return newInstance(cmd.getImplementator(), stateManager);
        } else {
            return newInstance(cmd, stateManager);
        }
    }

    public PersistenceCapable newInstance(int classId, StateManager sm) {
        ClassMetaData cmd = getClassMetaData(classId);
        return newInstance(cmd, sm);
    }

    /**
     * Helper to make this a generic class manager.
     */
    protected final ClassManager makeGeneric(String genericClassName, String factoryName) {
        try {
            synchronized (this) {
                // The generic class needs a public no-argument constructor.
                Class genClass = loadClass(genericClassName);
                GenericClassManagerIfc genMgr = (GenericClassManagerIfc) genClass.newInstance();
                // init runs before setGeneric, so if init fails this manager stays non-generic.
                // Any exception is rethrown as a runtime exception that names both arguments.
                genMgr.init(this, factoryName);
                setGeneric(genMgr);
                return this;
            }
        } catch (Exception e) {
            throw pmf.bindingSupport().runtime(
                    "Unable to create generic class manager " + genericClassName +
                            " with factory " + factoryName + ".", e).Throw();
        }
    }

    /**
     * @param factoryName the factory for the generic class manager
     * @return this after it has been made generic
     * @see #setGeneric(GenericClassManagerIfc)
     */
    public ClassManager makeGeneric(String factoryName) {
        return makeGeneric("com.midaza.rt.generic.GenericManager", factoryName);
    }

    /**
     * Rebuilds source-style names such as "java.lang.String[][]", the form getTypeMetaData
     * accepts.
     */
    public static String asString(Class j) {
        Class c = j.getComponentType();
        if (c == null) {
            return j.getName();
        } else {
            return asString(c) + "[]";
        }
    }

}
