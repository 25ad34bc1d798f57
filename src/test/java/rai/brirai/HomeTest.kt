/*
 * Tests MainActivity's home screen and its history of last-seen programs; each test starts from
 * home(), which registers the device, skips the tutorial and waits for HomeFragment. Cards are
 * read from the three RecyclerViews after settle() lets layout and animations run. A click is
 * checked either by the fragment then shown in fragmentHolder or by the intent the activity starts
 * next. History is fed by posting saveProgramEvent on the default EventBus and read back from the
 * lastPrograms preference as a JSON array. ProgramServer is stopped only inside try blocks whose
 * finally starts it again.
 */
package rai.brirai

import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rai.brirai.events.saveProgramEvent
import rai.brirai.model.lastSeenProgram
import stubs.Host
import stubs.ProgramServer

class HomeTest : AppTestBase() {

    /**
     * Only the children the RecyclerView has laid out are returned, after one second of settling;
     * RecyclerView keeps no child view for cards it has not laid out.
     */
    private fun cards(main: MainActivity, list: Int): List<View> {
        settle()
        val view = main.findViewById<RecyclerView>(list)
        return (0 until view.childCount).map { view.getChildAt(it) }
    }

    /**
     * Maps each card to its titleProgramVisible text, in the order of the list's children, which
     * is the order the list assertions compare.
     */
    private fun titles(main: MainActivity, list: Int) =
        cards(main, list).map { it.findViewById<TextView>(R.id.titleProgramVisible).text.toString() }

    @Test
    fun homeSortsTheProgramsIntoItsThreeLists() {
        // Each list is expected to hold exactly one program from the server's schedule, and every
        // empty-list text (noProg, noLive, noProg2) to be hidden once the lists are filled.
        val main = home().get()
        assertEquals(listOf("Il Commissario"), titles(main, R.id.card_recycler_view_programs))
        assertEquals(listOf("Telegiornale"), titles(main, R.id.card_recycler_view_live))
        assertEquals(listOf("Quiz della Sera"), titles(main, R.id.card_recycler_view_next))
        for (id in listOf(R.id.noProg, R.id.noLive, R.id.noProg2)) assertEquals(View.GONE, main.findViewById<View>(id).visibility)
    }

    @Test
    fun emptyListsShowTheirTextAndRefreshReloads() {
        val main = home().get()
        // A HomeFragment built here is given no program data, so all three empty-list texts are
        // expected to be visible.
        main.supportFragmentManager.beginTransaction().replace(R.id.fragmentHolder, HomeFragment()).commitNow()
        val empty = shown(main)
        for (id in listOf(R.id.noProg, R.id.noLive, R.id.noProg2)) assertEquals(View.VISIBLE, main.findViewById<View>(id).visibility)
        // refreshPrograms takes a View as a click handler does, and the decor view supplies one.
        // The wait requires a different instance from empty, because a reload is expected to show
        // a new HomeFragment rather than refill the one shown.
        main.refreshPrograms(main.window.decorView)
        assertTrue(Host.runUntil { shown(main) !== empty && shown(main) is HomeFragment })
        assertEquals(View.GONE, main.findViewById<View>(R.id.noProg).visibility)
    }

