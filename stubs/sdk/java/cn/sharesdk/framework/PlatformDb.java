// Stand-in for the ShareSDK sign-in SDK: nobody is signed in; a platform has no cached account and reports cancel.
package cn.sharesdk.framework;

public class PlatformDb {

    /** The cached account as JSON: empty, nobody is signed in. */
    public String exportData() {
        return "{}";
    }
}
