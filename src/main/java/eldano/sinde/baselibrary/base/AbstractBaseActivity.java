/*
 * Keeps AppDelegate's activity list in step with each activity's lifetime, and does nothing when
 * the application is a different Application subclass.
 */
package eldano.sinde.baselibrary.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * Base activity that registers itself with {@link AppDelegate} when created and unregisters when destroyed.
 */
public class AbstractBaseActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application app = getApplication();
        // This instanceof check lets these activities also run under an Application that is not an
        // AppDelegate; in that case no list is kept.
        if(app instanceof AppDelegate){
            ((AppDelegate)app).addActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Application app = getApplication();
        if(app instanceof AppDelegate){
            ((AppDelegate)app).removeActivity(this);
        }
    }

    /**
     * Empty by default and never called from this class.
     */
    public void initViews(){}
}
