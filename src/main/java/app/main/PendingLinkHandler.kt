/*
 * Logs the activity's pending notification link and opens it, passing null when it is null or
 * empty.
 */
package app.main

import com.app.betpro.MainActivity

class PendingLinkHandler(val activity: MainActivity) {
    suspend fun run() {
        MainActivity.log("handleNotificationIntent", "pendingNotificationLink: ${activity.pendingNotificationLink}")

        val link = activity.pendingNotificationLink?.takeIf { it.isNotEmpty() }
        activity.openLink(link)
    }
}
