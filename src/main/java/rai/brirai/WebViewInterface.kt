/*
 * Bridges JavaScript in a WebView to the app. Each @JavascriptInterface method either answers the
 * page directly, such as the listening state from AcrCloud or bridget data from PinServerClient,
 * or posts an EventBus event for other components to act on, such as share, save, close, going
 * home and starting or stopping recognition. Construction opens a socket.io connection whose
 * "changeState" messages are relayed as BridgetStateChangeEvent, creates a Volley queue and stores
 * the GoogleAnalytics instance in the companion object. Errors are caught inside each method and
 * end as a stack trace, a log line or a ShowToastEvent. release() undoes the socket and queue
 * setup.
 */
package rai.brirai

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.webkit.JavascriptInterface

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import java.net.URISyntaxException

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

import rai.brirai.client.PinServerClient
import rai.brirai.events.BridgetStateChangeEvent
import rai.brirai.events.CloseRequestEvent
import rai.brirai.events.GoToAppHomeRequestEvent
import rai.brirai.events.RequestAcrEvent
import rai.brirai.events.ShareRequestEvent
import rai.brirai.events.ShowToastEvent
import rai.brirai.events.saveProgramEvent
import rai.brirai.util.AcrCloud
import rai.brirai.util.Properties

class WebViewInterface(c: Context) {
    private val TAG = WebViewInterface::class.java.simpleName
    private val myEventBus = EventBus.getDefault()

    /**
     * Runs for each "changeState" message and forwards its first argument to EventBus subscribers.
     * A missing argument, or one that is not a JSONObject, throws, is caught and becomes an error
     * toast.
     */
    private val onChangeStateMessage = Emitter.Listener { args ->
        try {
            val bridget = args[0] as JSONObject
            myEventBus.post(BridgetStateChangeEvent(bridget))
        } catch (e: Exception) {
            e.printStackTrace()
            myEventBus.post(
                ShowToastEvent(
                    Properties.getInstance().LOG_ERROR,
                    "Errore nella ricezione di un bridget live"
                )
            )
        }
    }

    /**
     * Stays null when the host URI cannot be parsed, which is why release() uses safe calls on it.
     */
    private var mSocket: Socket? = null
    private lateinit var mContext: Context
    private var requestQueue: RequestQueue? = null

    init {
        try {
            mSocket = IO.socket(Properties.getInstance().pinServerWebSocketHost)
            // The listener is attached before connect() so it is already in place when the first
            // message can arrive.
            mSocket!!.on("changeState", onChangeStateMessage)
            mSocket!!.connect()
        } catch (e: URISyntaxException) {
            e.printStackTrace()
            myEventBus.post(
                ShowToastEvent(
                    Properties.getInstance().LOG_ERROR,
                    "Errore, impossibile ricevere i bridget live"
                )
            )
        }

        try {
            // mContext is assigned first, so it is set even if the queue or analytics setup below
            // throws. vibration, getBridgets and openLiveProgram rely on it.
            this.mContext = c
            requestQueue = Volley.newRequestQueue(mContext)
            sAnalytics = GoogleAnalytics.getInstance(mContext)
        } catch (e: Exception) {
            e.printStackTrace()
            myEventBus.post(
                ShowToastEvent(
                    Properties.getInstance().LOG_ERROR,
                    "Errore di inizializzazione"
                )
            )
        }

    }

    /**
     * Closes the live bridgets' socket and stops the request queue; WebViewActivity calls it as
     * it is destroyed.
     */
    fun release() {
        // Passes the same listener object given to on() in init, so only this instance's handler
        // is removed.
        mSocket?.off("changeState", onChangeStateMessage)
        mSocket?.disconnect()
        requestQueue?.stop()
    }

    /**
     * Creates the tracker from R.xml.global_tracker on the first call and returns that same
     * tracker afterwards. sAnalytics!! throws if the constructor could not obtain GoogleAnalytics,
     * and sendEventToGa catches that.
     */
    @Synchronized
    fun getDefaultTracker(): Tracker? {
        if (sTracker == null) {
            sTracker = sAnalytics!!.newTracker(R.xml.global_tracker)
        }
        return sTracker
    }

