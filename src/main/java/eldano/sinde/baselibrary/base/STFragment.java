package eldano.sinde.baselibrary.base;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * Fragment that sets up its host's NavigationView each time it is shown (hidden by default),
 * calls onFirstShow the first time, and hands its handler's messages to handleMessage.
 */
public abstract class STFragment extends BaseFragment {
    private boolean shown = false;

    @Override
    protected boolean interceptMessage(Message msg) {
        return handleMessage(msg);
    }

    /**
     * Return true to consume the message; false leaves it to the built-in codes.
     */
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Sets up the host's bar while this fragment shows. The default hides it.
     */
    protected void setupNavigation(NavigationView navigationView) {
        navigationView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isHidden()) onShown();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) onShown();
    }

    private void onShown() {
        if (getActivity() instanceof NavigationActivity) {
            NavigationView navigationView = ((NavigationActivity) getActivity()).getNavigationView();
            if (navigationView != null) setupNavigation(navigationView);
        }
        if (!shown) {
            shown = true;
            onFirstShow();
        }
    }

    /**
     * Runs at once on the main thread, otherwise posts to the handler.
     */
    public void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    public View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " has no view");
        }
        return view;
    }
}
