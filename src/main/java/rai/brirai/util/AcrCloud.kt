package rai.brirai.util

import android.content.Context
import android.os.Handler
import android.util.Log
import com.acrcloud.rec.sdk.ACRCloudClient
import com.acrcloud.rec.sdk.ACRCloudConfig
import com.acrcloud.rec.sdk.IACRCloudListener
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import rai.brirai.R
import rai.brirai.events.AcrNewMessageEvent
import rai.brirai.events.RequestAudioPermissionEvent
import rai.brirai.events.ShowToastEvent
import rai.brirai.model.lastSeenProgram
import java.util.Date

/**
 * Single shared instance that is also the SDK listener, so every recognition result arrives in
 * onResult below.
 */
class AcrCloud private constructor() : IACRCloudListener{

    private var mClient: ACRCloudClient? = null

    private val TAG: String = javaClass.name  // Get current class name

    private val PRERECORDING_TIME = 5000;//ms
    private val INTERVAL_ACR_REQUEST = 5000; //ms
    /**
     * Starts true so results are ignored until startRecording; each recognition cycle re-checks
     * it, so setting it true ends the loop.
     */
    private var stopRecording = true;

    private val myEventBus = EventBus.getDefault()

    companion object {
        val instance = AcrCloud()
    }

    fun isListeningRunning(): Boolean {
        return !stopRecording
    }

    fun initAcr(context: Context): Boolean{
        val mConfig = ACRCloudConfig()
        // Results are delivered to this listener
        mConfig.acrcloudListener = this


        mConfig.context = context

        // ACRCloud account data
        mConfig.host =  context.getString(R.string.acrCloudHost)
        mConfig.accessKey = context.getString(R.string.accessKey)
        mConfig.accessSecret = context.getString(R.string.accessSecret)

        // Always use remote mode
        mConfig.reqMode = ACRCloudConfig.ACRCloudRecMode.REC_MODE_REMOTE
        mClient = ACRCloudClient()

        // initAcr must run before stopRecord, which dereferences mClient without a null check.
        // Other methods skip the call when mClient is null.
        val initState = mClient!!.initWithConfig(mConfig)

        Log.i(TAG, "Init State: " + initState);

        return initState
        

    }


    fun disableListening(){
        stopRecording = true;

        if(mClient != null){
            mClient!!.cancel()
        }
    }

    fun stopRecord(){
        mClient!!.stopRecordToRecognize()
    }

    fun release(){
        stopRecording = true
        if(mClient != null){
            mClient!!.release()
        }
    }

    fun startRecording(){
        // Make sure ACR Cloud starts to listen on mic
        Log.d(TAG, "Start recording")
        stopRecording = false


        if(mClient != null){
            mClient!!.startRecognize()
        }

    }

    override fun onResult(acrResultString: String) {

        Log.d(TAG, "NUOVO RISULTATO DA ACR CLOUD: " + acrResultString);
        Log.d(TAG, "Stop recording?: " + stopRecording);

        try {

            val jsonObj = JSONObject(acrResultString)

            // Results that arrive after disableListening or release are dropped, and any pending
            // recognition is cancelled.
            if(!stopRecording){

                // Object that stores the result
                var relevedPrg: lastSeenProgram? = null;

                val status = jsonObj.getJSONObject("status");

                if (status.getInt("code") == 0) {

                    try {
                        // Parsing result
                        val metadata = jsonObj.getJSONObject("metadata").getJSONArray("custom_files").getJSONObject(0);
                        relevedPrg = lastSeenProgram();
                        relevedPrg.id = metadata.getString("acrid");
                        relevedPrg.timeOffset = metadata.getInt("play_offset_ms");
                        relevedPrg.timestamp = Date().time;
                    } catch (e: Exception) {
                        // A result without the expected metadata counts as no match, and the
                        // next recognition is still scheduled below.
                        e.printStackTrace()
                        relevedPrg = null
                    }


                }else if(status.getInt("code") == 2000){
                    // Ask for the audio permission
                    myEventBus.post(RequestAudioPermissionEvent())
                }else{
                    // Show the reason, eg. error from acr cloud server
                    myEventBus.post(ShowToastEvent(Properties.getInstance().LOG_DEBUG, jsonObj.getJSONObject("status").getString("msg")))
                }


                // Sending the result to wherever is needed an action to be taken
                // relevedPrg is null if something was wrong, eg. status code is not 0
                myEventBus.post(AcrNewMessageEvent(relevedPrg))

                // Pre-record audio until the next recognition request
                mClient!!.startPreRecord(PRERECORDING_TIME)

                // Handler() binds to the calling thread's Looper. The next request starts after
                // 5000 + 5000 = 10000 ms, and stopRecording is checked again then in case
                // listening was disabled meanwhile.
                Handler().postDelayed({

                    try {

                        if (!stopRecording)
                            startRecording()

                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e(TAG, "Errore nello startRecognize dell'audio recognition")
                    }

                }, (INTERVAL_ACR_REQUEST + PRERECORDING_TIME).toLong())
            }else{
                if(mClient != null){
                    mClient!!.cancel()

                }
            }

        }catch(e: Exception){
            e.printStackTrace()
        }

    }

    override fun onVolumeChanged(v: Double) {
        Log.v(TAG, "Volume changed, now is: " + v)
    }
}
