/*
 * Tests the microphone button's recognition flow on MainActivity. RecognitionService sets what
 * broadcast is heard, a Heard subscriber on the default EventBus collects the app's recognition
 * events, and the found-program dialog is reached through the fragment tagged
 * RelevedDialogFragment. homeWithMicrophone() grants RECORD_AUDIO, reaches home and only then
 * registers the subscriber, so only events after home is shown are counted. Later recognition
 * rounds are reached by moving the main looper's clock with settle, then waiting for a new
 * AcrNewMessageEvent.
 */
package rai.brirai

import android.Manifest
import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import rai.brirai.events.AcrNewMessageEvent
import rai.brirai.events.PauseRequestEvent
import rai.brirai.events.ProgramResyncEvent
import stubs.Host
import stubs.ProgramServer
import stubs.RecognitionService

class RecognitionTest : AppTestBase() {

    /** Hears what the app tells itself about recognition. */
    class Heard {
        /**
         * Every recognition event in order of arrival; results() counts only AcrNewMessageEvent,
         * which the tests treat as one per finished round.
         */
        val events = mutableListOf<Any>()
        @Subscribe fun on(event: AcrNewMessageEvent) { events.add(event) }
        @Subscribe fun on(event: ProgramResyncEvent) { events.add(event) }
        @Subscribe fun on(event: PauseRequestEvent) { events.add(event) }
        fun results() = events.count { it is AcrNewMessageEvent }
    }

    /**
     * JUnit builds a new test instance for each test, so each test gets its own Heard, and
     * AppTestBase unregisters it afterwards.
     */
    private val heard = Heard()

    private lateinit var controller: ActivityController<MainActivity>

    private fun homeWithMicrophone(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        controller = home()
        EventBus.getDefault().register(heard)
        return controller.get()
    }

    private fun fab(main: MainActivity) = main.findViewById<FloatingActionButton>(R.id.fab)

