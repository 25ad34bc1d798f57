/*
 * Hosts the main screen: it sets up the toolbar, navigation drawer and a fragment area, logs in
 * through PinServerClient on start, then sorts the program list into registered, live and upcoming
 * lists that HomeFragment shows. The floating button asks the server to authorize audio
 * recognition and then starts AcrCloud recording. Recognition results arrive as AcrNewMessageEvent
 * on the EventBus, where prg and flagNoProgram track the program being followed and drive the
 * detection dialog, resync, pause and a one-minute give-up. Seen programs are stored as a JSON
 * array in SharedPreferences and re-fetched by id into programsMap for the last-seen list. Other
 * screens reach this activity only through EventBus events handled on the main thread, so it stays
 * registered from onCreate until onDestroy.
 */
package rai.brirai

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

import rai.brirai.client.PinServerClient
import rai.brirai.events.AcrNewMessageEvent
import rai.brirai.events.CloseRelevedProgramEvent
import rai.brirai.events.CloseRequestEvent
import rai.brirai.events.GoToAppHomeRequestEvent
import rai.brirai.events.OpenLiveProgramEvent
import rai.brirai.events.OpenRegisteredProgramEvent
import rai.brirai.events.OpenRelevedProgramEvent
import rai.brirai.events.PauseRequestEvent
import rai.brirai.events.ProgramResyncEvent
import rai.brirai.events.RequestAcrEvent
import rai.brirai.events.RequestAudioPermissionEvent
import rai.brirai.events.ShowToastEvent
import rai.brirai.events.saveProgramEvent
import rai.brirai.model.MyToast
import rai.brirai.model.VisibleProgram
import rai.brirai.model.lastSeenProgram
import rai.brirai.util.AcrCloud
import rai.brirai.util.Properties

