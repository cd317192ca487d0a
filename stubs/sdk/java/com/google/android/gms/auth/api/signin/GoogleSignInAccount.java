// Stand-in for the Google sign-in SDK: nobody is signed in; every sign-in result is unsuccessful.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private final String id;
    private final String displayName;
    private final Uri photoUrl;

    public GoogleSignInAccount(String id, String displayName, Uri photoUrl) {
        this.id = id;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    /** The display name. */
    public String getDisplayName() {
        return displayName;
    }

    /** The photo address. */
    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
