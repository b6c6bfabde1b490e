/*
 * Names a node in a chain of parent scopes; subclasses supply the name and parent, and the methods
 * here walk up that chain.
 */
package com.midaza.rt.util.scope;

import java.util.ArrayList;
import java.util.List;

public abstract class Scope {

    public abstract String getName();
    public abstract Scope getParent();

    /**
     * Compares ancestors with equals, so a scope is not its own child.
     */
    public boolean isChildOf(Scope scope) {
        if (getParent() == null) {
            return false;
        }
        if (getParent().equals(scope)) {
            return true;
        }
        return getParent().isChildOf(scope);
    }


    public String getQualifiedName() {
        return getParent() == null ? getName() :
            (getParent().getQualifiedName() == null ?
             getName() :
             getParent().getQualifiedName()+"\\"+getName());
    }

    /**
     * Names run from the root down to this scope and are followed by i null slots; for c under b
     * under a, getPath(1) gives a, b, c, null.
     */
    public String[] getPath(int i) {
        List list = new ArrayList();
        Scope scope = this;
        do {
            list.add(scope);
            scope = scope.getParent();
        } while (scope != null);
        int size = list.size();
        String[] path = new String[size + i];
        for (int j = 0; j < size; j++) {
            path[size - j - 1] = ((Scope)list.get(j)).getName();
        }
        return path;
    }

    public String toString() {
        return "scope "+getQualifiedName();
    }
}
