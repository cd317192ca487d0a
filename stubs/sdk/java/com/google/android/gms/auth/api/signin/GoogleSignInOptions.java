// Stand-in for the Google sign-in SDK: nobody is signed in; every sign-in result is unsuccessful.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /** The default sign-in options. */
    public static final GoogleSignInOptions f = new GoogleSignInOptions();

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        /** Asks for the account id. */
        public Builder a() {
            return this;
        }

        /** Asks for the profile (name and photo). */
        public Builder b() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
