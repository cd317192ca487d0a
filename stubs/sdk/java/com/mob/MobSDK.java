// Stand-in for the MobSDK that the ShareSDK sign-in SDK needs: nobody is signed in; init does nothing.
package com.mob;

import android.content.Context;

public final class MobSDK {

    public static void init(Context context) {
    }
}
