package com.midaza.odmg;

/**
 * Supplies the login of a database when it is opened without a user in its URL.
 */
public interface LoginCallback
{
    public LoginInfo getLoginInfo();
}
