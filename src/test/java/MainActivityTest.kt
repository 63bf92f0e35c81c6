/*
 * Runs MainActivity under Robolectric against local MockWebServer instances that speak HTTPS with
 * one certificate for localhost. The launch helper sets up the activity before onCreate: it swaps
 * in a client that trusts that certificate and a DomainResolver built from the given host:port
 * domains. idleUntil and idleFor then pump the main looper in real time while IO-dispatcher work
 * runs. The tests check the requests that reached each server, the page the web view loaded and
 * the fields the sequence filled.
 */
import android.content.Intent
import android.os.Looper
import android.view.View
import app.main.DomainResolver
import com.app.betpro.MainActivity
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.*
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Launches MainActivity as Android does, against local HTTPS servers. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The client built in launch trusts this certificate, and its localhost name matches the host
     * in every domain the servers report.
     */
    private val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    /**
     * Each server is recorded here so shutdown can close it after the test.
     */
    private val servers = mutableListOf<MockWebServer>()

    @After
    fun shutdown() = servers.forEach { it.shutdown() }

    /** Answers the translate request with [body] (a 500 when null) and the probe by [probe]. */
    private fun server(body: String?, probe: SocketPolicy = SocketPolicy.KEEP_OPEN) = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                // The HEAD request is the connectivity probe. Any other request is answered with
                // the body, or with a 500 when the body is null.
                request.method == "HEAD" -> MockResponse().setSocketPolicy(probe)
                body == null -> MockResponse().setResponseCode(500)
                else -> MockResponse().setBody(body)
            }
        }
        servers += this
    }

    /**
     * This gives host plus port, the form DomainResolver holds, for example localhost:54321.
     */
    private val MockWebServer.domain get() = "localhost:$port"

    private fun launch(link: String?, vararg domains: String): MainActivity {
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("link", link))
        // These are set on the not yet created activity so the sequence started in onCreate
        // already uses them.
        controller.get().httpClient = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
        controller.get().domainResolver = DomainResolver(domains.toList())
        return controller.setup().get()
    }

    /** Runs the main looper until [done], then a little longer so that the sequence can end. */
    private fun idleUntil(done: () -> Boolean) {
        // The wait gives up after ten seconds, so an unmet condition fails at the assertions
        // instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) idleFor(10)
        idleFor(300)
    }

    private fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // The short sleep lets background work post back to the main thread between idles.
        while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(5) }
    }

    private val MainActivity.page get() = shadowOf(webView).lastLoadedUrl

    private fun launchAndOpen(link: String?, vararg domains: String) = launch(link, *domains).also { idleUntil { it.page != null } }

    @Test
    @Config(qualifiers = "fr")
    fun startOpensTheLaunchLinkWithTheDeviceLanguage() {
        val server = server("{}")
        val activity = launchAndOpen("https://${server.domain}/event/7", server.domain)

        // The first request is the translation fetch, with the language taken from the fr
        // qualifier.
        assertEquals("/v3/default/translate?lang=fr&v=3", server.takeRequest().path)
        assertEquals("https://${server.domain}/event/7", activity.page)
        assertEquals(mapOf("Accept-Language" to "fr"), shadowOf(activity.webView).lastAdditionalHttpHeaders)
    }

    @Test
    fun emptyLinkOpensTheHomePage() {
        val server = server("{}")
        assertEquals("https://${server.domain}/", launchAndOpen("", server.domain).page)
    }

    @Test
    fun translationsAreStoredAndAppliedWithEnglishForMissingKeys() {
        val server = server("""{"networkLost": "Sin conexión", "Try again": "Reintentar"}""")
        val activity = launchAndOpen(null, server.domain)

        // The test expects the key "Try again" to be stored as tryAgain, and Changes, which the
        // server left out, to keep its English text.
        assertEquals("Reintentar", activity.translations["tryAgain"])
        assertEquals("Changes", activity.changesText)
        assertEquals("Sin conexión", activity.networkStatus.text.toString())
    }

    @Test
    fun failedLoadRetriesOnTheNextDomain() {
        // Starting and then shutting down a server leaves a port with nothing listening. The loop
        // therefore covers a first domain that answers 500 and one that refuses the connection.
        val unanswered = MockWebServer().apply { start(); shutdown() }.domain
        for (first in listOf(server(null).domain, unanswered)) {
            val next = server("""{"Changes": "Cambios"}""")
            val activity = launchAndOpen(null, first, next.domain)

            assertEquals("Cambios", activity.changesText)
            assertEquals("https://${next.domain}/", activity.page)
        }
    }

    @Test
    fun secondFailedLoadStops() {
        val server = server(null)
        val activity = launch("https://${server.domain}/event/7", server.domain)
        // 800 ms is less than the one-second pause before the retry, so only the first request can
        // have arrived.
        idleFor(800)
        assertEquals("the retry waits a second", 1, server.requestCount)
        idleUntil { server.requestCount >= 2 }

        // The test expects the second failure to end the sequence: no third request, no page and
        // no translations.
        assertEquals(2, server.requestCount)
        assertNull(activity.page)
        assertTrue(activity.translations.isEmpty())
    }

    @Test
    fun connectivityResultShowsOrHidesTheTranslatedStatus() {
        val answered = server("{}")
        val online = launch(null, answered.domain)
        // The test waits until the server has seen a second request.
        idleUntil { answered.requestCount >= 2 }
        assertEquals(View.GONE, online.networkStatus.visibility)

        // DISCONNECT_AFTER_REQUEST closes the socket without answering the probe. The HEAD call
        // then fails with an IOException, and NetworkProbe reports no connection.
        val lost = server("""{"networkLost": "Sin conexión"}""", SocketPolicy.DISCONNECT_AFTER_REQUEST)
        val offline = launch(null, lost.domain)
        idleUntil { offline.networkStatus.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, offline.networkStatus.visibility)
        assertEquals("Sin conexión", offline.networkStatus.text.toString())
    }
}
