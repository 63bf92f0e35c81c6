package app.main

import com.app.betpro.MainActivity
import okhttp3.Request
import java.io.IOException

class NetworkProbe(val activity: MainActivity) {
    fun run(): Boolean {
        val request = Request.Builder().url("https://${activity.domainResolver.currentDomain()}/").head().build()
        // Any answer means a connection; only a failed request means none.
        return try {
            activity.httpClient.newCall(request).execute().close()
            true
        } catch (e: IOException) {
            false
        }
    }
}