    @Test
    fun recognisableCardOpensTheDetailAndBackReturnsHome() {
        val main = home().get()
        // Index 0 is the only card in the programs list, Il Commissario, as the first test shows.
        cards(main, R.id.card_recycler_view_programs)[0].performClick()
        settle()
        assertTrue(shown(main) is SingleProgramFragment)
        val title = main.findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.ProgramSelectedTitle)
        assertEquals("Il Commissario", title.text.toString())
        assertEquals(View.VISIBLE, title.visibility)
        // The detail is expected to swap the toolbar's logo for the program title; back is
        // expected to bring the logo back.
        assertEquals(View.GONE, main.findViewById<View>(R.id.LogoApp).visibility)
        assertEquals("Giallo in prima serata", main.findViewById<TextView>(R.id.SingleProgramSubtitle).text.toString())
        main.onBackPressed()
        settle()
        assertTrue(shown(main) is HomeFragment)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.LogoApp).visibility)
    }

    @Test
    fun detailOutlivesTheActivitysRecreation() {
        val controller = home()
        cards(controller.get(), R.id.card_recycler_view_programs)[0].performClick()
        settle()
        // no sign-in answer may come meanwhile: it would show home
        ProgramServer.stop()
        try {
            // recreate() destroys the activity and builds a new one from saved state. With the
            // server stopped, the detail fragment and its subtitle have to come back without a new
            // answer from it.
            controller.recreate()
            assertTrue(shown(controller.get()) is SingleProgramFragment)
            assertEquals("Giallo in prima serata", controller.get().findViewById<TextView>(R.id.SingleProgramSubtitle).text.toString())
        } finally {
            ProgramServer.start()
        }
    }

    @Test
    fun liveCardOpensItsPage() {
        val main = home().get()
        cards(main, R.id.card_recycler_view_live)[0].performClick()
        // A live card opens no fragment, so the intent its click started is read instead. It is
        // expected to carry offset -1 and pause false.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        assertEquals("telegiornale", intent.getStringExtra("prg_id"))
        assertEquals(-1, intent.getIntExtra("prg_timeOffeset", 0))
        assertEquals(false, intent.getBooleanExtra("prg_pause", true))
    }

    /**
     * The timestamp is fixed at 1, so successive saves differ only in id and timeOffset.
     */
    private fun save(id: String, offset: Int) =
        EventBus.getDefault().post(saveProgramEvent(JSONObject().put("id", id).put("timeOffset", offset).put("timestamp", 1L).toString()))

    /**
     * Returns the stored ids in array order; a missing preference reads as an empty array and
     * gives an empty list.
     */
    private fun history() = JSONArray(prefs.getString("lastPrograms", "[]")).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }

    @Test
    fun historyIsNewestFirstOnePerIdAndAtMostNine() {
        home()
        save("commissario", 1000)
        save("telegiornale", 2000)
        // This id differs from the first save only in case. The expected list shows it replacing
        // commissario and moving ahead of telegiornale, so ids are matched without regard to case.
        save("COMMISSARIO", 5000)
        assertEquals(listOf("COMMISSARIO", "telegiornale"), history())
        // Ten more distinct ids make twelve in all; the history is expected to keep nine, with the
        // last one saved first.
        for (i in 1..10) save("programma$i", i)
        assertEquals(9, history().size)
        assertEquals("programma10", history()[0])
    }

    @Test
    fun withTheServerGoneProgramsAndHistoryShowTheirErrors() {
        // Two error toasts are expected: one from the program list request on refresh, and one
        // from the history screen, which also needs the server once a program has been saved.
        val main = home().get()
        save("commissario", 1000)
        ProgramServer.stop()
        try {
            main.refreshPrograms(main.window.decorView)
            assertTrue(Host.runUntil { ShadowToast.showedToast("Errore durante la richiesta dei programmi") })
            // onNavigationItemSelected is called directly with the menu item, as the drawer does
            // on a tap.
            main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_last_seen))
            assertTrue(Host.runUntil { ShadowToast.showedToast("Errore durante la richiesta del programma") })
        } finally {
            ProgramServer.start()
        }
    }

    @Test
    fun lastSeenShowsTheHistoryReopensItPausedAndDeletesIt() {
        val main = home().get()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        save("telegiornale", 2000)
        save("commissario", 5000)
        main.onNavigationItemSelected(menu.findItem(R.id.nav_last_seen))
        // A count of 2 means both saved programs have reached the adapter; settle then lets the
        // GridView lay out their cells.
        assertTrue(Host.runUntil { (shown(main) as? lastSeenFragment)?.adapter?.count == 2 })
        settle()
        val grid = main.findViewById<GridView>(R.id.lastSeenGridview)
        // Entries are compared as a set and found by id, so this check does not depend on their
        // order in the grid.
        val entries = (0 until grid.adapter.count).map { grid.adapter.getItem(it) as lastSeenProgram }
        assertEquals(setOf("Il Commissario", "Telegiornale"), entries.map { it.title }.toSet())
        // getView builds the cell for the commissario entry. Its click is expected to reopen the
        // page at the saved offset of 5000, paused.
        grid.adapter.getView(entries.indexOfFirst { it.id == "commissario" }, null, grid).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals("commissario", intent.getStringExtra("prg_id"))
        assertEquals(5000, intent.getIntExtra("prg_timeOffeset", 0))
        assertEquals(true, intent.getBooleanExtra("prg_pause", false))

        // saved again further on: reopened, the history resumes there
        save("commissario", 9000)
        main.onNavigationItemSelected(menu.findItem(R.id.nav_last_seen))
        settle()
        val again = main.findViewById<GridView>(R.id.lastSeenGridview)
        // Position 0 holds the newest save, commissario, because the history is newest first.
        again.adapter.getView(0, null, again).performClick()
        assertEquals(9000, shadowOf(main).nextStartedActivity.getIntExtra("prg_timeOffeset", 0))

        // The old grid is passed only to supply a View. Deleting is expected to empty
        // lastPrograms, show noProgramsSeen and hide delete_all.
        main.onDeleteClick(grid)
        settle()
        assertEquals(listOf<String>(), history())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.noProgramsSeen).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.delete_all).visibility)
        main.onBackPressed()
        settle()
        assertTrue(shown(main) is HomeFragment)
    }
}
