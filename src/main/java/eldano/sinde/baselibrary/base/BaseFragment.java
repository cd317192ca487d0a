/*
 * Base for fragments hosted in a BaseActivity: subclasses supply their view through
 * createContentView, and the fragment keeps that view across view-destroy cycles until
 * onDestroyView marks it stale. A weakly linked FragmentHandler, created in onCreate, carries
 * posted runnables and messages, letting subclasses intercept them before it handles the
 * loading-dialog, toast and message-dialog codes. Fields marked with AutoSaveInActivity are
 * written into the saved-state bundle by reflection in onSaveInstanceState and read back in
 * onCreate. The post and send helpers do nothing before onCreate has built the handler.
 */
package eldano.sinde.baselibrary.base;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment {
    /**
     * Set either through setActivity or in onActivityCreated, the latter only when the host is a
     * BaseActivity; otherwise it stays null.
     */
    private BaseActivity activity;
    boolean ready = false;//标识view是否已创建完成
    private boolean viewDestroyed = false;//标识view是否已destroy
    /**
     * Cached content view; onCreateView hands it back instead of rebuilding while viewDestroyed is
     * false.
     */
    private View rootView;
    /**
     * Null until onCreate, so the post and send helpers silently drop work before then.
     */
    protected FragmentHandler handler;

    public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public void post(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    /**
     * Hook run before the built-in codes; returning true stops FragmentHandler from handling the
     * message any further.
     */
    protected boolean interceptMessage(Message msg) {
        return false;
    }

    public void onFirstShow() {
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
        return handler != null ? handler.obtainMessage(code, obj) : Message.obtain(getHandler(), code, obj);
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof BaseActivity) {
            activity = (BaseActivity) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            restoreAutoFields(savedInstanceState);
        }
        handler = new FragmentHandler(this);
        ready = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ready = true;
        // A new view is built on the first call or after onDestroyView; otherwise the cached view
        // is reused and only asked to lay out again.
        if (rootView == null || viewDestroyed) {
            viewDestroyed = false;
            rootView = createContentView(inflater, container, savedInstanceState);
        } else {
            rootView.requestLayout();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDestroyed = true;
        ready = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Annotated fields go into outState, the same bundle later handed back to onCreate for
        // restoreAutoFields.
        saveAutoFields(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Static with a weak reference so that queued messages do not keep a destroyed fragment from
     * being collected; the loading dialog it creates is cached here and reused.
     */
    private static class FragmentHandler extends Handler {
        WeakReference<BaseFragment> fragmentRef;
        LoadingDialog dialog;

        public FragmentHandler(BaseFragment fragment) {
            fragmentRef = new WeakReference<BaseFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseFragment fragment = fragmentRef.get();
            // Messages are dropped once the fragment is gone or its activity is detached or
            // finishing, so no dialog or toast is shown on a dead window.
            if (fragment == null ||
                    fragment.getActivity() == null ||
                    fragment.getActivity().isFinishing())
                return;
            if (fragment.interceptMessage(msg))
                return;
            switch (msg.what) {
                case 65538: // show loading dialog
                    if (dialog == null) {
                        dialog = new LoadingDialog(fragment.getActivity());
                        dialog.setCanceledOnTouchOutside(false);
                    }
                    // A repeated show request acts as a toggle: with text, e.g. "Saving...", it
                    // only replaces the label; with null it hides the dialog.
                    if (dialog.isShowing()) {
                        // already showing: update the text, or dismiss when no text is given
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
                    Toast.makeText(fragment.getActivity(), (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
                case 65542: // show message dialog
                    MessageDialog messageDialog = new MessageDialog(fragment.getActivity());
                    messageDialog.setMessage((String) msg.obj);
                    messageDialog.show();
                    break;
            }
        }
    }

    private void saveAutoFields(Bundle bundle) {
        // getDeclaredFields covers only fields declared on the concrete subclass, not inherited
        // ones; null values are skipped, so they get no key in the bundle.
        for (Field field : this.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(AutoSaveInActivity.class)) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(this);
                    if (value != null) {
                        if (value.getClass() == int.class) {
                            bundle.putInt(field.getName(), (int) value);
                        } else if (value.getClass() == float.class) {
                            bundle.putFloat(field.getName(), (float) value);
                        } else if (value.getClass() == double.class) {
                            bundle.putDouble(field.getName(), (double) value);
                        } else if (value instanceof Serializable) {
                            bundle.putSerializable(field.getName(), (Serializable) value);
                        } else if (value instanceof Parcelable) {
                            bundle.putParcelable(field.getName(), (Parcelable) value);
                        } else {
                            // Any non-null annotated value that is neither Serializable nor
                            // Parcelable aborts saving with this exception.
                            throw new RuntimeException(value.getClass().getName() + " is not simple type or not implement Serializable,Parcelable");
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void restoreAutoFields(Bundle bundle) {
        for (Field field : this.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(AutoSaveInActivity.class)) {
                try {
                    // Absent keys, such as those of fields that were null when saved, leave the
                    // field at its initialized value.
                    if (!bundle.containsKey(field.getName())) continue;
                    Object value = bundle.get(field.getName());
                    field.setAccessible(true);
                    field.set(this, value);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
