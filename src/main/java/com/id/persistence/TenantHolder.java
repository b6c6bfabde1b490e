package com.id.persistence;

import java.util.Objects;

/**
 * Manages tenants within persistence layer.
 * <p>
 * All threads must be aware of the specific "thread-tenant" they are currently working for. For your other projects and
 * applications currently working on only a single tenant this holder provides the possibility to always return the same
 * tenant.
 *
 */
public final class TenantHolder {
    private static final ThreadLocal<String> CURRENT_THREAD_TENANT = new ThreadLocal<>();

    static {
        // A ThreadLocal value set here belongs only to the thread that initializes the class.
        // Every other thread reads null until setCurrentThreadTenant runs on it.
        CURRENT_THREAD_TENANT.set("<NO_TENANT>");
    }

    private TenantHolder() {
    }

    /**
     * Returns the current thread's tenant.
     *
     * @return the tenant
     */
    public static String getCurrentThreadTenant() {
        return CURRENT_THREAD_TENANT.get();
    }

    /**
     * Sets the current thread's tenant to provided one.
     *
     * @param tenant the current thread's tenant to set
     */
    public static void setCurrentThreadTenant(String tenant) {
        // Null is stored as the placeholder tenant, so after this call the getter never returns
        // null on this thread.
        CURRENT_THREAD_TENANT.set(tenant != null ? tenant : "<NO_TENANT>");
    }

    
    /**
     * Executes all code within the provided runnable with the provided tenant while restoring the previous tenant.
     * @param tenant the tenant to set temporarily as {@link #setCurrentThreadTenant(String) current thread's tenant}
     * @param runnable the code to be run as provided tenant
     */
    public static void doWithTenant(String tenant, Runnable runnable) {
        Objects.requireNonNull(runnable, "runnable must not be null");
        
        // May be null on a thread that never set a tenant. Restoring it then stores the
        // placeholder instead of null.
        String currentThreadTenant = getCurrentThreadTenant();
        setCurrentThreadTenant(tenant);
        try {
            runnable.run();
        } finally {
            // Runs even if the runnable throws, so the previous tenant is always restored.
            setCurrentThreadTenant(currentThreadTenant);
        }
    }
    
    /**
     * Checks whether the current tenant is the system tenant.
     * @return true if the current tenant is the system tenant or false otherwise
     */
    public static boolean isSystemTenant() {
        // An exact, case-sensitive match. The placeholder and null are not the system tenant.
        return "SYSTEM".equals(getCurrentThreadTenant());
    }
}
