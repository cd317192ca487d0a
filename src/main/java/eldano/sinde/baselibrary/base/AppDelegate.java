/*
 * An Application subclass that sets shared storage paths when created and keeps a list of weak
 * references to activities, which AbstractBaseActivity fills through addActivity and empties
 * through removeActivity. The last entry in the list counts as the top activity. onTerminate, also
 * reached through quit, finishes every activity that is still referenced. The foreground flag is
 * switched by the two enter hooks.
 */
package eldano.sinde.baselibrary.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import eldano.sinde.baselibrary.utility.FileUtils;
import eldano.sinde.baselibrary.utility.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppDelegate extends Application {
    public static String rootDir;
    public static String cacheDir;
    /**
     * Stays null until onCreate runs, so getAppContext returns null if it is called earlier.
     */
    private static Context appContext;
    public static String simpleName="AppDelegate";

    boolean foreground = true;

    List<WeakReference<Activity>> activities ;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public AppDelegate(){
        activities = new ArrayList<>();
    }

    public static Context getAppContext() {
        return appContext;
    }

    protected void onEnterForeground(){
        foreground = true;
        LogUtil.log(this.getClass(),"applicationWillEnterForeground");
    }

    protected void onEnterBackground(){
        foreground = false;
        LogUtil.log(this.getClass(),"applicationDidEnterBackground");
    }

    void addActivity(Activity activity){
        // An empty list always accepts the new activity.
        if(activities.size()==0){
            activities.add(new WeakReference<>(activity));
        }else{
            // only added when the top reference is still alive and holds a different activity
            if(activities.get(activities.size()-1).get()!=null&& activities.get(activities.size()-1).get()!=activity){
                activities.add(new WeakReference<>(activity));
            }
        }
    }

    void removeActivity(Activity activity){
        // The break right after removal stops the for-each before the iterator moves on past the
        // change; only the first match is removed, and cleared references stay in the list.
        for (WeakReference<Activity> r: activities) {
            if(r.get()!=null&&r.get() == activity){
                activities.remove(r);
                break;
            }
        }
    }

    public Activity getTopActivity(){
        // Returns null when the list is empty, and also when the last entry's activity has been
        // collected.
        if(activities.size()>0){
            return activities.get(activities.size()-1).get();
        }
        return null;
    }

    public List<WeakReference<Activity>> getActivities(){
        return activities;
    }

    public void quit(){
        onTerminate();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        simpleName = this.getClass().getSimpleName();
        // For example, with package a.b the path becomes the external storage directory plus
        // "/a.b", and cacheDir becomes that path plus "/cache".
        rootDir = Environment.getExternalStorageDirectory()+"/"+getApplicationInfo().packageName;
        cacheDir = rootDir+"/cache";
        FileUtils.createDir(cacheDir);
    }

    @Override
    public void onTerminate() {

        // Cleared references are skipped, so only activities that are still reachable get finish.
        for (WeakReference<Activity> r: activities) {
            if(r.get()!=null){
                r.get().finish();
            }
        }
        super.onTerminate();
        LogUtil.log(this.getClass(),"onTerminate");
    }


}
