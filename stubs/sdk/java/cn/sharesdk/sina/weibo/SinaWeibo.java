// Stand-in for the ShareSDK sign-in SDK: nobody is signed in; a platform has no cached account and reports cancel.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {

    public static final String NAME = "SinaWeibo";
}
