/*
 * Runs the connectivity probe in parallel with pending-link handling, then passes the probe result
 * to ConnectivityResultHandler on the main dispatcher.
 */
package app.main

import com.app.betpro.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class UpdateCheckTask(val scope: CoroutineScope, val activity: MainActivity) {

    suspend fun run() {
        // La comprobación de conexión corre en paralelo al enlace pendiente
        val connectionCheck = scope.async(Dispatchers.IO) {
            ConnectivityCheck(activity).run()
        }

        withContext(Dispatchers.Main) {
            PendingLinkHandler(activity).run()
        }

        // Suspends until the probe finishes and rethrows any exception it threw.
        val hasConnection = connectionCheck.await()

        withContext(Dispatchers.Main) {
            ConnectivityResultHandler(hasConnection, activity).run()
        }
    }
}
