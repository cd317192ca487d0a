package eldano.sinde.baselibrary.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * Base activity. The layout is placed in an IRootView (rootView), a handler shows the loading
 * dialog, toasts and message dialogs for the codes 65538 / 65543 / 65539 / 65542, and fields
 * annotated with AutoSaveInActivity are saved to the state bundle and restored from it.
 */
public class BaseActivity extends AbstractBaseActivity {
    private View contentView;
    private IRootView rootView;
    private ActivityHandler handler;
    private boolean released = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            restoreAutoFields(savedInstanceState);
        }
        handler = new ActivityHandler(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        IRootView root = new IRootView(this);
        View view = getLayoutInflater().inflate(layoutResID, root, false);
        root.addView(view);
        installContent(root, view);
    }

    @Override
    public void setContentView(View view) {
        IRootView root = new IRootView(this);
        root.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        installContent(root, view);
    }

    private void installContent(IRootView root, View view) {
        rootView = root;
        contentView = view;
        super.setContentView(root);
    }

    /**
     * The layout view given to setContentView.
     */
    public View getContentView() {
        return contentView;
    }

    /**
     * The IRootView that holds the content view.
     */
    public IRootView getRootView() {
        return rootView;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Subclasses see every message first and return true to consume it, so the built-in codes are
     * skipped.
     */
    public boolean handleMessage(Message msg) {
        return false;
    }

    public void post(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    public void sendEmptyMessage(int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    public void sendMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    public Message obtainMessage(int code, Object obj) {
        return handler != null ? handler.obtainMessage(code, obj) : Message.obtain(null, code, obj);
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

    /**
     * Release hook, run once when the root view leaves the window or the activity is destroyed,
     * whichever comes first. Drops pending messages and closes the loading dialog.
     *
     * @return true when released
     */
    protected boolean onRelease() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            if (handler.dialog != null && handler.dialog.isShowing()) {
                handler.dialog.dismiss();
            }
        }
        return true;
    }

    /**
     * Called by IRootView when it is detached from its window.
     */
    public void onRootViewDetached() {
        release();
    }

    private void release() {
        if (!released) {
            released = true;
            onRelease();
        }
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        saveAutoFields(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds the activity weakly. A message is dropped when the activity is gone or finishing
     * (except a toast).
     */
    private static class ActivityHandler extends Handler {
        final WeakReference<BaseActivity> activityRef;
        LoadingDialog dialog;

        ActivityHandler(BaseActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseActivity activity = activityRef.get();
            // A toast still shows after finish(), as screens often send one right before it.
            if (activity == null || (activity.isFinishing() && msg.what != 65539))
                return;
            if (activity.handleMessage(msg))
                return;
            switch (msg.what) {
                case 65538: // show loading dialog, reused for later requests
                    if (dialog == null) {
                        dialog = new LoadingDialog(activity);
                        dialog.setCanceledOnTouchOutside(false);
                    }
                    if (dialog.isShowing()) {
                        if (msg.obj != null) dialog.setMessage((String) msg.obj);
                        else dialog.dismiss();
                        return;
                    }
                    dialog.setMessage((String) msg.obj);
                    dialog.show();
                    break;
                case 65543: // dismiss loading dialog
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                    break;
                case 65539: // show toast
                    Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
                case 65542: // show message dialog
                    MessageDialog messageDialog = new MessageDialog(activity);
                    messageDialog.setMessage((String) msg.obj);
                    messageDialog.show();
                    break;
            }
        }
    }

    private void saveAutoFields(Bundle bundle) {
        // Only fields declared on the runtime class; null values are not stored.
        for (Field field : getClass().getDeclaredFields()) {
            if (!field.isAnnotationPresent(AutoSaveInActivity.class)) continue;
            try {
                field.setAccessible(true);
                Object value = field.get(this);
                if (value instanceof Serializable) {
                    bundle.putSerializable(field.getName(), (Serializable) value);
                } else if (value instanceof Parcelable) {
                    bundle.putParcelable(field.getName(), (Parcelable) value);
                } else if (value != null) {
                    throw new RuntimeException(value.getClass().getName() + " is not simple type or not implement Serializable,Parcelable");
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private void restoreAutoFields(Bundle bundle) {
        for (Field field : getClass().getDeclaredFields()) {
            if (!field.isAnnotationPresent(AutoSaveInActivity.class) || !bundle.containsKey(field.getName()))
                continue;
            try {
                field.setAccessible(true);
                field.set(this, bundle.get(field.getName()));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
