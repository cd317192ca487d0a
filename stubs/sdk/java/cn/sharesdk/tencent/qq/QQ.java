// Stand-in for the ShareSDK sign-in SDK: nobody is signed in; a platform has no cached account and reports cancel.
package cn.sharesdk.tencent.qq;

public class QQ {

    public static final String NAME = "QQ";
}
