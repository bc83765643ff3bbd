// Stand-in for the Facebook SDK's LoginManager: nobody is signed in, so logging out changes nothing.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
    }
}
