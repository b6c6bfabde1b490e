/*
 * Keeps one RootScope per name, created on the first get and never removed; having no parent, its
 * qualified name and path are just its own name.
 */
package com.midaza.rt.util.scope;

import java.util.HashMap;
import java.util.Map;

public class RootScope extends Scope {

    private static final Map rootScopes = new HashMap();

    public synchronized static RootScope get(String name) {
        RootScope scope = (RootScope) rootScopes.get(name);
        if (scope == null) {
            scope = new RootScope(name);
            rootScopes.put(name, scope);
        }
        return scope;
    }

    private String name;

    private RootScope(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Scope getParent() {
        return null;
    }
}
