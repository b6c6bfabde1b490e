/*
 * Stand-in for javax.jdo.InstanceCallbacks of the JDO 1.0.1 API, which no registry here serves:
 * the callbacks the runtime makes on a persistent instance that implements it.
 */
package javax.jdo;

public interface InstanceCallbacks {

    void jdoPostLoad();

    void jdoPreStore();

    void jdoPreClear();

    void jdoPreDelete();
}
