/*
 * The push server is stored as the notifyServer and notifyPort entries, and the token on its own,
 * all in the private "link_home_sdk" preferences. Writes use apply, so later reads in the same
 * process see them at once while the disk write happens in the background.
 */
package eldano.linkhome.pair.network;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the push server and the access token in the SDK's shared preferences. */
public class NetConfigStore {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("link_home_sdk", Context.MODE_PRIVATE);
    }

    public static ConfigureNetModel getConfigModel(Context context) {
        SharedPreferences p = preferences(context);
        // With nothing stored yet, the result is null rather than an empty model; a port of 0 is
        // only the default when the port entry is missing.
        if (!p.contains("notifyServer")) {
            return null;
        }
        ConfigureNetModel model = new ConfigureNetModel();
        model.notifyServer = p.getString("notifyServer", null);
        model.notifyPort = p.getInt("notifyPort", 0);
        return model;
    }

    public static void setConfigModel(Context context, ConfigureNetModel model) {
        preferences(context).edit().putString("notifyServer", model.notifyServer).putInt("notifyPort", model.notifyPort).apply();
    }

    public static String getAccessToken(Context context) {
        return preferences(context).getString("token", null);
    }

    public static void setAccessToken(Context context, String token) {
        preferences(context).edit().putString("token", token).apply();
    }
}
