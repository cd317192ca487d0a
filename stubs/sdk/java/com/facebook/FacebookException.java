// Stand-in for the Facebook sign-in SDK: nobody is signed in; the login button reports cancel.
package com.facebook;

public class FacebookException extends RuntimeException {
}
