/*
 * Tests WebViewActivity and the WebViewInterface it exposes to the page's script under the name
 * Android. page() builds the activity from an intent with prg_id, prg_timeOffeset and prg_pause,
 * keeps its controller for later lifecycle steps, and returns the activity with the shadow of its
 * WebView. bridge() takes the interface back out of that shadow. Bridge calls that wait on the
 * network run on a separate thread through fromPage while the main looper keeps running, and
 * analytics hits are read straight from the tracker's SQLite database.
 */
package rai.brirai

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.github.nkzawa.socketio.client.Socket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView
import stubs.BridgetSocket
import stubs.Host
import stubs.ProgramServer

class PageTest : AppTestBase() {

    /**
     * Set by each page() call; bridgetStateChangeReachesThePage uses it to destroy the page.
     */
    private lateinit var controller: ActivityController<WebViewActivity>

    /**
     * The defaults give the commissario page at offset 5000, paused, which is what the first
     * test's expected URL holds.
     */
    private fun page(id: String = "commissario", offset: Int = 5000, pause: Boolean = true): Pair<WebViewActivity, ShadowWebView> {
        val intent = Intent(app, WebViewActivity::class.java).putExtra("prg_id", id).putExtra("prg_timeOffeset", offset).putExtra("prg_pause", pause)
        controller = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
        val page = controller.get()
        return page to shadowOf(page.findViewById<WebView>(R.id.webView1))
    }

    /**
     * The cast holds only if the activity added a WebViewInterface under the name Android.
     */
    private fun bridge(web: ShadowWebView) = web.getJavascriptInterface("Android") as WebViewInterface

    /** Calls the bridge off the main thread, as the page's script does, while the main looper runs. */
    private fun <T> fromPage(call: () -> T): T {
        // answer is written on the worker thread and read only after that thread has ended; the
        // end of a thread happens-before isAlive returning false, so the read sees the write. The
        // !! fails the test if call returned null.
        var answer: T? = null
        val thread = Thread { answer = call() }.apply { start() }
        // runUntil keeps the main looper running while it waits, so a bridge call that waits on
        // work posted to the main thread can still finish.
        assertTrue(Host.runUntil { !thread.isAlive })
        return answer!!
    }

