/*
 * Forwards the stored URL and language to the activity's openPage.
 */
package app.main

import com.app.betpro.MainActivity

class LinkNavigator(
    val activity: MainActivity,
    private val url: String,
    private val lang: String
) {
    suspend fun run() {
        activity.openPage(lang, url)
    }
}
