package eldano.sinde.baselibrary.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Locale;

/**
 * Facts about the phone and the app: permissions, version, device id, language, and small values
 * kept in shared preferences.
 */
public class DeviceUtils {
    private static final String SHARED_NAME = "shared_values";
    private static final int PERMISSION_REQUEST = 1;

    public static boolean hasPermission(String permission, Context context) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult.
     */
    public static void requestPermissions(String[] permissions, Activity activity) {
        activity.requestPermissions(permissions, PERMISSION_REQUEST);
    }

    /**
     * The app's versionName, or null when the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isChinese(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return "zh".equals(locale.getLanguage());
    }

    /**
     * The value stored under key (a String, Integer, Long, Float or Boolean), or null.
     */
    public static Object getSharedValue(Context context, String key) {
        return prefs(context).getAll().get(key);
    }

    /**
     * Stores a String, Integer, Long, Float or Boolean as such, anything else as its text; null
     * removes the key.
     */
    public static void setSharedValue(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }
}
