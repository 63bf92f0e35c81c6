/*
 * Starts a first, non-retry language fetch whose follow-up block runs UpdateCheckTask.
 */
package app.main

import com.app.betpro.MainActivity
import kotlinx.coroutines.CoroutineScope

class UpdateCheckRunner(val scope: CoroutineScope, val activity: MainActivity) {

    suspend fun run() {
        activity.fetchLanguage({ UpdateCheckTask(scope, activity).run() }, false)
    }
}
