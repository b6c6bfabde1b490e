/*
 * Exposes a user name and password to login-aware native calls.
 */
package com.midaza.rt.backend.poet;

public interface DatabaseLoginInfo
{
    public String getUserName();
    public String getPassword();
}
