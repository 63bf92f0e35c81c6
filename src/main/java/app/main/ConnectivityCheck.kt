/*
 * Runs NetworkProbe on the IO dispatcher and returns its Boolean connectivity result.
 */
package app.main

import com.app.betpro.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConnectivityCheck(val activity: MainActivity) {
    suspend fun run(): Boolean {
        return withContext(Dispatchers.IO) {
            NetworkProbe(activity).run()
        }
    }
}
