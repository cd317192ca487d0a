// Stand-in for the ShareSDK sign-in SDK: nobody is signed in; a platform has no cached account and reports cancel.
package cn.sharesdk.framework;

public class Platform {

    private static final int ACTION_AUTHORIZING = 1;
    private static final int ACTION_USER_INFOR = 8;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener platformActionListener;

    Platform(String name) {
        this.name = name;
    }

    public boolean isAuthValid() {
        return false;
    }

    public void removeAccount(boolean removeCookie) {
    }

    public PlatformDb getDb() {
        return db;
    }

    public PlatformActionListener getPlatformActionListener() {
        return platformActionListener;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.platformActionListener = listener;
    }

    public void SSOSetting(boolean disabled) {
    }

    public void authorize() {
        cancel(ACTION_AUTHORIZING);
    }

    /**
     * This stub reports only a cancel and never fetches a profile, unlike ShareSDK, whose showUser
     * returns the account's details through onComplete.
     */
    public void showUser(String account) {
        cancel(ACTION_USER_INFOR);
    }

    private void cancel(int action) {
        if (platformActionListener != null) {
            platformActionListener.onCancel(this, action);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
