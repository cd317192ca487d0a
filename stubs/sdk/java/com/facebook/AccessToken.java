// Stand-in for the Facebook sign-in SDK: nobody is signed in; the login button reports cancel.
package com.facebook;

import java.util.Set;

public final class AccessToken {

    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String userId, Set<String> permissions) {
        this.userId = userId;
        this.permissions = permissions;
    }

    /** Nobody is signed in, so there is no current token. */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public String getUserId() {
        return userId;
    }
}