    /**
     * Null while no fragment with that tag has been added.
     */
    private fun detected(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("RelevedDialogFragment") as RelevedDialogFragment?

    /** Home with the given broadcast on air and the microphone tapped, up to the "program detected" dialog. */
    private fun detect(acrid: String, offsetMs: Long): Pair<MainActivity, Dialog> {
        // The broadcast is set before home, so the first round after the tap already hears it.
        RecognitionService.onAir(acrid, offsetMs)
        val main = homeWithMicrophone()
        fab(main).performClick()
        // settle after the fragment appears lets its dialog be built and shown before its views
        // are read.
        assertTrue(Host.runUntil { detected(main) != null })
        settle()
        return main to detected(main)!!.dialog!!
    }

    /** Lets the recognition's next round come, and waits for its result. */
    private fun nextResult() {
        // Counting from the current number of results lets this be called at any point in a test.
        // Ten seconds of clock is taken as enough for the next round to begin.
        val before = heard.results()
        settle(10)
        assertTrue(Host.runUntil { heard.results() > before })
    }

    @Test
    fun recognisedProgramOpensTheDialogAndGoOnOpensItsPageAtTheBroadcastOffset() {
        val (main, dialog) = detect("commissario", 120000)
        assertEquals("Programma rilevato: Il Commissario", dialog.findViewById<TextView>(R.id.DialogTitle).text.toString())
        // Listening is expected to stop once the dialog shows. The 300 ms real sleep sets the
        // lower bound: 120000 + 300 = 120300, so the page's offset is expected to be the broadcast
        // offset plus the time elapsed since the match, within a 5 s margin.
        assertFalse(main.isListeningStarted())
        Thread.sleep(300)
        dialog.findViewById<View>(R.id.go_on).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals("commissario", intent.getStringExtra("prg_id"))
        val offset = intent.getIntExtra("prg_timeOffeset", 0)
        assertTrue("offset $offset", offset in 120300..125000)
    }

    @Test
    fun theDialogOutlivesTheActivitysRecreation() {
        detect("commissario", 120000)
        // recreate() replaces the activity. The fragment manager is expected to restore the dialog
        // fragment, and go_on is expected to open the page from the new activity.
        controller.recreate()
        settle()
        val dialog = detected(controller.get())!!.dialog!!
        assertEquals("Programma rilevato: Il Commissario", dialog.findViewById<TextView>(R.id.DialogTitle).text.toString())
        dialog.findViewById<View>(R.id.go_on).performClick()
        assertEquals("commissario", shadowOf(controller.get()).nextStartedActivity.getStringExtra("prg_id"))
    }

    @Test
    fun closingTheDialogStopsAndAnUnknownBroadcastShowsNothing() {
        val (main, dialog) = detect("quiz-sera", 0)
        // Closing is expected to remove the dialog fragment and leave listening off.
        dialog.findViewById<View>(R.id.closeDialog).performClick()
        settle()
        assertNull(detected(main))
        assertFalse(main.isListeningStarted())

        // The unknown broadcast still produces a result event, the second in all, but no dialog is
        // expected.
        RecognitionService.onAir("sconosciuto", 0)
        fab(main).performClick()
        assertTrue(Host.runUntil { heard.results() == 2 })
        settle()
        assertNull(detected(main))
    }

    @Test
    fun listeningTurnsTheButtonWhiteAndASecondTapStops() {
        val main = homeWithMicrophone()
        fab(main).performClick()
        assertTrue(Host.runUntil { heard.results() == 1 })
        assertTrue(main.isListeningStarted())
        // The button's tint shows the state: white while listening, colorRaiPlay once stopped.
        assertEquals(Color.WHITE, fab(main).backgroundTintList!!.defaultColor)
        fab(main).performClick()
        assertFalse(main.isListeningStarted())
        assertEquals(app.getColor(R.color.colorRaiPlay), fab(main).backgroundTintList!!.defaultColor)
    }

    @Test
    fun aMinuteWithoutMatchStopsWithItsMessage() {
        val main = homeWithMicrophone()
        fab(main).performClick()
        assertTrue(Host.runUntil { heard.results() == 1 })
        // Moving lastRelevedProgramUTC 61 s into the past makes the last match older than a
        // minute. The next round's result is then expected to stop listening with the no-program
        // toast.
        main.lastRelevedProgramUTC -= 61000
        nextResult()
        assertFalse(main.isListeningStarted())
        assertEquals("Nessun programma rilevato", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedAuthorisationShowsTheServersMessage() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Launching without register() leaves the device unknown to the server, and the refusal
        // message is expected as a toast.
        val main = Host.launch().get()
        fab(main).performClick()
        assertTrue(Host.runUntil { ShadowToast.showedToast("Dispositivo non autorizzato al riconoscimento") })
        assertFalse(main.isListeningStarted())
        // without an answer at all, an error shows as well
        val toasts = ShadowToast.shownToastCount()
        // The toast count taken here tells a new error toast apart from the refusal already shown.
        ProgramServer.stop()
        try {
            fab(main).performClick()
            assertTrue(Host.runUntil { ShadowToast.shownToastCount() > toasts })
        } finally {
            ProgramServer.start()
        }
        assertFalse(main.isListeningStarted())
    }

    @Test
    fun missingMicrophonePermissionIsAskedFor() {
        val main = home().get()
        fab(main).performClick()
        // Without the permission granted, the tap is expected to request exactly RECORD_AUDIO.
        assertTrue(Host.runUntil { shadowOf(main).lastRequestedPermission != null })
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun followingThePageResyncsOnDriftAndPausesAfterTwoMisses() {
        val (main, dialog) = detect("commissario", 60000)
        dialog.findViewById<View>(R.id.go_on).performClick()
        // Host.next gives the controller of the page that go_on started. main.prg is awaited
        // because its timeOffset is used below.
        val page = Host.next(main)!!.get()
        val web = shadowOf(page.findViewById<WebView>(R.id.webView1))
        assertTrue(Host.runUntil { main.prg != null })

        // A drift of 400 ms from prg's offset is expected to pass with no resync. A drift of 5000
        // ms is expected to trigger one, which reaches the page as a ProgramResyncEvent carrying a
        // timeOffset.
        RecognitionService.onAir("commissario", main.prg!!.timeOffset + 400L)
        nextResult()
        assertFalse(heard.events.any { it is ProgramResyncEvent })

        RecognitionService.onAir("commissario", main.prg!!.timeOffset + 5000L)
        nextResult()
        assertTrue(heard.events.last() is ProgramResyncEvent)
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.contains("ProgramResyncEvent', '{\"timeOffset\":"))

        // With nothing on air, the first round without a match is expected not to pause the page,
        // and the second to post PauseRequestEvent.
        RecognitionService.offAir()
        nextResult()
        assertFalse(heard.events.any { it is PauseRequestEvent })
        nextResult()
        assertTrue(heard.events.last() is PauseRequestEvent)
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.contains("PauseRequestEvent"))

        // A different broadcast is then expected to switch prg to quiz-sera.
        RecognitionService.onAir("quiz-sera", 0)
        nextResult()
        assertEquals("quiz-sera", main.prg!!.id)
    }
}
