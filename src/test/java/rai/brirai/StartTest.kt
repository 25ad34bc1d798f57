/*
 * Tests MainActivity's start-up paths: an unregistered device sent to the privacy screen,
 * registration from that ModalActivity, the tutorial, the drawer items, the offline retry dialog
 * and back handling. Screens the activity opens are checked through the intent it starts next or,
 * with Host.next, as running activities. privacy() launches without registering, waits for the
 * privacy screen, pauses and stops MainActivity as if covered, and returns both, so a test can
 * resume MainActivity after the modal closes.
 */
package rai.brirai

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import rai.brirai.client.PinServerClient
import stubs.Host
import stubs.ProgramServer

class StartTest : AppTestBase() {

    @Test
    fun newDeviceIsRefusedAndSentToThePrivacyScreen() {
        val main = Host.launch().get()
        assertNotNull(main.findViewById<DrawerLayout>(R.id.drawer_layout))
        assertNotNull(main.findViewById<Toolbar>(R.id.toolbar).findViewById<View>(R.id.LogoApp))
        assertNotNull(main.findViewById<NavigationView>(R.id.nav_view))
        assertNotNull(main.findViewById<FloatingActionButton>(R.id.fab))
        // The privacy screen is started some time after launch, so the test waits for it before
        // reading its intent.
        assertTrue(Host.runUntil { shadowOf(main).peekNextStartedActivity() != null })
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ModalActivity::class.java.name, intent.component!!.className)
        assertEquals("privacy", intent.getStringExtra("choice"))
        assertTrue(intent.getBooleanExtra("showPrivacy", false))
    }

    @Test
    fun registeredDeviceSignsInAndSeesHome() {
        val main = home().get()
        assertTrue(shown(main) is HomeFragment)
        // The device hash is expected to be 40 characters long and to be the text shown in
        // deviceID.
        val hash = PinServerClient.instance.getHashDeviceId(app)
        assertEquals(40, hash.length)
        assertEquals(hash, main.findViewById<TextView>(R.id.deviceID).text.toString())
    }

    private fun privacy(): Pair<ActivityController<MainActivity>, ModalActivity> {
        val main = Host.launch()
        Host.runUntil { shadowOf(main.get()).peekNextStartedActivity() != null }
        // Pausing and stopping puts MainActivity behind the modal, so a later restart().resume()
        // runs its return path.
        main.pause().stop()
        return main to Host.next(main.get())!!.get() as ModalActivity
    }

    @Test
    fun registeringWithBothBoxesTickedClosesThePrivacyAndTheTutorialFollows() {
        val (main, modal) = privacy()
        modal.findViewById<CheckBox>(R.id.checkBox).performClick()
        modal.findViewById<CheckBox>(R.id.checkBox1).performClick()
        modal.findViewById<View>(R.id.button2).performClick()
        assertTrue(Host.runUntil { modal.isFinishing })
        // MainActivity is restarted as if the modal had closed; on its return it is expected to
        // start the tutorial ModalActivity.
        main.restart().resume()
        assertTrue(Host.runUntil { shadowOf(main.get()).peekNextStartedActivity() != null })
        val tutorial = Host.next(main.get())!!.get() as ModalActivity
        assertEquals("tutorial", tutorial.intent.getStringExtra("choice"))
        // Job 3: the hide box stores needTutorial=false, closing goes back
        tutorial.findViewById<CheckBox>(R.id.tutorial_hide).performClick()
        assertFalse(prefs.getBoolean("needTutorial", true))
        // closeModal takes a View as a click handler does; after this, MainActivity is expected to
        // show home once resumed.
        tutorial.closeModal(tutorial.window.decorView)
        assertTrue(tutorial.isFinishing)
        main.resume()
        assertTrue(Host.runUntil { shown(main.get()) is HomeFragment })
    }

    @Test
    fun untickedBoxesRegisterNothing() {
        val (_, modal) = privacy()
        modal.findViewById<CheckBox>(R.id.checkBox).performClick()
        modal.findViewById<View>(R.id.button2).performClick()
        // With only one box ticked, a bounded wait runs and its result is ignored. The modal is
        // expected not to finish, and register() returning 201 shows that the device was still
        // unregistered.
        Host.runUntil(1) { modal.isFinishing }
        assertFalse(modal.isFinishing)
        assertEquals(201, register())
    }

    @Test
    fun alreadyRegisteredCountsAsSuccess() {
        val (_, modal) = privacy()
        // Registering first means the modal's own request meets a device already known; it is
        // still expected to finish, and with no toast.
        register()
        modal.findViewById<CheckBox>(R.id.checkBox).performClick()
        modal.findViewById<CheckBox>(R.id.checkBox1).performClick()
        modal.findViewById<View>(R.id.button2).performClick()
        assertTrue(Host.runUntil { modal.isFinishing })
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun anotherRegistrationErrorShowsItsMessageAndClosesTheApp() {
        val (main, modal) = privacy()
        modal.findViewById<CheckBox>(R.id.checkBox).performClick()
        modal.findViewById<CheckBox>(R.id.checkBox1).performClick()
        ProgramServer.stop()
        try {
            modal.findViewById<View>(R.id.button2).performClick()
            assertTrue(Host.runUntil { modal.isFinishing })
        } finally {
            ProgramServer.start()
        }
        // With the server stopped, the registration error toast is expected, and MainActivity is
        // expected to finish after six seconds of clock.
        assertTrue(ShadowToast.showedToast("Errore durante la registrazione"))
        settle(6)
        assertTrue(main.get().isFinishing)
    }

    @Test
    fun closingThePrivacyWithoutAcceptingClosesTheApp() {
        val (main, modal) = privacy()
        modal.closeModal(modal.window.decorView)
        assertTrue(modal.isFinishing)
        // MainActivity is expected to finish only after the clock has moved on, not at the moment
        // the modal closes.
        settle(6)
        assertTrue(main.get().isFinishing)
    }

    @Test
    fun drawerItemsOpenTutorialAndReadOnlyPrivacy() {
        val main = home().get()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        main.onNavigationItemSelected(menu.findItem(R.id.nav_tutorial))
        assertEquals("tutorial", shadowOf(main).nextStartedActivity.getStringExtra("choice"))
        main.onNavigationItemSelected(menu.findItem(R.id.nav_privacy))
        // The privacy screen is run through Host.next because its views are read. Opened from the
        // drawer, it has no showPrivacy extra and is expected to show both boxes ticked and not
        // clickable, with button2 disabled.
        val privacy = Host.next(main)!!.get()
        assertFalse(privacy.intent.hasExtra("showPrivacy"))
        for (id in listOf(R.id.checkBox, R.id.checkBox1)) {
            val box = privacy.findViewById<CheckBox>(id)
            assertTrue(box.isChecked)
            assertFalse(box.isClickable)
        }
        assertFalse(privacy.findViewById<View>(R.id.button2).isEnabled)
    }

    @Test
    fun faqAndContactScreensOpenTheirFragments() {
        for ((choice, type) in listOf("faq" to faqFragment::class.java, "contactus" to contactUsFragment::class.java)) {
            val intent = Intent(app, ModalActivity::class.java).putExtra("choice", choice)
            // Each choice extra is expected to put its fragment in fullscreen_content.
            val modal = Robolectric.buildActivity(ModalActivity::class.java, intent).setup().get()
            assertTrue(type.isInstance(modal.supportFragmentManager.findFragmentById(R.id.fullscreen_content)))
            modal.closeModal(modal.window.decorView)
            assertTrue(modal.isFinishing)
        }
    }

    @Test
    fun offlineShowsAToastAndTheRetryDialog() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Removing every network makes start-up find no connection. The negative button of the
        // retry dialog is expected to finish the activity.
        shadowOf(connectivity).clearAllNetworks()
        val main = Host.launch().get()
        assertEquals("Connessione assente o instabile", ShadowToast.getTextOfLatestToast())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Riprova", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun retryingOnceTheNetworkIsBackSignsIn() {
        register()
        prefs.edit().putBoolean("needTutorial", false).commit()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The networks are saved before clearing and added back after launch, so the positive
        // button retries with a connection present.
        val networks = connectivity.allNetworks.associateWith { connectivity.getNetworkInfo(it) }
        shadowOf(connectivity).clearAllNetworks()
        val main = Host.launch().get()
        networks.forEach { (network, info) -> shadowOf(connectivity).addNetwork(network, info) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(Host.runUntil { shown(main) is HomeFragment })
    }

    @Test
    fun backClosesTheDrawerThenLeavesHome() {
        val controller = home()
        val main = controller.get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opening without animation makes the drawer open at once. The first back is expected to
        // close it, and the second to finish the activity.
        drawer.openDrawer(GravityCompat.START, false)
        main.onBackPressed()
        settle()
        // the drawer's slide is computed as it is drawn
        main.window.decorView.draw(Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)))
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
        // Destroying the activity is expected to unregister it from EventBus.
        controller.pause().stop().destroy()
        assertFalse(EventBus.getDefault().isRegistered(main))
    }
}
