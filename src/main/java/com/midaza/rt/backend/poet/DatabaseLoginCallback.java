/*
 * Native database calls take this to obtain a DatabaseLoginInfo.
 */
package com.midaza.rt.backend.poet;

public interface DatabaseLoginCallback
{
    public DatabaseLoginInfo getDatabaseLoginInfo();
}
