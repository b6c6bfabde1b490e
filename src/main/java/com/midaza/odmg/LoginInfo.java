package com.midaza.odmg;

import com.midaza.rt.backend.poet.DatabaseLoginInfo;

/**
 * A user name and password for opening a database. When a database URL names no user, the
 * callback in currentCallback is asked for them each time the engine needs them.
 */
public class LoginInfo implements DatabaseLoginInfo
{
    public static LoginCallback currentCallback;

    private final String userName;
    private final String password;

    public LoginInfo(String userName, String password)
    {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }
}
