/*
 * Talks to a pin server over HTTP with Volley, identifying the device by a SHA-1 hash of a random
 * UUID kept in shared preferences. The single shared instance creates one request queue on first
 * use. Some methods enqueue requests and report through a callback or listeners. Others block on a
 * RequestFuture and return a JSONObject holding either a "success" or an "error" key. A few only
 * build a JsonObjectRequest and leave sending it to the caller. When the server answers with an
 * error body, that body is parsed as JSON and its "data" string becomes the error message.
 */
package rai.brirai.client

import android.content.Context
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject
import rai.brirai.R
import rai.brirai.util.Sha1

class PinServerClient private constructor() {
    var requestQueue: RequestQueue? = null
    private val TAG = "PIN_SERVER_CLIENT"
    /**
     * Written by getHashDeviceId, which recomputes and overwrites it on every call rather than
     * returning a cached value.
     */
    private var hashDeviceId: String? = null
    /**
     * Asynchronous authorizeAcr call: any successful response is reported as an empty string, and
     * its body is ignored.
     */
    fun AuthorizeAcr(context: Context, callback: PinServerCallback) {
        val url = context.getString(R.string.pinServerHost) + "/public/users/authorizeAcr"
        val body = JSONObject()
        try {
            body.put("deviceId", getHashDeviceId(context))
            val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, url, body, Response.Listener<JSONObject> {
                callback.success("")
            }, Response.ErrorListener { error ->
                try {
                    // The error body is decoded as UTF-8 and parsed as JSON, and only its "data"
                    // string is passed on.
                    callback.error(JSONObject(String(error!!.networkResponse.data, Charsets.UTF_8)).getString("data"))
                } catch (e: Exception) {
                    // No response (no connection, a timeout) or a body without "data"
                    e.printStackTrace()
                    callback.error(e.message!!)
                }
            })
            getRequestQueue(context).add(jsonObjectRequest)
        } catch (e: Exception) {
            // Reached if building the body or enqueueing fails, so the callback runs before any
            // request is sent.
            callback.error(e.message!!)
        }
    }

    /**
     * Blocks for up to 30 seconds, so it must not run on the thread Volley delivers responses on
     * (the main thread by default). Otherwise get would wait until the timeout.
     */
    fun syncAuthorizeAcr(context: Context): JSONObject {
        val url = context.getString(R.string.pinServerHost) + "/public/users/authorizeAcr"
        val future = RequestFuture.newFuture<JSONObject>()
        val body = JSONObject()
        val resp = JSONObject()
        try {
            body.put("deviceId", getHashDeviceId(context))
            val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, url, body, future, future)
            getRequestQueue(context).add(jsonObjectRequest)
            val response = future.get(30, TimeUnit.SECONDS)
            Log.d(TAG, response.toString())
            // The whole response object is stored under "success".
            resp.put("success", response)
            return resp
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                // Set before the cast so this message remains when the cause is not a VolleyError.
                // For example, a timeout has no cause, the cast throws, and the inner catch
                // swallows that failure.
                resp.put("error", "Impossibile richiedere l'autorizzazione per attivare le cuffie")
                // Volley failures reach future.get wrapped in an ExecutionException, so the
                // VolleyError is its cause.
                val ve = e.cause as VolleyError
                Log.e(TAG, "ve = $ve")
                if (ve.networkResponse != null) {
                    resp.put("error", JSONObject(String(ve.networkResponse.data, Charsets.UTF_8)).getString("data"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return resp
        }
    }

    /**
     * Only builds the GET request for the programs list. Nothing is sent until the caller adds it
     * to a queue.
     */
    fun syncGetPrograms(context: Context, successListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): JsonObjectRequest {
        val url = context.getString(R.string.pinServerHost) + "/public/programs"
        return JsonObjectRequest(Request.Method.GET, url, null, successListener, errorListener)
    }

    fun syncGetProgram(context: Context, programId: String, successListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): JsonObjectRequest {
        val url = context.getString(R.string.pinServerHost) + "/public/programs/deployDirectory/" + programId
        return JsonObjectRequest(Request.Method.GET, url, null, successListener, errorListener)
    }

    fun syncGetBridget(context: Context, frontendDirectory: String): JSONObject {
        val future = RequestFuture.newFuture<JSONObject>()
        val url = context.getString(R.string.pinServerHost) + "/public/programs/deployDirectory/" + frontendDirectory + "/bridgets"
        val resp = JSONObject()
        try {
            val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, url, null, future, future)
            getRequestQueue(context).add(jsonObjectRequest)
            // get has no timeout here, so the caller waits until Volley delivers. Only the
            // response's "data" string is stored under "success", not the whole object.
            resp.put("success", future.get().getString("data"))
            return resp
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            try {
                resp.put("error", "Errore durante la richiesta dei bridget del lastSeenProgram")
                val ve = e.cause as VolleyError
                Log.e(TAG, "ve = $ve")
                if (ve.networkResponse != null) {
                    val jsonString = String(ve.networkResponse.data, Charsets.UTF_8)
                    resp.put("error", JSONObject(jsonString).getString("data"))
                }
            } catch (e2: java.lang.Exception) {
                e2.printStackTrace()
            }
            return resp
        }
    }

    /**
     * Like syncGetPrograms, this returns an unsent request, with the hashed device id in its body.
     */
    fun syncLogin(context: Context, successListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): JsonObjectRequest {
        val url = context.getString(R.string.pinServerHost) + "/public/users/login"
        val body = JSONObject()
        body.put("deviceId", getHashDeviceId(context))
        return JsonObjectRequest(Request.Method.POST, url, body, successListener, errorListener)
    }

    @Throws(JSONException::class)
    fun syncRegister(context: Context, successListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) {
        val url = context.getString(R.string.pinServerHost) + "/public/users"
        val body = JSONObject()
        body.put("deviceId", getHashDeviceId(context))
        // Every device sends this same email; only deviceId differs between registrations.
        body.put("email", "dummy@email.com")
        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, url, body, successListener, errorListener)
        // Zero retries, so the registration POST is sent only once.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        getRequestQueue(context).add(jsonObjectRequest)
    }

    /**
     * The first call generates a UUID and saves it with apply, which writes asynchronously. Later
     * calls read it back, so the hash stays the same across launches until the app data is
     * cleared.
     */
    fun getHashDeviceId(context: Context): String {
        val sharedPrefs = context.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE)
        var uniqueID = sharedPrefs.getString("PREF_UNIQUE_ID", null)
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString()
            val editor = sharedPrefs.edit()
            editor.putString("PREF_UNIQUE_ID", uniqueID)
            editor.apply()
        }
        hashDeviceId = Sha1.getHash(uniqueID)
        return hashDeviceId!!
    }

    /**
     * requestQueue is public, so if a caller sets it beforehand, that queue is used instead of a
     * new one.
     */
    private fun getRequestQueue(context: Context): RequestQueue {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context)
        }
        return requestQueue!!
    }

    interface PinServerCallback {
        fun success(response: String)
        fun error(error: String)
    }

    companion object {
        /**
         * The constructor is private, so this eagerly created object is the only instance, reached
         * through instance.
         */
        private val sharedInstance = PinServerClient()
        val instance: PinServerClient
            get() = sharedInstance
    }
}
