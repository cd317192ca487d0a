// Stand-in for the ShareSDK sign-in SDK: nobody is signed in; a platform has no cached account and reports cancel.
package cn.sharesdk.twitter;

public class Twitter {

    public static final String NAME = "Twitter";
}
