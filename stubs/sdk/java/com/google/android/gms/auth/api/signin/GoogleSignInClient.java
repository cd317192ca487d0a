// Stand-in for the Google sign-in SDK: nobody is signed in; every sign-in result is unsuccessful.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignInClient {

    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Addressed to the caller's own package with an action nothing there handles: no sign-in
     * screen exists, the caller gets its request back without an account.
     */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(activity.getPackageName());
    }
}
