/*
 * Downloads the translation table for the activity's language from the resolver's current domain,
 * stores it on the activity, applies it on the main dispatcher and then runs the supplied block. A
 * thrown exception and a non-success HTTP status lead to the same recovery: refresh the domain,
 * wait, and ask the activity to fetch again with the retry flag set. A call already marked as a
 * retry only logs the failure and stops.
 */
package app.main

import app.util.awaitBeforeRetry
import com.app.betpro.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

class LanguageFetcher(
    val activity: MainActivity,
    private val block: suspend () -> Any?,
    private val isRetry: Boolean
) {
    /**
     * Catches errors thrown by fetchTranslations, such as network or JSON parsing failures, so
     * they take the same retry path as a bad status.
     */
    suspend fun run() {
        try {
            fetchTranslations()
        } catch (e: Exception) {
            e.printStackTrace()

            MainActivity.log("LangFetch", "Error: ${e.message}")

            // Solo se reintenta una vez
            if (isRetry) {
                return
            }
            MainActivity.log("LangFetch", "Reintentando tras excepción...")
            val resolver = activity.domainResolver
            // The domain is refreshed before waiting so the next attempt builds its URL from the
            // resolver's updated state.
            withContext(Dispatchers.IO) { DomainRefresh(resolver).run() }
            awaitBeforeRetry()
            activity.fetchLanguage(block, true)
        }
    }

    suspend fun fetchTranslations() {
        val resolver = activity.domainResolver
        val lang = activity.language
        val domain = resolver.currentDomain()

        // lang is inserted as is, without URL encoding, so it must already be safe in a query
        // string.
        val url = "https://$domain/v3/default/translate?lang=$lang&v=3"
        val request = Request.Builder().url(url).get().build()

        MainActivity.log("LangFetch", url)
        // execute() blocks the calling thread, so this must not run on the main thread.
        val call = activity.httpClient.newCall(request)

        // use closes the response on every path, including the early return after a failed status.
        call.execute().use { response ->
            if (!response.isSuccessful) {
                MainActivity.log("LangFetch", "Error: ${response.code}")

                if (isRetry) {
                    MainActivity.log("LangFetch", "Segundo intento fallido.")
                } else {
                    MainActivity.log("LangFetch", "Reintentando tras fallo...")
                    withContext(Dispatchers.IO) { DomainRefresh(resolver).run() }
                    awaitBeforeRetry()
                    activity.fetchLanguage(block, true)
                }
                return
            }

            // A null body skips storing translations and never runs block, and it does not trigger
            // a retry.
            response.body?.string()?.let { json ->
                val obj = JSONObject(json)

                // Some server keys are the English phrases themselves and others are identifiers;
                // each optString falls back to English text, so the map always holds all sixteen
                // entries.
                val translations = mapOf(
                    "newVersion" to obj.optString("New version is available", "New version is available"),
                    "pressUpdate" to obj.optString("Press update button to download new version", "Press update button to download new version"),
                    "changes" to obj.optString("Changes", "Changes"),
                    "tryAgain" to obj.optString("Try again", "Try again"),
                    "storagePermission" to obj.optString("In order to update your app you have to accept permission to access to your storage", "In order to update your app you have to accept permission to access to your storage"),
                    "downloadApp" to obj.optString("Download Application", "Download Application"),
                    "download" to obj.optString("Download", "Download"),
                    "updateScreenDownloading" to obj.optString("updateScreenDownloading", "Downloading update..."),
                    "updateScreenInProgress" to obj.optString("updateScreenInProgress", "Please wait, the download is in progress"),
                    "updateScreenDownloadProgress" to obj.optString("updateScreenDownloadProgress", "Downloading... "),
                    "updateScreenComplete" to obj.optString("updateScreenComplete", "Download complete"),
                    "updateScreenPreparingInstall" to obj.optString("updateScreenPreparingInstall", "Preparing installation..."),
                    "updateScreenError" to obj.optString("updateScreenError", "Download error"),
                    "updateScreenTryAgain" to obj.optString("updateScreenTryAgain", "Please try again later"),
                    "networkRestored" to obj.optString("networkRestored", "Internet connection restored"),
                    "networkLost" to obj.optString("networkLost", "No internet connection")
                )

                activity.translations = translations
                activity.changesText = translations["changes"] ?: ""
                // Translations are applied on the main dispatcher, and block then runs back on the
                // calling dispatcher.
                withContext(Dispatchers.Main) { TranslationsApplier(activity).run() }
                block()
            }
        }
    }
}
