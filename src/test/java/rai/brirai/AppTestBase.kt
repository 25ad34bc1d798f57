package rai.brirai

import android.app.Application
import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import android.os.Looper
import com.android.volley.Response
import com.facebook.FacebookSdk
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import rai.brirai.client.PinServerClient
import rai.brirai.util.AcrCloud
import rai.brirai.util.Properties
import stubs.Host
import stubs.ProgramServer
import stubs.RecognitionService

/** Runs each test in the app's host, with the stand-ins started and nothing left from the test before. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences("Brirai_new", 0)

    @Before
    fun host() {
        ProgramServer.start()
        PinServerClient.instance.requestQueue = null
        RecognitionService.offAir()
    }

    @After
    fun leave() {
        // An answer still on its way belongs to this test's app, not to the next
        PinServerClient.instance.requestQueue?.cancelAll { true }
        AcrCloud.instance.release()
        val bus = EventBus.getDefault()
        val subscribers = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }
        (subscribers.get(bus) as Map<*, *>).keys.toList().forEach { bus.unregister(it) }
        // The next test's app initialises the Facebook SDK again, with its own context
        FacebookSdk::class.java.getDeclaredField("sdkInitialized").apply { isAccessible = true }.set(null, false)
        // and the analytics singletons again, writing to its own database
        val analytics = Class.forName("com.google.android.gms.analytics.internal.zzf")
        analytics.declaredFields.first { it.type == analytics }.apply { isAccessible = true }.set(null, null)
        Properties::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        for (name in listOf("sAnalytics", "sTracker")) WebViewInterface::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }

    /** Lets the main looper's clock run on, through delays and animations. */
    fun settle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Registers this device on the program server, through the app's client. */
    fun register(): Int {
        var status = 0
        PinServerClient.instance.syncRegister(app, Response.Listener { status = 201 }, Response.ErrorListener { status = it.networkResponse.statusCode })
        Host.runUntil { status != 0 }
        return status
    }

    /** A registered device that has seen the tutorial, started and shown home. */
    fun home(): ActivityController<MainActivity> {
        register()
        prefs.edit().putBoolean("needTutorial", false).commit()
        val main = Host.launch()
        Host.runUntil { shown(main.get()) is HomeFragment }
        return main
    }

    fun shown(activity: FragmentActivity): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragmentHolder)
}
