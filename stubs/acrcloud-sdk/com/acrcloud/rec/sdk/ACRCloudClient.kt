// Stand-in for the ACRCloud SDK's client, which no package registry serves: only the members that
// rai.brirai.util.AcrCloud calls. The microphone is a device and is not rebuilt: a recognition
// sends one identify request, without audio, to the recognition service at the configured host
// (its stand-in is stubs/servers/stubs/RecognitionService.kt) and hands the service's JSON answer to the
// listener on the main thread. Without the RECORD_AUDIO permission the answer is the recording
// error, status 2000.
package com.acrcloud.rec.sdk

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class ACRCloudClient {
    private var config: ACRCloudConfig? = null
    // The request whose answer is still awaited; cancel and release drop it.
    @Volatile private var pending: Any? = null

    fun initWithConfig(config: ACRCloudConfig): Boolean {
        if (config.acrcloudListener == null || config.context == null || config.host.isNullOrEmpty() || config.accessKey.isNullOrEmpty()) return false
        this.config = config
        return true
    }

    fun startRecognize(): Boolean {
        val config = this.config ?: return false
        val request = Any()
        pending = request
        val recording = config.context!!.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val main = Handler(Looper.getMainLooper())
        Thread {
            val answer = if (recording) identify(config) else status(2000, "Record error: no permission to use the microphone")
            main.post { if (pending === request) { pending = null; config.acrcloudListener!!.onResult(answer) } }
        }.start()
        return true
    }

    private fun identify(config: ACRCloudConfig): String = try {
        val connection = URL("http://" + config.host + "/v1/identify").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(("access_key=" + URLEncoder.encode(config.accessKey, "UTF-8")).toByteArray()) }
        val body = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        body.bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        status(3000, "HTTP error: " + e.message)
    }

    private fun status(code: Int, msg: String) =
        JSONObject().put("status", JSONObject().put("code", code).put("msg", msg)).toString()

    // The request is sent as soon as it starts, with nothing recorded to stop or to pre-record.
    fun stopRecordToRecognize() {}

    fun startPreRecord(ms: Int): Boolean = config != null

    fun cancel() {
        pending = null
    }

    fun release() {
        pending = null
        config = null
    }
}
