/*
 * Puts the translated lost-connection text into the activity's network-status line.
 */
package app.main

import com.app.betpro.MainActivity

class TranslationsApplier(val activity: MainActivity) {
    fun run() {
        activity.networkStatus.text = activity.translations["networkLost"]
    }
}
