// The app's start under its host here, Robolectric (the README's start command): starts the
// stand-in servers, creates MainActivity as a launcher would, lets it run until the program server
// has answered, opens the screen the app then asked for, if any, and prints what the screen shows.
package stubs

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import rai.brirai.MainActivity

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val main = Host.launch().get()
        Host.runUntil { shadowOf(main).peekNextStartedActivity() != null || main.supportFragmentManager.fragments.isNotEmpty() }
        val screen = Host.next(main)?.get() ?: main
        println("Screen: " + screen.javaClass.simpleName + " " +
            (screen as FragmentActivity).supportFragmentManager.fragments.map { it.javaClass.simpleName })
        Host.texts(screen.window.decorView).forEach { println("  " + it) }
    }
}

/** What the host does for the app: starting it, running its main looper, opening the screens it asks for. */
object Host {
    fun launch(): ActivityController<MainActivity> {
        ProgramServer.start()
        val app = RuntimeEnvironment.getApplication()
        // A device grants the manifest's normal permissions at install; the microphone is asked for
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE)
        // A device creates the app's content providers (Facebook's init provider) as its process starts.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            app.contentResolver.acquireContentProviderClient(it.authority)?.close()
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Runs the main looper until done() holds, for at most the given seconds; says whether it held. */
    fun runUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Creates the activity that the given one started last, if it started one. */
    fun next(from: Activity): ActivityController<Activity>? {
        val intent = shadowOf(from).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
