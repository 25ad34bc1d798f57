package rai.brirai

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import com.android.volley.Response
import com.android.volley.VolleyError
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import rai.brirai.client.PinServerClient
import rai.brirai.events.CloseRequestEvent
import rai.brirai.events.ShowToastEvent
import rai.brirai.util.Properties

/**
 * A full-screen activity that hides the system UI (i.e.
 * status bar and navigation/system bar) and shows the requested fragment.
 */
class ModalActivity : AppCompatActivity() {

    private var mVisible: Boolean = false
    private val mHideHandler = Handler()
    private val mHidePart2Runnable = Runnable {
        // Delayed removal of status and navigation bar

        // Note that some of these constants are new as of API 16 (Jelly Bean)
        // and API 19 (KitKat). It is safe to use them, as they are inlined
        // at compile-time and do nothing on earlier devices.
        val flags = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        findViewById<FrameLayout>(R.id.fullscreen_content).systemUiVisibility = flags
    }

    private val TAG = "ModalActivity"
    lateinit var transaction: FragmentTransaction

    private val PREFS_NAME = "Brirai_new"
    var checkBoxAccept = false
    var checkBoxRead = false
    var needPrivacy = true

    var myEventBus = EventBus.getDefault()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The isTablet resource locks tablets to landscape and phones to portrait.
        if(resources.getBoolean(R.bool.isTablet)) this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_modal)
        mVisible = true

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        hide()
        transaction = this.supportFragmentManager.beginTransaction()
        val choice = this.intent.extras?.getString("choice")
        Log.i("choice", choice.toString())
        // The "choice" extra picks the fragment. A missing or unknown value commits an empty
        // transaction, which leaves the screen blank.
        when(choice) {
            "tutorial" -> {
                var frag = tutorialFragment()
                frag.needTutorial = needTutorial()
                transaction.replace(R.id.fullscreen_content, frag)
            }
            "faq" -> transaction.replace(R.id.fullscreen_content, faqFragment())
            "privacy" -> {
                val frag = privacyFragment()
                // The "privacy" route needs extras to be present, or the !! throws. A missing
                // "showPrivacy" key reads as false, so needPrivacy becomes false and closing falls
                // back to onBackPressed.
                frag.showPrivacy = this.intent.extras?.getBoolean("showPrivacy")!!
                needPrivacy = this.intent.extras?.getBoolean("showPrivacy")!!
                transaction.replace(R.id.fullscreen_content, frag)
            }
            "contactus" -> transaction.replace(R.id.fullscreen_content, contactUsFragment())
        }
        transaction.commit()
    }

    private fun hide() {
        // Hide UI first
        supportActionBar?.hide()
        mVisible = false
        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    private fun doClose() {
        val choice = intent.extras?.getString("choice")
        // While privacy acceptance is still required, closing ends this activity and the ones
        // below it in the task. It also posts CloseRequestEvent(false). In every other case it is
        // a normal back navigation.
        if(choice == "privacy") {
            if(needPrivacy) {
                myEventBus.post(CloseRequestEvent(false))
                finishAffinity()
            } else onBackPressed()
        } else onBackPressed()
    }

    fun closeModal(view: View) {
        doClose()
    }

    fun goToEnd(view: View) {
        val scrollView = this.findViewById<ScrollView>(R.id.privacy_scroll)
        scrollView.fullScroll(ScrollView.FOCUS_DOWN)
    }

    fun onCheckboxClicked(view: View) {
        if (view is CheckBox) {
            val checked = view.isChecked
            when (view.getId()) {
                R.id.checkBox -> checkBoxAccept = checked
                R.id.checkBox1 -> checkBoxRead = checked
            }
        }
    }

    @Throws(Exception::class)
    fun onRegisterClicked(view: View) {
        // Reads the current checkbox views rather than the checkBoxAccept and checkBoxRead fields.
        // Both boxes must be ticked before register runs.
        val checkBoxAccept = this.findViewById<CheckBox>(R.id.checkBox)
        if(checkBoxAccept.isChecked) {
            val checkBoxScroll = this.findViewById<CheckBox>(R.id.checkBox1)
            if(checkBoxScroll.isChecked) {
                // register user
                register()
            }
        }
    }

    private fun needTutorial() : Boolean {
        val preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Defaults to true, so the tutorial is offered until onHideTutorialCheck stores false.
        return preferences.getBoolean("needTutorial", true)
    }

    fun onHideTutorialCheck(v: View) {
        val settings : SharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit().remove("needTutorial")
        editor.putBoolean("needTutorial", false)
        editor.apply()
        editor.putBoolean("needTutorial", false)
        editor.apply()
    }

    @Throws(Exception::class)
    fun register() {
        val successCbk = object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                // Clearing needPrivacy first makes doClose do a plain back navigation instead of
                // finishing the task.
                needPrivacy = false
                doClose()
            }
        }
        val errorCbk = object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                var err = "Errore durante la registrazione"

                try {
                    if (error != null) {
                        Log.e(TAG, "ve = " + error);
                        if (error.networkResponse != null) {
                            // The server error body is expected to be JSON with a "data" string.
                            // If parsing fails, the catch shows the default message and closes.
                            err = JSONObject(String(error.networkResponse.data)).getString("data")
                            // 409 is treated as success, so needPrivacy is cleared and no toast is
                            // shown.
                            if (error.networkResponse.statusCode == 409) {
                                //Already registered - fine!
                                needPrivacy = false
                            } else {
                                EventBus.getDefault().post(ShowToastEvent(Properties.getInstance().LOG_ERROR, err))
                            }
                        } else EventBus.getDefault().post(ShowToastEvent(Properties.getInstance().LOG_ERROR, err))
                    }
                    // Reached on every handled error. If needPrivacy is still true here, doClose
                    // finishes the task.
                    doClose()
                }
                catch(e: Exception) {
                    Log.e(TAG, "Registration error " + e)
                    EventBus.getDefault().post(ShowToastEvent(Properties.getInstance().LOG_ERROR, err))
                    doClose()
                }
            }
        }
        PinServerClient.instance.syncRegister(this, successCbk, errorCbk)
    }

    companion object {
        /**
         * Some older devices needs a small delay between UI widget updates
         * and a change of the status and navigation bar.
         */
        private var UI_ANIMATION_DELAY = 300
    }
}
