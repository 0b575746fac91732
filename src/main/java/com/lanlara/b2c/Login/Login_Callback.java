package com.lanlara.b2c.Login;

import java.io.UnsupportedEncodingException;

/**
 * Outcome of a login request made through Login_Connector.
 */
public interface Login_Callback {

    void loginSuccess(String authentication_GUID);

    void loginForAuthSuccess(String authentication_GUID) throws UnsupportedEncodingException;

    void loginFail();

    void noConnection();
}
