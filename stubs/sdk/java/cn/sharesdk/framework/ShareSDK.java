// Stand-in for the ShareSDK sign-in SDK: nobody is signed in; a platform has no cached account and reports cancel.
package cn.sharesdk.framework;

public final class ShareSDK {

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }

    /** No account is ever cached: nothing to delete. */
    public static void deleteCache() {
    }
}
