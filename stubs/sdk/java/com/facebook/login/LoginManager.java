// Stand-in for the Facebook sign-in SDK: nobody is signed in; the login button reports cancel.
package com.facebook.login;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Nobody is signed in: nothing to sign out. */
    public void logOut() {
    }
}
