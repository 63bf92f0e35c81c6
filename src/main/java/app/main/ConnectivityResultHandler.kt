/*
 * Shows the network-status line when there is no connection and hides it otherwise.
 */
package app.main

import android.view.View
import com.app.betpro.MainActivity

class ConnectivityResultHandler(private val hasConnection: Boolean, val activity: MainActivity) {
    fun run() {
        activity.networkStatus.visibility = if (hasConnection) View.GONE else View.VISIBLE
    }
}
