/*
 * Builds new scope chains from backslash-separated names through one shared factory instance.
 */
package com.midaza.rt.util.scope;

import java.util.StringTokenizer;

public class ScopeFactory {

    private static ScopeFactory theInstance = new ScopeFactory();

    public static ScopeFactory get() {
        return theInstance;
    }

    /**
     * Repeated backslashes count as one separator. Each token becomes a new child of the previous
     * scope, the first has no parent, and an empty string returns null.
     */
    public Scope createScope(String scope) {
        StringTokenizer st = new StringTokenizer(scope,"\\");
        Scope parentScope = null;
        while(st.hasMoreTokens()) {
            parentScope = createScope(parentScope,st.nextToken());
        }

        return parentScope;
    }

    public Scope createScope(Scope parentScope, String name) {
        return new ScopeImp(parentScope,name);
    }

    static class ScopeImp extends Scope {
        Scope parent;
        String name;

        ScopeImp(Scope parent, String name) {
            this.parent = parent;
            this.name = name;
        }

        public Scope getParent() {
            return parent;
        }

        public String getName() {
            return name;
        }
    }
}