    /** The hits the analytics tracker has stored for sending. */
    private fun hits(): List<String> = if ("google_analytics_v4.db" !in app.databaseList()) emptyList() else
        app.openOrCreateDatabase("google_analytics_v4.db", 0, null)
            .rawQuery("select hit_string from hits2", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun pageOpensItsUrlAndTheBridgeAnswersWithTheServersBridgets() {
        val (_, web) = page()
        // The expected URL joins localhost:8089, the program id and the bridgetHomePage route,
        // with timeOffset and pause as a query after the hash.
        assertEquals("http://localhost:8089/web/commissario/#/bridgetHomePage?timeOffset=5000&pause=true", web.lastLoadedUrl)
        val android = bridge(web)
        val bridgets = JSONArray(fromPage { android.getBridgets("commissario") })
        assertEquals(listOf("b1", "b2"), (0 until bridgets.length()).map { bridgets.getJSONObject(it).getString("_id") })
        // An id the server does not know is expected to give the plain string failed, not a JSON
        // array.
        assertEquals("failed", fromPage { android.getBridgets("sconosciuto") })
    }

    @Test
    fun bridgeSavesTheProgramSharesAndOpensALivePagePaused() {
        home()
        val (page, web) = page()
        val android = bridge(web)
        android.saveProgram(JSONObject().put("id", "commissario").put("timeOffset", 7000).toString())
        // lastPrograms is read at once with no wait, so saveProgram is expected to have written it
        // before returning.
        assertEquals("commissario", JSONArray(prefs.getString("lastPrograms", "")).getJSONObject(0).getString("id"))

        android.shareFacebook("http://localhost:8089/web/commissario", "#commissario")
        // Sharing is checked only by which activity starts next.
        assertEquals("com.facebook.FacebookActivity", shadowOf(page).nextStartedActivity.component!!.className)

        android.openLiveProgram("telegiornale")
        val live = shadowOf(page).nextStartedActivity
        assertEquals("telegiornale", live.getStringExtra("prg_id"))
        // A live program opened from the page gets offset -1 like a live card on home, but with
        // pause true instead of false.
        assertEquals(-1, live.getIntExtra("prg_timeOffeset", 0))
        assertTrue(live.getBooleanExtra("prg_pause", false))

        android.vibration(200)
        assertTrue(shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
        android.log("pagina pronta")
        assertTrue(ShadowLog.getLogsForTag("WebViewInterface").any { it.msg == "pagina pronta" })
    }

    @Test
    fun bridgeStartsAndStopsListening() {
        // The microphone permission is granted before startListening. The start is awaited with
        // runUntil, while stopListening is expected to take effect at once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        home()
        val android = bridge(page().second)
        android.startListening()
        assertTrue(Host.runUntil { android.isListeningStarted() })
        android.stopListening()
        assertFalse(android.isListeningStarted())
    }

    @Test
    fun bridgeGoesHomeOrQuits() {
        val (page, web) = page()
        bridge(web).goToAppHome()
        val home = shadowOf(page).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // goToAppHome is expected to start MainActivity with hide_tutorial set. A fresh page is
        // built for close() so that isFinishing reflects only that call.
        assertTrue(home.getBooleanExtra("hide_tutorial", false))

        val (other, otherWeb) = page()
        bridge(otherWeb).close()
        assertTrue(other.isFinishing)
    }

    @Test
    fun linksOpenOutsideAndBackGoesBackInThePage() {
        val (page, web) = page()
        // Hands a request built here to the page's WebViewClient, as the WebView does for a
        // navigation. A return of true means the WebView itself does not load the link.
        fun open(link: Uri) = web.webViewClient.shouldOverrideUrlLoading(page.findViewById(R.id.webView1), object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        })
        val link = Uri.parse("https://www.example.org/")
        assertTrue(open(link))
        val outside = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals(link, outside.data)
        // a link that no app on the device handles leaves the page as it is
        shadowOf(app).checkActivities(true)
        assertTrue(open(Uri.parse("nessunaapp://pagina")))
        assertFalse(page.isFinishing)

        // With two history entries the WebView can go back, so back is expected to step it back
        // once instead of finishing the activity.
        web.pushEntryToHistory("http://localhost:8089/web/commissario/#/bridgetHomePage")
        web.pushEntryToHistory("http://localhost:8089/web/commissario/#/bridget")
        page.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(page.isFinishing)
    }

    @Test
    fun bridgetStateChangeReachesThePage() {
        val (_, web) = page()
        // Waits until the page's socket has connected to BridgetSocket, so the state change is not
        // sent before a client is listening.
        assertTrue(Host.runUntil { BridgetSocket.clients() > 0 })
        ProgramServer.changeBridgetState("b2", "closed")
        // The event reaches the page as a javascript: URL calling fireEvent with the event name
        // and a JSON argument. The JSON is cut out between the first ', and the last ).
        assertTrue(Host.runUntil { web.lastLoadedUrl.startsWith("javascript:myAndroidInterface.fireEvent('BridgetStateChangeEvent'") })
        assertEquals("closed", JSONObject(web.lastLoadedUrl.substringAfter("',").substringBeforeLast(")")).getString("state"))
        // the page's socket closes with it
        val socket = WebViewInterface::class.java.getDeclaredField("mSocket").apply { isAccessible = true }.get(bridge(web)) as Socket
        // Destroying the activity is expected to disconnect the socket taken out of the bridge
        // above.
        controller.pause().stop().destroy()
        assertTrue(Host.runUntil { !socket.connected() })
    }

    @Test
    fun openAppAndPageEventsReachTheTracker() {
        val (_, web) = page()
        // Two hits are expected: an open-app hit, and the bridget event from sendEventToGa with
        // its category, action and label in ec, ea and el, both carrying the same tid.
        home()
        bridge(web).sendEventToGa("bridget", "vote", "b1")
        assertTrue(Host.runUntil { hits().size == 2 })
        assertTrue(hits().all { it.contains("tid=UA-00000000-1") })
        assertTrue(hits().any { it.contains("ec=open-app") && it.contains("ea=open-app") })
        assertTrue(hits().any { it.contains("ec=bridget") && it.contains("ea=vote") && it.contains("el=b1") })
    }
}