/**
 * Implements the drawer listener so that menu selections from the NavigationView set up in
 * handleNavDrawer arrive in onNavigationItemSelected.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set true only by the login success callback when no tutorial is due, and false by the login
     * error callback; onStart uses it to choose between a refresh and a new login.
     */
    private var isLoggedIn  = false
    /**
     * Guards against sending two login requests at once: login sets it just before queueing the
     * request, and both login callbacks clear it.
     */
    var isTryingLogin  = false
    /**
     * Set from the intent extras or when login opens the tutorial. A successful login with no
     * tutorial resets it to false.
     */
    var tutorialOpened = false
    /**
     * Keeps showPrivacy from opening ModalActivity twice. It is cleared only by showHome.
     */
    var privacyOpened = false
    /**
     * True while WebViewActivity is being opened for a detected program, so that onPause and
     * onStop leave recognition running. resetListening clears it.
     */
    var openingWebview = false
    private val myEventBus: EventBus = EventBus.getDefault()
    /**
     * Rebuilt from scratch on each getSavedPrograms call and handed to the last-seen adapter.
     */
    private var lastSeenList: ArrayList<lastSeenProgram> = ArrayList()
    /**
     * These three lists are replaced by new instances on every successful getPrograms response.
     * HomeFragment receives the references current when showHome runs.
     */
    var registeredList = ArrayList<VisibleProgram>()
    var liveList = ArrayList<VisibleProgram>()
    var nextList = ArrayList<VisibleProgram>()
    /**
     * Created in onCreate and re-created lazily by each request method if it is still null.
     */
    var requestQueue: RequestQueue? = null
    /**
     * Cache of program details fetched by id. getSavedPrograms requests only the ids missing from
     * it.
     */
    var programsMap: MutableMap<String, lastSeenProgram> = LinkedHashMap()
    /**
     * Saved timestamp and timeOffset per program id. saveProgram overwrites entries, and
     * getSavedPrograms only adds missing ones.
     */
    var lastSeenMap: MutableMap<String, lastSeenProgram> = LinkedHashMap()
    /**
     * One of "home", "lastSeen", "programDetail", or empty before any fragment is shown.
     * onBackPressed and closeFragment branch on it.
     */
    private var visibleFragment: String = ""
    /**
     * Ensures that only the first home transaction is put on the back stack.
     */
    var addedToBackStack = false
    /**
     * Holds the offline dialog after its retry button is pressed, so that isOnline can dismiss it
     * once a network is connected.
     */
    private var dialog: DialogInterface? = null
    /**
     * True once a RelevedDialogFragment has been shown in the current listening session. It blocks
     * further dialogs until tryStartListening clears it.
     */
    var dialogOpened: Boolean = false
    private var sAnalytics: GoogleAnalytics? = null
    private var sTracker: Tracker? = null
    /**
     * Program currently followed by recognition. It is null until the first match and is cleared
     * by stopListening and resetListening.
     */
    var prg: lastSeenProgram? = null
    /**
     * Arms the pause: the first empty result after a match sets it, and a second empty result in a
     * row posts PauseRequestEvent.
     */
    private var flagNoProgram: Boolean = false
    fun isListeningStarted(): Boolean {
      return  AcrCloud.instance.isListeningRunning()
    }


    /**
     * The EventBus registration comes before initAcr, so the CloseRequestEvent that terminateApp
     * posts on an init failure reaches this activity's own handler. setContentView inside
     * populateTheHomepage must precede the button and drawer setup, because both look up views
     * from that layout. Any exception during setup only produces an error toast, and the analytics
     * event is sent in every case.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // tablet in landscape, telefono in portrait
        this.requestedOrientation =
            if (resources.getBoolean(R.bool.isTablet)) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // onCreate and onPostCreate read the extra "hideTutorial", while onStart reads
        // "hide_tutorial"; either key set to true marks the tutorial as already shown.
        if(intent.getBooleanExtra("hideTutorial", false))
            this.tutorialOpened = true
        try {
            myEventBus.register(this)
            if(!AcrCloud.instance.initAcr(this.baseContext)){
                this.terminateApp(true)
            }
            this.requestQueue = Volley.newRequestQueue(this)
            // istanziamento oggetto con cui puoi tracciare la visualizzazione di una pagina particolare
            sAnalytics = GoogleAnalytics.getInstance(this)
            this.populateTheHomepage()
            this.handleHeadsetButton()
            this.handleNavDrawer()
        } catch (e: Exception) {
            e.printStackTrace()
            this.showToast(MyToast(Properties.getInstance().LOG_ERROR, "Errore di inizializzazione"))
        }
        // If setup threw before sAnalytics was assigned, getDefaultTracker fails here, but
        // sendEventToGa catches the exception.
        this.sendEventToGa("open-app", "open-app", "no-set")
    }

    /**
     * Repeats the tutorial-extra check from onCreate for this lifecycle callback.
     */
    override fun onPostCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onPostCreate(savedInstanceState, persistentState)
        if(intent.getBooleanExtra("hideTutorial", false))
            this.tutorialOpened = true
    }

    /**
     * onResume calls reCheckIsOnline(true), which calls onStart again whenever the device is
     * online. As a result, the login or refresh below also runs on every resume.
     */
    override fun onStart() {
        super.onStart()
        Log.d(TAG,"STARTED!!!!")
        if(!isOnline())
            this.reCheckIsOnline(true)
        if(intent.getBooleanExtra("hide_tutorial", false)){
            this.tutorialOpened = true
        }

        // A logged-in user gets the permission check and a refresh. Otherwise a single login
        // attempt is started; login marks it as under way once its request is sent.
        if(this.isLoggedIn){
            this.checkAudioPermission(false)
            this.getPrograms(true)
        }else if(!this.isTryingLogin) {
            this.login()
            Log.i(TAG, "LOGIN")
        }
        // Clears prg, flagNoProgram, openingWebview and the no-detection timer on every start.
        this.resetListening()
    }
    /**
     * Offline, this shows the toast and dialog. Online, it re-runs onStart.
     */
    override fun onResume() {
        super.onResume()
        this.reCheckIsOnline(true)
    }
    /**
     * Recognition is stopped when leaving the screen, except during a WebView launch flagged by
     * openingWebview.
     */
    override fun onPause(){
        super.onPause()
        if(this.isListeningStarted() && !openingWebview)
            this.stopListening()
    }

    /**
     * Same rule as onPause, so that stopping without a prior pause also halts recording.
     */
    override fun onStop(){
        super.onStop()
        if(this.isListeningStarted() && !openingWebview)
            this.stopListening()
    }

    /**
     * Back first closes an open drawer, then navigates between fragments. Only with no fragment
     * shown yet does it fall through to the default behaviour.
     */
    override fun onBackPressed() {
        if (this.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            this.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            if (this.visibleFragment != "") {
                this.closeFragment()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Returning true marks the item as handled. The drawer is closed whatever the item, and
     * unknown ids do nothing else.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.home -> {
                this.showHome()
            }
            R.id.nav_last_seen -> {
                this.getSavedPrograms(true)
            }
            R.id.nav_tutorial -> {
                this.showTutorial()
            }
            R.id.nav_privacy -> {
                this.showPrivacy(false)
            }
        }

        this.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Reports connected when any network's NetworkInfo says it is connected; the wifi and mobile
     * flags feed only the log line. As a side effect, a connected result dismisses a stored
     * offline dialog.
     */
    private fun isOnline(): Boolean {
        val connMgr = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var isWifiConn = false
        var isMobileConn = false
        var connected = false
        for (network in connMgr.allNetworks) {
            val networkInfo: NetworkInfo? = connMgr.getNetworkInfo(network)
            if (networkInfo!!.type == ConnectivityManager.TYPE_WIFI) {
                isWifiConn = isWifiConn or networkInfo.isConnected
            }
            if (networkInfo!!.type == ConnectivityManager.TYPE_MOBILE) {
                isMobileConn = isMobileConn or networkInfo.isConnected
            }
            // Once one network is found connected, later networks cannot turn the result back to
            // false.
            connected = if (!connected) networkInfo.isConnected else connected
        }
        Log.i(TAG, "Connesso alla rete? $connected wifi? $isWifiConn mobile= $isMobileConn")
        if(connected && dialog!=null)dialog!!.dismiss()
        return connected
    }

    /**
     * When offline, shows the toast and the dialog and stops there. When online and refresh is
     * true, re-runs onStart, which repeats the login or program refresh.
     */
    private fun reCheckIsOnline( refresh: Boolean){
        if(!this.isOnline()) {
            this.showOnlineToast()
            this.showOnlineDialog()
            return
        }
        if(refresh)
           this.onStart()
    }
    /**
     * When offline it shows a toast and returns without touching isTryingLogin, so the next
     * onStart tries again. On success, a pending tutorial takes priority over marking the user as
     * logged in. For example, on a first run the "needTutorial" preference defaults to true and
     * tutorialOpened is false, so ModalActivity opens and isLoggedIn stays false. On the next
     * login, tutorialOpened is true, so the user is logged in, tutorialOpened is reset, and
     * programs are loaded.
     */
    private fun login(){
        Log.d(TAG, "Trying to login? "+this.isTryingLogin)
        if(!isOnline()) {
            this.showOnlineToast()
            return
        }
        var successCbk = object : Response.Listener<JSONObject> {
        override fun onResponse(response: JSONObject) {
            Log.d(TAG, response.toString())
            // success callback
            isTryingLogin = false
            if(needTutorial() && !tutorialOpened) {
                tutorialOpened = true
                showTutorial()
            }else {
                isLoggedIn = true
                tutorialOpened = false
                checkAudioPermission(false)
                getPrograms(true)
            }
        }
        }
        // The server's message is taken from the "data" field of the error body, decoded as UTF-8
        // JSON. A failure while online, before login and with privacy not yet shown opens the
        // privacy screen in registration mode instead of the toast.
        var errorCbk = object : Response.ErrorListener {
            override fun onErrorResponse( error: VolleyError?) {
            // error callback
            var err="Errore nel caricamento dei contenuti"
            try {
                    if (error != null) {
                        Log.e(TAG, "ve = $error")
                        if (error.networkResponse != null) {
                            val res: String = String(error.networkResponse.data, charset("UTF-8"))
                            var json = JSONObject(res)
                            err = json.getString("data")
                        }
                    }
                    if(isOnline() && !privacyOpened && !isLoggedIn)
                        showPrivacy(true)
                    else
                        showToast(MyToast(Properties.getInstance().LOG_INFO, err))
                    isLoggedIn=false
                    isTryingLogin=false
                }catch(e: Exception) {
                Log.e(TAG, err)
                showToast(MyToast(Properties.getInstance().LOG_INFO, err))
                }
            }
        }
        // Set here when the request is sent; offline, nothing is sent and a later onStart tries
        // again. The callbacks clear it, and only then can a new attempt be made.
        if(!isTryingLogin) {
            isTryingLogin = true
            Log.d(TAG, "First call Login")
            val jsonObjReq =
                PinServerClient.instance.syncLogin(this, successCbk, errorCbk);
            // Zero retries mean a failed login is not resent by Volley, so the error callback runs
            // after a single attempt.
            jsonObjReq.retryPolicy =
                DefaultRetryPolicy(
                    0,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            if(this.requestQueue==null) this.requestQueue =  Volley.newRequestQueue(this)
            this.requestQueue!!.add(jsonObjReq)
        }else{
            Log.d(TAG, "You're yet trying to login!!!")
        }
    }

    /**
     * supportActionBar is non-null only after setSupportActionBar, so the two display calls must
     * follow it.
     */
    private fun populateTheHomepage(){
        this.setContentView(R.layout.activity_main)
        setSupportActionBar(this.findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayUseLogoEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
    }
    /**
     * The toggle links the toolbar's drawer icon to the DrawerLayout. syncState sets the icon to
     * match the drawer's current open or closed state.
     */
    private fun handleNavDrawer(){
        val toggle = ActionBarDrawerToggle(
            this, this.findViewById<DrawerLayout>(R.id.drawer_layout), this.findViewById(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
       this.findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        val navView = this.findViewById<NavigationView>(R.id.nav_view)
        navView.setNavigationItemSelectedListener(this)
    }

    /**
     * While recording, the button stops it and clears the listening state. Otherwise it goes
     * through tryStartListening, which starts recording only after the server authorizes it.
     */
    private fun handleHeadsetButton() {
        this.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            if(this.isListeningStarted()){
                this.stopListening()
                this.resetListening()
            }else{
                this.tryStartListening()
            }
        }
    }
    /**
     * Builds a new fragment from the current lastSeenList on each call. getSavedPrograms calls it
     * once per program it resolves, so the fragment is replaced again as the list fills.
     */
    private fun showLastSeen(){
        var frag:lastSeenFragment = lastSeenFragment()
        frag.noPrograms=this.lastSeenList.size==0
        frag.adapter = programAdapter(this, this.lastSeenList)
        val transaction = this.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentHolder,  frag)
        transaction.addToBackStack(null)
        transaction.commitAllowingStateLoss()
        this.visibleFragment="lastSeen"
    }
    /**
     * Takes a View, so it can serve as a layout click handler. After the stored history is
     * emptied, getSavedPrograms finds no entries and shows the empty last-seen fragment.
     */
    fun onDeleteClick(v: View) {
        deleteHistory()
        getSavedPrograms(true)
    }
    /**
     * Resets privacyOpened so the privacy screen can open again, and passes the current list
     * references to a new HomeFragment. The toolbar ends with the title gone and the logo visible.
     */
    private fun showHome(){
        Log.i(TAG, "show home")
        privacyOpened = false
        var frag: HomeFragment = HomeFragment()
        frag.registeredList = this.registeredList
        frag.liveList = this.liveList
        frag.nextList = this.nextList
        val transaction = this.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentHolder,  frag)
        // Only the first home transaction enters the back stack; later ones replace the fragment
        // in place.
        if(!addedToBackStack) {
            addedToBackStack = true
            transaction.addToBackStack(null)
        }
        transaction.commitAllowingStateLoss()
        this.findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.ProgramSelectedTitle).visibility = View.INVISIBLE
        this.findViewById<Toolbar>(R.id.toolbar).findViewById<ImageView>(R.id.LogoApp).visibility = View.VISIBLE
        this.findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.ProgramSelectedTitle).visibility = View.GONE
        this.visibleFragment = "home"
    }
    /**
     * Shows the program's title in the toolbar in place of the logo, and puts the transaction on
     * the back stack.
     */
    private fun showProgramDetail(program: VisibleProgram){
        var frag:SingleProgramFragment = SingleProgramFragment()
        frag.program = program
        val transaction = this.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentHolder,  frag)
        transaction.addToBackStack(null)
        transaction.commitAllowingStateLoss()
        this.findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.ProgramSelectedTitle).text = program.title
        this.findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.ProgramSelectedTitle).visibility = View.VISIBLE
        this.findViewById<Toolbar>(R.id.toolbar).findViewById<ImageView>(R.id.LogoApp).visibility = View.GONE
        this.visibleFragment = "programDetail"
    }
    /**
     * From home, finishAffinity closes this activity and those below it in the task. From the
     * other two fragments, back returns to home. Any other value does nothing.
     */
    private fun closeFragment(){
        Log.d(TAG, "Current Fragment: "+this.visibleFragment)
        when(this.visibleFragment){
            "home"->{finishAffinity()}
            "lastSeen","programDetail" ->{showHome()}
        }

    }
    /**
     * "Riprova" dismisses the dialog and checks again, which opens a new dialog if still offline.
     * It then stores the handle so that isOnline can dismiss it later. "Chiudi" finishes the
     * task's activities.
     */
    private fun showOnlineDialog(){
        AlertDialog.Builder(this)
            .setTitle("Connessione internet assente o instabile")
            .setMessage("Senza connessione internet l'app non pu\u00f2 funzionare, pertanto verr\u00e0 chiusa")
            .setIcon(android.R.drawable.ic_menu_info_details)
            .setPositiveButton("Riprova", object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    dialogInterface.dismiss()
                    reCheckIsOnline(true)
                    dialog = dialogInterface
                }
            })
            .setNegativeButton("Chiudi", object : DialogInterface.OnClickListener{
                override fun onClick(dialogInterface: DialogInterface?, p1: Int) {
                    finishAffinity()
                }
            })
            .show()
    }
    /**
     * Built at LOG_INFO, so showToast displays it only when viewLogLevel allows that level.
     */
    private fun showOnlineToast(){
        var myToast:MyToast = MyToast()
        myToast.logLevel = Properties.getInstance().LOG_INFO
        myToast.msg = "Connessione assente o instabile"
        showToast(myToast)
    }
    /**
     * From API 23 the button is tinted through a theme-aware color state list; older versions set
     * a plain background color. White marks active listening.
     */
    fun showListeningAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.findViewById<FloatingActionButton>(R.id.fab)
                .setBackgroundTintList(resources.getColorStateList(R.color.white, theme));
        }else this.findViewById<FloatingActionButton>(R.id.fab).setBackgroundColor(this.resources.getColor(R.color.white))
    }
    /**
     * Restores the non-listening color, using the same API-level split as showListeningAnimation.
     */
    fun hideListeningAnimation(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.findViewById<FloatingActionButton>(R.id.fab)
                .setBackgroundTintList(resources.getColorStateList(R.color.colorRaiPlay, theme));
        }else this.findViewById<FloatingActionButton>(R.id.fab).setBackgroundColor(this.resources.getColor(R.color.colorRaiPlay))
    }
    /**
     * ModalActivity reads the "choice" extra to decide which content to show.
     */
    private fun showTutorial(){
        val myIntent = Intent(this, ModalActivity::class.java)
        myIntent.putExtra("choice", "tutorial") //Optional parameters
        this.startActivity(myIntent)
    }
    /**
     * A missing preference counts as needing the tutorial, so a fresh install sees it. A
     * preferences failure returns false and skips the tutorial.
     */
    private fun needTutorial():Boolean{
        try{
            var settings:SharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return settings.getBoolean("needTutorial", true)
        }catch (e: Exception){
            e.printStackTrace()
            return false
        }
    }
    /**
     * The flag is set before the activity starts, so a second call made before showHome runs does
     * nothing. Registration mode adds the "showPrivacy" extra.
     */
    private fun showPrivacy(registration: Boolean) {
        if (!this.privacyOpened) {
            val myIntent = Intent(this, ModalActivity::class.java)
            myIntent.putExtra("choice", "privacy") //Optional parameters
            this.privacyOpened = true
            if (registration) {
                myIntent.putExtra("showPrivacy", true)
            }
            this.startActivity(myIntent)
        }
    }
    /**
     * With force set, the request is made even when permission is already granted;
     * RequestAudioPermissionEvent uses this path. Both branches request the permission, and the
     * rationale branch also shows a toast first. The outcome is handled in
     * onRequestPermissionsResult under REQUEST_MICROPHONE.
     */
    private fun checkAudioPermission(force: Boolean) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED || force
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.RECORD_AUDIO
                )
            ) {
                Toast.makeText(
                    this,
                    "Please grant permissions to record audio",
                    Toast.LENGTH_LONG
                ).show()

                //Give user option to still opt-in the permissions
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    REQUEST_MICROPHONE
                )
            } else {
                // Show user dialog to grant permission to record audio
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    REQUEST_MICROPHONE
                )
            }
        }
    }
    /**
     * Clearing dialogOpened lets a detection in the new session show its dialog again. True means
     * only that authorization was requested; recording starts later in the success callback.
     */
    private fun tryStartListening():Boolean{
        try{
            Log.i(TAG, "Start listening request")
            this.dialogOpened = false
            this.resetListening()
            this.requestAcrAuthorize()
            return true
        }catch(e: Exception){
            e.printStackTrace()
        }
        return false
    }
    /**
     * Called only from the authorization success callback. It restarts the one-minute no-detection
     * timer at the moment recording begins.
     */
    private fun startListening() {
        this.showToast(MyToast(Properties.getInstance().LOG_DEBUG, "START listening "))
        this.lastRelevedProgramUTC = Date().time
        AcrCloud.instance.startRecording()
        this.showListeningAnimation()
    }
    /**
     * Clearing prg makes the next match count as a first detection. The listening animation is
     * hidden even when disabling recording throws.
     */
    private fun stopListening():Boolean{
        try{
            prg=null
            this.showToast(MyToast(Properties.getInstance().LOG_DEBUG, "STOP ACR"))
            AcrCloud.instance.disableListening()
            this.hideListeningAnimation()
            return true
        }catch (e: Exception){
            e.printStackTrace()
        }
        this.hideListeningAnimation()
        return false
    }

    /**
     * The permission check may show a prompt, but the server call does not wait for the user's
     * answer. On success, recording starts; on error, a toast is shown and the button color is
     * restored.
     */
    private fun requestAcrAuthorize(){
        try{
            this.checkAudioPermission( false)
            PinServerClient.instance.AuthorizeAcr(this.baseContext,object : PinServerClient.PinServerCallback {
                override fun success(response: String) {
                    this@MainActivity.startListening()
                }

                override fun error(error: String) {
                    Log.e(TAG, "ERORRE Login:"+error)
                    showToast(MyToast(Properties.getInstance().LOG_ERROR, error))
                    hideListeningAnimation()
                }
            })
        } catch (err: Exception) {
            showToast(MyToast(Properties.getInstance().LOG_ERROR, "Errore imprevisto: "+err.message))
            err.printStackTrace();
        }

    }
    /**
     * Milliseconds without a match, here one minute, after which the AcrNewMessageEvent handler
     * stops listening and posts GoToAppHomeRequestEvent.
     */
    val timeoutNotRelevedProgram: Long = 60000
    /**
     * Epoch milliseconds of the last match, or of the last start or reset.
     */
    var lastRelevedProgramUTC = Date().time
    private fun resetListening(){
        openingWebview = false
        lastRelevedProgramUTC = Date().time
        prg=null
        flagNoProgram=false
    }

    /**
     * Stores the program JSON at the front of the "lastPrograms" array in preferences. A missing
     * or unparsable stored value is treated as an empty array.
     */
    private fun saveProgram(jsnString: String) {
        try {
            Log.i(TAG, "save lastSeenProgram "+jsnString)
            val jsnobject = JSONObject(jsnString)
            var settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            var editor: SharedPreferences.Editor = settings.edit()
            var lastVisited: JSONArray

            try {
                lastVisited = JSONArray(settings.getString("lastPrograms", ""))
            }catch(e:Exception){
                lastVisited = JSONArray()
            }
            // The in-memory timing entry is always overwritten with the latest save, even if the
            // stored array holds no match.
            this.lastSeenMap.put(jsnobject.getString("id"), lastSeenProgram(jsnobject))
            // Removes an existing entry with the same id, compared case-insensitively, so the
            // program moves to the front instead of appearing twice.
            for(i in 0..lastVisited.length()-1){
                var item = lastVisited.getJSONObject(i)
                if(item.getString("id").equals(jsnobject.getString("id"),true)){
                    lastVisited = removeItemFromJsonArray(lastVisited,i)
                    break
                }
            }
            // New entry first, then at most MAX_LAST_PROGRAMS older ones. With 9 stored entries
            // and no match, the result is the new entry plus the first 8, and the oldest is
            // dropped. With 8 entries where one matches, 7 remain after removal, giving 8 in
            // total.
            var lastVisitedNew = JSONArray()
            lastVisitedNew.put(jsnobject)
            for(i in 0..lastVisited.length()-1){
                if(i<MAX_LAST_PROGRAMS)lastVisitedNew.put(lastVisited.get(i))
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the log line below already sees the new value.
            editor.putString("lastPrograms",lastVisitedNew.toString()).apply()
            Log.i(TAG,"Aggiornamento degli ultimi programmi visti: ")
            Log.d(TAG,settings.getString("lastPrograms", ""))
        } catch (e:Exception){
            e.printStackTrace()
            Log.e(TAG, "Errore nel salvataggio del programma")
        }
    }
    /**
     * Cached programs are appended synchronously with their saved timing. Uncached ones are
     * fetched, and each is appended when its response arrives, so the list order can differ from
     * the stored order. An empty history shows the empty fragment once. When offline, getProgram
     * sends nothing, so uncached entries are left out.
     */
    private fun getSavedPrograms(show:Boolean) {
        try {
            var successCbk = object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    var data: JSONObject = JSONObject(response.getString("data"))
                    var visibleProgram = VisibleProgram(data)
                    var newP = lastSeenProgram(data)
                    // Both cover fields point to the same server cover URL built from the program
                    // id.
                    newP.coverHoriz= getString(R.string.pinServerHost)+"/public/programs/"+visibleProgram.id+"/cover"
                    newP.coverVert= getString(R.string.pinServerHost)+"/public/programs/"+visibleProgram.id+"/cover"
                    programsMap.put(newP.id, newP)
                    if(lastSeenMap.get(newP.id) !=null){
                        newP.timestamp=  lastSeenMap.get(newP.id)!!.timestamp
                        newP.timeOffset=  lastSeenMap.get(newP.id)!!.timeOffset
                    }
                    lastSeenList.add(newP)
                    if (show) showLastSeen()
                }
            }
            // The server's "data" message replaces the default text only when the error has a
            // cause and a response body.
            var errorCbk = object : Response.ErrorListener {
                override fun onErrorResponse( error: VolleyError?) {
                    var err="Errore durante la richiesta del programma"
                    if(error?.cause != null) {
                        Log.e(TAG, "ve = ${error.cause}")
                        if(error.networkResponse != null) {
                            val res: String = String(error.networkResponse.data, charset("UTF-8"))
                            var json = JSONObject(res)
                            err = json.getString("data")
                        }

                    }
                    showToast(MyToast(Properties.getInstance().LOG_ERROR, err))
                }
            };

            var settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            var lastVisited: JSONArray
            try {
                lastVisited = JSONArray(settings.getString("lastPrograms", ""))
            }catch(e:Exception){
                lastVisited = JSONArray();
            }
            lastSeenList = ArrayList<lastSeenProgram>()
            if(lastVisited.length()==0 && show){
                this.showLastSeen()
            }
            for(i in 0..  lastVisited.length()-1){
                var item = lastVisited.getJSONObject(i)
                var newP = lastSeenProgram(item)
                // Keeps an existing timing entry, so one written by saveProgram is not replaced by
                // the stored copy.
                if(!lastSeenMap.containsKey(newP.id))
                    lastSeenMap.put(newP.id,newP)
                if(!programsMap.containsKey(newP.id)) {
                    getProgram(item.getString("id"), successCbk, errorCbk)
                }else{
                    // Copies the saved timing into the cached detail before it is listed.
                    programsMap.get(newP.id)!!.timestamp = lastSeenMap.get(newP.id)!!.timestamp
                    programsMap.get(newP.id)!!.timeOffset = lastSeenMap.get(newP.id)!!.timeOffset
                    lastSeenList.add(programsMap.get(newP.id)!!)
                    if (show) showLastSeen()
                }
            }
        } catch (e:Exception){
            e.printStackTrace()
            Log.e(TAG, "Errore nell'acquisire l'elenco dei programmi gi\u00e0 visti")
        }
    }
    /**
     * Writes an empty JSON array over "lastPrograms" and returns its text, or null if writing
     * failed. lastSeenMap and programsMap in memory are left as they are.
     */
    private fun deleteHistory():String? {
        try {
            Log.i(TAG, "Delete history")
            var settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            var editor: SharedPreferences.Editor = settings.edit()
            var lastVisitedNew = JSONArray()
            editor.putString("lastPrograms", lastVisitedNew.toString()).apply()
            Log.i(TAG, "Aggiornamento degli ultimi programmi visti: ")
            Log.d(TAG, settings.getString("lastPrograms", ""))
            return lastVisitedNew.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Errore nel salvataggio del programma")
        }
        return null
    }
    /**
     * When offline, shows a toast and sends no request, so neither callback runs.
     */
    private fun getProgram(id:String,sCbk: Response.Listener<JSONObject>,eCbk: Response.ErrorListener) {
        if(!isOnline()) {
            this.showOnlineToast()
            return
        }
        val jsonObjReq =
            PinServerClient.instance.syncGetProgram(this, id, sCbk, eCbk);
        if(this.requestQueue==null) this.requestQueue =  Volley.newRequestQueue(this)
        this.requestQueue!!.add(jsonObjReq)
    }
    /**
     * Sorts visible programs three ways. Online with acr set goes to registeredList, online
     * without acr goes to liveList, and offline with a start time after now goes to nextList.
     * Hidden programs and offline ones whose start has passed are dropped. The lists are replaced
     * as a whole, so showHome must run after the response to display the new data.
     */
    private fun getPrograms(show:Boolean?) {
        if(!isOnline()) {
            this.showOnlineToast()
            return
        }
        var successCbk = object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                Log.d(TAG, "successfull get programs " + response)
                var arr: JSONArray = JSONArray(response.getString("data"))
                registeredList = ArrayList<VisibleProgram>()
                liveList = ArrayList<VisibleProgram>()
                nextList = ArrayList<VisibleProgram>()
                for (i in 0..arr.length() - 1) {
                    val jsnobject = arr.getJSONObject(i)
                    var newP = VisibleProgram(jsnobject)
                    // 'Z' is a quoted literal in the pattern, so setting the formatter's zone to
                    // GMT is what makes startTime parse as UTC.
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
                    val now = Date();
                    sdf.timeZone = TimeZone.getTimeZone("GMT")
                    val startsLater: Boolean = sdf.parse(newP.startTime)!!.after(now)
                    if (newP.visible) {
                        newP.coverHoriz= getString(R.string.pinServerHost)+"/public/programs/"+newP.id+"/cover"
                        if (newP.isOnline) {
                            if (newP.acr) registeredList.add(newP) else liveList.add(newP)
                        } else if (startsLater) {
                            nextList.add(newP);
                        }
                    }
                }
                if (show!!) showHome();
            }
        }
        // Same error handling as in getSavedPrograms, with a program-list default message.
        var errorCbk = object : Response.ErrorListener {
            override fun onErrorResponse( error: VolleyError?) {
                // error callback
                var err="Errore durante la richiesta dei programmi"
                if(error?.cause != null) {
                    Log.e(TAG, "ve = ${error.cause}")
                    if(error.networkResponse != null) {
                        val res: String = String(error.networkResponse.data, charset("UTF-8"))
                        var json = JSONObject(res)
                        err = json.getString("data")
                    }

                }
                showToast(MyToast(Properties.getInstance().LOG_ERROR, err))
            }
        };

        val jsonObjReq =
            PinServerClient.instance.syncGetPrograms(this, successCbk, errorCbk);
        if(this.requestQueue==null) this.requestQueue =  Volley.newRequestQueue(this)
        this.requestQueue!!.add(jsonObjReq)
    }
    /**
     * Takes a View, so it can serve as a layout click handler for reloading the home lists.
     */
    fun refreshPrograms(v: View){
        this.getPrograms(true)
    }
    /**
     * The offset passed on is the saved offset plus the time since it was recorded. For example,
     * timeOffset 120000 with a timestamp 5000 ms old sends 125000, converted to Int.
     * openingWebview keeps onPause and onStop from stopping recognition during the launch.
     */
    private fun openRelevedProgram(prg: lastSeenProgram) {
        openingWebview = true
        val myIntent = Intent(this, WebViewActivity::class.java)
        myIntent.putExtra("prg_id", prg.id) //Optional parameters
        val desync: Long = (Date().time - prg.timestamp)
        myIntent.putExtra("prg_timeOffeset", (prg.timeOffset + desync).toInt())
        myIntent.putExtra("prg_pause", false)
        startActivity(myIntent)
        return
    }
    /**
     * Acts only while resumed and only once per listening session. The recognized id is matched
     * against deployDir in registeredList, then in nextList; liveList is not searched. The first
     * match fills in the cover and title and opens the dialog. With no match, listening is already
     * stopped and nothing is shown. stopListening sets prg to null, so a resumed detection leaves
     * prg empty after the caller has assigned it.
     */
    private fun onRelevedProgram(program:lastSeenProgram)
    {
        if(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)){
            Log.d(TAG,"releved program" )
            if(dialogOpened) return
            stopListening()
            for(i in 0..registeredList.size-1){
                if(registeredList[i].deployDir == program.id) {
                    val progr = registeredList[i]
                    this.stopListening()
                    val dialog = RelevedDialogFragment()
                    program.coverHoriz  = getString(R.string.pinServerHost)+"/public/programs/"+progr.id+"/cover"
                    program.title = progr.title
                    dialog.relevedProgram = program
                    dialog.show(supportFragmentManager, "RelevedDialogFragment")
                    dialogOpened = true
                    return
                }
            }
            for(i in 0..nextList.size-1){
                if(nextList[i].deployDir == program.id) {
                    val progr = nextList[i]
                    this.stopListening()
                    val dialog = RelevedDialogFragment()
                    program.coverHoriz  = getString(R.string.pinServerHost)+"/public/programs/"+progr.id+"/cover"
                    program.title = progr.title
                    dialog.relevedProgram = program
                    dialog.show(supportFragmentManager, "RelevedDialogFragment")
                    dialogOpened = true
                    return
                }
            }
        }
    }
    /**
     * Returns a copy without the element at the given index. A null index or an out-of-range index
     * copies every element.
     */
    private fun removeItemFromJsonArray(array: JSONArray, itemToRemove: Int?): JSONArray {
        val retArray = JSONArray()
        for(i in 0..array.length()-1){
            if(itemToRemove==null || i != itemToRemove) {
                retArray.put(array.get(i))
            }
        }
        return retArray
    }
    /**
     * Every message is logged. Only those whose level is at least viewLogLevel are shown as a long
     * toast.
     */
    private fun showToast(myToast:MyToast) {
        var level = myToast.logLevel
        var msg = myToast.msg
        Log.d(TAG,"TOAST "+level+": "+msg)
        if (Properties.getInstance().viewLogLevel <= level) {
            val duration = Toast.LENGTH_LONG
            val toast = Toast.makeText(this, msg, duration)
            toast.show()
        }
    }
    /**
     * Synchronized so that only one tracker is created from the global_tracker configuration.
     * sAnalytics must already be set by onCreate.
     */
    @Synchronized fun getDefaultTracker(): Tracker? {
        if (this.sTracker  == null) {
            this.sTracker = this.sAnalytics!!.newTracker(R.xml.global_tracker)
        }
        return sTracker
    }
    /**
     * Any failure, including a missing tracker, is printed and otherwise ignored.
     */
    private fun sendEventToGa(category:String, action:String, label:String) {
        try {
            Log.i(TAG, "sendEventToGa: "+category+" - "+action+" - "+label)
            this.sTracker = getDefaultTracker();
            // Build an event
            this.sTracker!!.send(
                HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build())
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }
    /**
     * PLAY goes straight to authorization rather than through tryStartListening, so dialogOpened
     * and prg keep their current values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RequestAcrEvent) {
        try {

            // PLAY starts recognition when it is not running, and STOP stops it when it is. Any
            // other value does nothing.
            if(event.cmd==RequestAcrEvent.PLAY && !AcrCloud.instance.isListeningRunning()){
                this.requestAcrAuthorize();
            }else if(event.cmd==RequestAcrEvent.STOP && AcrCloud.instance.isListeningRunning()){
                this.stopListening()
            }
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }
    /**
     * Releases the recognizer and leaves closing the activity to the CloseRequestEvent handler.
     * The brutal flag selects between an immediate close and a delayed one.
     */
    private fun terminateApp(brutalTermination:Boolean) {
        Log.d(TAG,"Terminate app")
        AcrCloud.instance.release()
        myEventBus.post(CloseRequestEvent(brutalTermination))
    }
    /**
     * Unregistering here ends the delivery of every EventBus event handled above.
     */
    override fun onDestroy() {
        super.onDestroy()
        myEventBus.unregister(this)
        Log.i(TAG,"Release AcrCloud instance ")
        AcrCloud.instance.release()
    }
    /**
     * Offline, recognition stops at once. Otherwise each result moves a small state machine. With
     * no program followed, a match becomes the first detection. A different id counts as a program
     * change. For the same id, an offset gap of 1000 ms or more posts a resync. Two empty results
     * in a row post a pause. The one-minute timeout check runs before these cases, and the same
     * event is still processed after it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AcrNewMessageEvent) {
        if(!isOnline()) {
            myEventBus.post(ShowToastEvent(Properties.getInstance().LOG_ERROR, "Connessione internet assente"))
            this.stopListening()
            return
        }
        try{
            val relevedPrg =  event.lastSeenProgram
            if(relevedPrg !=null)this.lastRelevedProgramUTC = Date().time else showToast(MyToast(Properties.getInstance().LOG_DEBUG, "NO PROGRAM"))
            // Negative while within the timeout. For example, 20 s since the last match logs 20 -
            // 60 = -40.
            Log.d(TAG,"Secondi prima del blocco: "+ (((Date().time - lastRelevedProgramUTC)/1000) - (timeoutNotRelevedProgram/1000)))
            // Se non rileva il programma per pi\u00f9 di un minuto
            if(Date().time - lastRelevedProgramUTC>timeoutNotRelevedProgram){
                myEventBus.post(GoToAppHomeRequestEvent())
                if(prg==null)showToast(MyToast(Properties.getInstance().LOG_ERROR, "Nessun programma rilevato"))
                else showToast(MyToast(Properties.getInstance().LOG_ERROR, "Se il programma \u00e8 ricominciato clicca nuovamente sul microfono, se \u00e8 finito potrai rivedere tutti i contenuti di RaiBridge dal men\u00f9 cliccando su Ultimi Visti"))
                this.stopListening()
            }
            // Nothing to follow and nothing recognized, so there is no state to update.
            if(prg==null && relevedPrg ==null)return
            if(prg==null){//il programma è stato rilevato per la prima volta
                prg= relevedPrg
                Log.i(TAG,"ProgramFoundedEvent")
                Log.i(TAG, relevedPrg.toString())
                this.onRelevedProgram(relevedPrg!!)
            }
            else{// Siamo già a conoscenza di un programma che è in onda
                if(relevedPrg ==null) {
                    if (flagNoProgram) {
                        // Vuol dire che ha smesso di ascoltare il programma. Sulla base dell'ultimo riconosciuto eseguiamo la pausa
                        myEventBus.post(PauseRequestEvent());
                        showToast(MyToast(Properties.getInstance().LOG_DEBUG, "PAUSE"))
                        flagNoProgram = false
                        Log.i(TAG,"PauseRequestEvent")
                    } else {
                        // Al prossimo secondo lo resetto
                        Log.i(TAG,"Nessun programma rilevato")
                        flagNoProgram = true
                    }
                }else{
                    if (!prg!!.id.equals(relevedPrg.id, ignoreCase = true)) {
                        // Il programma rilevato è cambiato
                        showToast(MyToast(Properties.getInstance().LOG_DEBUG, "PROGRAM CHANGED"))
                        prg= relevedPrg
                        Log.i(TAG,"ProgramFoundedEvent")
                        Log.i(TAG, relevedPrg.toString())
                        this.onRelevedProgram(relevedPrg);
                    }else{
                        // Controllo se la distanza con il programma fornito dal broadcaster è di almeno 1 secondo
                        if (abs(prg!!.timeOffset - relevedPrg.timeOffset) >= 1000) {
                            // For example, a followed offset of 30000 and a new offset of 31500
                            // differ by 1500, so a resync is posted and the toast reads "RESYNC
                            // 0:31" (31500/60000 = 0, 31500/1000%60 = 31).
                            myEventBus.post(ProgramResyncEvent(relevedPrg))
                            showToast(
                                MyToast(
                                    Properties.getInstance().LOG_DEBUG,
                                    "RESYNC "+ relevedPrg.timeOffset /60000+":"+ relevedPrg.timeOffset /1000%60
                                )
                            )
                            prg= relevedPrg
                            flagNoProgram=false
                            Log.i(TAG,"ProgramResyncEvent")
                            Log.i(TAG, relevedPrg.toString())
                        }else {// Non sta succedendo nulla
                            // A matching result disarms the pending pause, with or without resync.
                            flagNoProgram=false
                        }
                    }
                }
            }
            if(prg!=null) Log.i(TAG,"Programma in corso: "+prg.toString())
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
    /**
     * Forces the request even if permission was already granted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RequestAudioPermissionEvent) {
        checkAudioPermission(true);
    }
    /**
     * The event carries the program as a JSON string, which saveProgram parses and stores.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: saveProgramEvent) {
        saveProgram(event.obj);
    }
    /**
     * Clears the stored offline-dialog handle, so a later isOnline no longer dismisses it, then
     * opens the WebView with the offset adjusted for elapsed time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: OpenRelevedProgramEvent) {
        try {
            val prg = event.obj;
            Log.i(TAG, "Rilevato programma "+prg)
            Log.d(TAG, "Aggiustamento desincronizzazione: "+ (Date().time - prg.timestamp))
            dialog = null
            hideListeningAnimation()
            openRelevedProgram(prg);
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }
    /**
     * Stopping and then resetting leaves the activity ready for a new session, with openingWebview
     * cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CloseRelevedProgramEvent) {
        try {
            Log.i(TAG, "Chiuso programma "+event.obj)
            stopListening()
            resetListening();
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }
    /**
     * Opens the live program by its deployDir and passes -1 as the offset instead of a value
     * computed from saved timing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: OpenLiveProgramEvent) {
        try {
            val prg = event.obj;
            val myIntent = Intent(this@MainActivity, WebViewActivity::class.java)
            myIntent.putExtra("prg_id", prg.deployDir) //Optional parameters
            myIntent.putExtra("prg_timeOffeset", -1)
            myIntent.putExtra("prg_pause", false)
            startActivity(myIntent)
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: OpenRegisteredProgramEvent) {
        this.showProgramDetail(event.obj)
    }
    /**
     * The event's toast must be non-null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(myToast: ShowToastEvent) {
        val toast =myToast.toast!!
        this.showToast(toast)
    }
    /**
     * A brutal close posts STOP, which reaches this activity's RequestAcrEvent handler on the main
     * thread, and then finishes at once. Otherwise a toast is shown, and finishAffinity runs 5000
     * ms later through a Handler on the current thread's looper.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CloseRequestEvent) {
        try {
            if(event.brutalTermination){
                myEventBus.post(RequestAcrEvent(RequestAcrEvent.STOP))
                finishAffinity();
                Log.i(TAG,"QUIT");
            }else {
                var duration = Toast.LENGTH_LONG
                var toast = Toast.makeText(
                    this,
                    "Non hai accettato le condizioni pertanto l'applicazione verra' chiusa tra pochi secondi'",
                    duration
                )
                toast.show()
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        try {
                            this@MainActivity.finishAffinity();
                            Log.i(TAG, "QUIT")
                        } catch (e: Exception) {
                            e.printStackTrace();
                            Log.e(TAG, "Errore nella chiusura dell'app")
                        }
                    }
                },5000)
            }
         } catch (e: Exception) {
            e.printStackTrace();
        }
    }
    /**
     * PREFS_NAME is the preferences file used for the tutorial flag and the program history.
     * REQUEST_MICROPHONE ties the permission request to its result callback.
     */
    companion object {
        private val MAX_LAST_PROGRAMS = 8
        private val PREFS_NAME = "Brirai_new"
        private val TAG: String = "MainActivity";
        private val REQUEST_MICROPHONE: Int = 17;
    }
    /**
     * Only reports the outcome: a denial shows a toast. Recognition is neither started nor stopped
     * here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_MICROPHONE-> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.i(TAG, "Microphone permission accepted")
                } else {
                    val duration = Toast.LENGTH_LONG
                    val toast = Toast.makeText(this, "Non \u00e8 possibile rilevare l'audio, consenti l'uso del microfono per riconoscere il programma", duration)
                    toast.show()
                }
                return
            }

            else -> {
                // Ignore all other requests.
            }
        }
    }
}
