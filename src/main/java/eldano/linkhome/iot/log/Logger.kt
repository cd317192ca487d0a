package eldano.linkhome.iot.log

import android.util.Log

/**
 * App log lines, tagged with the class that writes them.
 */
object Logger {
    fun info(clazz: Class<*>, msg: String) {
        Log.i(clazz.simpleName, msg)
    }
}
