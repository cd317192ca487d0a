package eldano.sinde.baselibrary.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Activity with a NavigationView above its content and a background image behind both. The bar
 * reaches under the translucent status bar.
 */
public class NavigationActivity extends BaseActivity {
    private NavigationView navigationView;
    private ImageView backgroundImageView;

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (useDefaultNavigation()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        addNavigation();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        addNavigation();
    }

    private void addNavigation() {
        if (!useDefaultNavigation()) return;
        IRootView root = getRootView();
        backgroundImageView = new ImageView(this);
        backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(backgroundImageView, 0, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        navigationView = new NavigationView(this);
        navigationView.setId(View.generateViewId());
        root.addView(navigationView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) getContentView().getLayoutParams()).addRule(RelativeLayout.BELOW, navigationView.getId());
        navigationView.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!onNavigationEvent(false, v.getId(), 0)) onBackPressed();
            }
        });
        navigationView.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!onNavigationEvent(true, v.getId(), 0)) onRightButtonClick();
            }
        });
        setupNavigation(navigationView);
    }

    /**
     * Whether the activity gets the NavigationView. Without it setupNavigation is not called and
     * getNavigationView returns null.
     */
    protected boolean useDefaultNavigation() {
        return true;
    }

    /**
     * Called once the bar exists, after setContentView; subclasses set title and buttons here.
     */
    protected void setupNavigation(NavigationView navigationView) {
    }

    /**
     * A click on the bar's back button (right false) or right button (right true), with the
     * clicked view's id as code and 0 as value. Returning true skips the default action.
     */
    public boolean onNavigationEvent(boolean right, int code, int value) {
        return false;
    }

    protected void onRightButtonClick() {
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }

    public ImageView getBackgroundImageView() {
        return backgroundImageView;
    }
}
