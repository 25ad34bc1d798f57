/*
 * Hosts a full-screen WebView that opens the page for the program id passed in the intent and
 * relays app events into that page's JavaScript. onCreate reads the intent extras, stores the
 * server hosts in the shared Properties singleton, adds a JavaScript bridge named "Android" and
 * loads the page with the start offset and pause flag as query parameters. While resumed, the
 * activity is registered on the default EventBus, and its main-thread handlers call
 * myAndroidInterface.fireEvent in the page, show toasts, share a link or close. Lifecycle
 * callbacks post RequestAcrEvent PLAY or STOP, and each closing path tears down the WebView and
 * finishes the task's activities.
 */
package rai.brirai

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import rai.brirai.events.BridgetStateChangeEvent
import rai.brirai.events.CloseRequestEvent
import rai.brirai.events.GoToAppHomeRequestEvent
import rai.brirai.events.PauseRequestEvent
import rai.brirai.events.ProgramResyncEvent
import rai.brirai.events.RequestAcrEvent
import rai.brirai.events.ShareRequestEvent
import rai.brirai.events.ShowToastEvent
import rai.brirai.model.MyToast
import rai.brirai.util.AcrCloud
import rai.brirai.util.Properties

class WebViewActivity : AppCompatActivity() {

    /**
     * Read from the "prg_pause" extra; when true, neither onStart nor onResume posts PLAY, and the
     * page receives it as pause=true.
     */
    private var isInPause = false
    private var programId: String? = null
    private var webView: WebView? = null
    private var webViewInterface: WebViewInterface? = null
    private val myEventBus = EventBus.getDefault()
    private val TAG = "WebviewActivity"
    /**
     * Starts from the "prg_timeOffeset" extra, default 0; the URL is built from it once in
     * onCreate, and later offsets reach the page through the resync event's JSON.
     */
    private var startTimeOffset: Int? = 0


    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {

        // Any exception during setup is printed and the activity keeps whatever was built before
        // it.
        try {
            // Window features are requested before setContentView, which requestWindowFeature
            // requires.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            super.onCreate(savedInstanceState)

            Properties.getInstance().webServerHost = getString(R.string.webServerHost)
            Properties.getInstance().pinServerWebSocketHost = getString(R.string.pinServerWebSocketHost)

            programId = intent.getStringExtra("prg_id")
            // The key is read exactly as spelled here, so the sender must use the same spelling.
            startTimeOffset = intent.getIntExtra("prg_timeOffeset", 0)
            isInPause = intent.getBooleanExtra("prg_pause", false)



            setContentView(R.layout.activity_web_view)

            webView = findViewById(R.id.webView1)

            webView?.let {
                // Passing true also drops cached disk files, so the page is fetched again.
                it.clearCache(true)
                it.settings.javaScriptEnabled = true
                it.settings.setSupportZoom(true)
                it.settings.builtInZoomControls = true
                it.settings.displayZoomControls = false

                webViewInterface = WebViewInterface(this)
                // Page scripts reach webViewInterface as window.Android; onDestroy releases it.
                it.addJavascriptInterface(webViewInterface!!, "Android")

                //Apro la pagina del bridget
                val url = getString(R.string.webServerHost) +
                        "/" + programId +
                        "/#/bridgetHomePage?timeOffset=" + startTimeOffset +
                        "&pause=" + isInPause
                // With programId "p1", offset 30 and no pause, the URL ends in
                // "/p1/#/bridgetHomePage?timeOffset=30&pause=false"; a missing prg_id extra gives
                // the segment "null".
                Log.d(TAG, "Apro url: " + url)

                it.webViewClient = object : WebViewClient() {
                    // Returning true for every request keeps the WebView from navigating itself:
                    // links go to an ACTION_VIEW intent instead, and if no app handles it the
                    // exception is printed and nothing opens. URLs passed to loadUrl do not come
                    // through here.
                    override fun shouldOverrideUrlLoading(view: WebView,
                                                          request: WebResourceRequest): Boolean {
                        val url = request.url.toString()
                        Log.d(TAG, "OPEN URL " + url)
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse(url)
                        try {
                            startActivity(i)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                        return true
                    }
                }
                it.loadUrl(url)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showToast(myToast: MyToast) {
        val loglevel = myToast.logLevel
        val msg = myToast.msg

        Log.d(TAG, "TOAST " + loglevel + ": " + msg)

        // The message is always logged, but shown only at or above the configured level: with
        // viewLogLevel 2, levels 2 and up appear.
        if (Properties.getInstance().viewLogLevel <= loglevel) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Tells the page to pause, blanks and destroys the view, then sets webView to null; afterwards
     * every webView?. call does nothing and the back key closes the app.
     */
    private fun destroyWebView() {
        webView?.loadUrl("javascript:myAndroidInterface.fireEvent('PauseRequestEvent', '{}')")
        webView?.loadUrl("about:blank")
        webView?.clearCache(true)
        webView?.onPause()
        webView?.removeAllViews()
        webView?.destroy()
        webView = null

    }

    override fun onResume() {
        try {
            super.onResume()

            //bind to my event bus
            myEventBus.register(this)
            // Listening is requested with PLAY only when not started paused; leaving the screen
            // posts STOP.
            if (!isInPause)
                myEventBus.post(RequestAcrEvent(RequestAcrEvent.PLAY))

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStart() {
        super.onStart()
        // Unlike onResume, this posts PLAY only when AcrCloud reports that listening is not
        // running.
        if(!isInPause && !AcrCloud.instance.isListeningRunning()){
            myEventBus.post(RequestAcrEvent(RequestAcrEvent.PLAY))
        }
    }

    override fun onPause() {
        try {
            super.onPause()

            //unbind from my event bus
            myEventBus.unregister(this)
            // Posted after unregistering, so it goes only to other RequestAcrEvent subscribers.
            myEventBus.post(RequestAcrEvent(RequestAcrEvent.STOP))

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen posts STOP twice, once from onPause and once here.
        myEventBus.post(RequestAcrEvent(RequestAcrEvent.STOP))
    }

    override fun onDestroy() {
        webViewInterface?.release()
        // Skipped once destroyWebView has set webView to null.
        if (webView != null) {
            val s = webView!!.settings
            s.javaScriptEnabled = false
            webView!!.destroy()
        }
        super.onDestroy()
    }

    //Prende l'evento direttamente dall'EventBus.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CloseRequestEvent) {
        try {
            //CHIUSURA IMMEDIATA
            if (event.brutalTermination) {
                myEventBus.post(RequestAcrEvent(RequestAcrEvent.STOP))
                destroyWebView()
                finishAffinity()
                Log.i(TAG, "QUIT" )
            }
            //CHIUSURA TEMPORIZZATA
            else {

                val toast = Toast.makeText(this, "L'applicazione verra' chiusa tra pochi secondi'", Toast.LENGTH_LONG)
                toast.show()

                // Runs on the main thread since the handler is created there; the closing block
                // waits 5000 ms so the toast can be seen.
                val handler = Handler()
                handler.postDelayed( {
                    try {
                        destroyWebView()
                        finishAffinity()
                        Log.i(TAG, "QUIT" )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e(TAG, "Errore nella chiusura dell'app")

                    }
                }, 5000)

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //Prende l'evento direttamente dall'EventBus.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BridgetStateChangeEvent) {
        try {
            // The bridget text is inserted unquoted as the second JavaScript argument, so it must
            // already be valid script, such as a JSON object.
            webView?.loadUrl("javascript:myAndroidInterface.fireEvent('BridgetStateChangeEvent'," +
                    event.bridget.toString() + " )")

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //Prende l'evento direttamente dall'EventBus.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: GoToAppHomeRequestEvent) {
        try {
            //Spengo il bridget.
            destroyWebView()

            //Torno alla home dell'app
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("hide_tutorial", true)
            startActivity(intent)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //Prende l'evento direttamente dall'EventBus.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ShareRequestEvent) {
        try {
            // The hashtag is left null when the event has none.
            val content = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(event.url))
                    .setShareHashtag(if (event.hashtag != null) ShareHashtag.Builder().setHashtag(event.hashtag).build() else null)
                    .build()
            ShareDialog.show(this, content)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //Prende l'evento direttamente dall'EventBus.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PauseRequestEvent) {
        try {

            Log.d(TAG, "PauseRequestEvent")

            // The fully qualified name is sent, e.g. "rai.brirai.events.PauseRequestEvent", while
            // destroyWebView sends just 'PauseRequestEvent'.
            val eventName = event.javaClass.name

            webView?.loadUrl("javascript:myAndroidInterface.fireEvent('" + eventName + "', '{}')")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //Prende l'evento direttamente dall'EventBus.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ProgramResyncEvent) {
        try {

            Log.d(TAG, "ProgramResyncEvent")

            val eventName = event.javaClass.name

            val jsonObject = JSONObject()
            jsonObject.put("timeOffset", event.obj.timeOffset)

            startTimeOffset = event.obj.timeOffset

            // The JSON is wrapped in single quotes, so the page gets a string such as
            // '{"timeOffset":90}' rather than an object.
            webView?.loadUrl("javascript:myAndroidInterface.fireEvent('" + eventName + "', '" + jsonObject.toString() + "')")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        try {
            // With a WebView but no history the key does nothing, since super.onBackPressed is
            // never called.
            if(webView != null) {
                if (this.webView!!.canGoBack()) {
                    this.webView!!.goBack()
                }
            }
            //se la webview non c'è più, il tasto indietro chiude l'app!!
            else{
                myEventBus.post(RequestAcrEvent(RequestAcrEvent.STOP))
                destroyWebView()
                finishAffinity()
                Log.i(TAG, "QUIT" )
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //Prende l'evento direttamente dall'EventBus.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(myToast: ShowToastEvent) {
        // Log-level filtering happens in showToast.
        showToast(myToast.toast!!)
    }
}
