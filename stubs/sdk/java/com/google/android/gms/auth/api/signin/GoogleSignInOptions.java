// Stand-in for the Google sign-in SDK: nobody is signed in; every sign-in result is unsuccessful.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /** The default sign-in options. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        /** Asks for the account id. */
        public Builder requestId() {
            return this;
        }

        /** Asks for the profile (name and photo). */
        public Builder requestProfile() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