    @JavascriptInterface
    fun isListeningStarted(): Boolean {
        // Reads the recognizer's state directly instead of going through EventBus, and reports
        // false if AcrCloud throws.
        return try {
            AcrCloud.instance.isListeningRunning()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @JavascriptInterface
    fun shareImage(jsnString: String) {

        Log.e(TAG, "ShareImage is deprecated")
    }

    @JavascriptInterface
    fun shareLink(jsnString: String) {
        Log.e(TAG, "shareLink is deprecated")
    }

    @JavascriptInterface
    fun shareFacebook(url: String, hashtag: String) {
        try {
            Log.i(TAG, "Share Facebook: $url")
            myEventBus.post(ShareRequestEvent(url, hashtag))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Sends one event hit built from the three strings the page passes. Any failure, including a
     * missing analytics instance, is only printed.
     */
    @JavascriptInterface
    fun sendEventToGa(category: String, action: String, label: String) {
        try {
            Log.i(TAG, "sendEventToGa: $category - $action - $label")

            sTracker = getDefaultTracker()
            sTracker!!.send(
                HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @JavascriptInterface
    fun saveProgram(jsnString: String) {
        myEventBus.post(saveProgramEvent(jsnString))
    }

    @JavascriptInterface
    fun log(str: String) {
        try {
            Log.i(TAG, str)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Errore durante la stampa del log")
        }

    }

    @JavascriptInterface
    fun close() {
        try {
            myEventBus.post(CloseRequestEvent(true))
            Log.i(TAG, "CLOSE EVENT")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Errore durante la close")
        }

    }

    @JavascriptInterface
    fun goToAppHome() {
        try {
            myEventBus.post(GoToAppHomeRequestEvent())
            Log.i(TAG, "GO TO APP HOME EVENT")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Errore durante la goToAppHome")
        }

    }

    /**
     * Vibrates for delay milliseconds, for example 300 ms when delay = 300. API 26 and above use a
     * one-shot VibrationEffect with amplitude 10, and older versions use vibrate(long).
     */
    @JavascriptInterface
    fun vibration(delay: Long) {
        try {
            val v = mContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(delay, 10))
            } else {
                v.vibrate(delay)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Errore durante la vibrazione")
        }

    }

    /**
     * Returns the bridget payload to the page, or "failed" when the call throws, when the response
     * carries "error", or when it has neither key.
     */
    @JavascriptInterface
    fun getBridgets(frontendDirectory: String): String {
        var jData = "failed"
        try {
            val pinServerClient = PinServerClient.instance
            val resp = pinServerClient.syncGetBridget(mContext, frontendDirectory)
            // "error" is checked before "success", so a response with both keys shows the toast
            // and still returns "failed".
            if (resp.has("error")) {
                myEventBus.post(
                    ShowToastEvent(
                        Properties.getInstance().LOG_ERROR,
                        resp.getString("error")
                    )
                )
            } else if (resp.has("success")) {
                jData = resp.getString("success")
            }
        } catch (err: Exception) {
            err.printStackTrace()
        }

        return jData
    }

    /**
     * Stops recognition before opening the program in a new WebViewActivity, passing the directory
     * as prg_id, -1 as prg_timeOffeset and true as prg_pause.
     */
    @JavascriptInterface
    fun openLiveProgram(frontendDirectory: String) {
        try {
            Log.i(TAG, "Apertura programma live $frontendDirectory")
            myEventBus.post(RequestAcrEvent(RequestAcrEvent.STOP))
            val intent = Intent(mContext, WebViewActivity::class.java)
            intent.putExtra("prg_id", frontendDirectory)
            intent.putExtra("prg_timeOffeset", -1)
            intent.putExtra("prg_pause", true)
            mContext.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns true as soon as the PLAY request is posted, not once listening has begun;
     * isListeningStarted() reports the actual state.
     */
    @JavascriptInterface
    fun startListening(): Boolean {
        try {
            Log.e(TAG, "Start listening request")
            myEventBus.post(RequestAcrEvent(RequestAcrEvent.PLAY))
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    @JavascriptInterface
    fun stopListening(): Boolean {
        try {
            Log.e(TAG, "Stop listening request")
            myEventBus.post(RequestAcrEvent(RequestAcrEvent.STOP))
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * Shared by all instances, unlike the per-instance socket and context, which release() closes.
     */
    companion object {
        /**
         * These fields are companion members, so one analytics instance and one tracker serve
         * every WebViewInterface. Each constructor overwrites sAnalytics with the value returned
         * by GoogleAnalytics.getInstance.
         */
        private var sAnalytics: GoogleAnalytics? = null
        private var sTracker: Tracker? = null
        private val downloadInProgress = false
    }
}
