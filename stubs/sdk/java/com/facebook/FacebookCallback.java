// Stand-in for the Facebook sign-in SDK: nobody is signed in; the login button reports cancel.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
