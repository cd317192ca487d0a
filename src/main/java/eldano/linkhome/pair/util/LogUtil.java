/*
 * Logs debug and info lines tagged with the class's simple name; a null message is logged as
 * "null".
 */
package eldano.linkhome.pair.util;

import android.util.Log;

public class LogUtil {

    public static void debug(Class<?> tag, String message) {
        Log.d(tag.getSimpleName(), String.valueOf(message));
    }

    public static void info(Class<?> tag, String message) {
        Log.i(tag.getSimpleName(), String.valueOf(message));
    }
}
