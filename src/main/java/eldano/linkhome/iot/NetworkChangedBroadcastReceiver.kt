/*
 * Answers every received broadcast by sending MainActivity.networkChangedAction, without passing
 * on the incoming intent's extras.
 */
package eldano.linkhome.iot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NetworkChangedBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context,
                           intent: Intent) {
        context.sendBroadcast(Intent(MainActivity.networkChangedAction))
    }

}
