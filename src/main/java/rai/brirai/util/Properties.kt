/*
 * Holds app settings in one shared instance, with log level constants and values backed by
 * SharedPreferences. A caller attaches preferences through getInstance(preferences). Until then
 * every getter returns its in-memory field and setters only update that field. Once preferences
 * are attached, getters read the stored key and fall back to the field. The three setters with
 * bodies write the key before updating the field.
 */
package rai.brirai.util

import android.content.SharedPreferences

class Properties {

    val LOG_DEBUG = 0
    val LOG_INFO = 1
    val LOG_ERROR = 2

    val viewLogLevel = LOG_INFO

    // Is singleton pattern
    companion object {
        private var instance: Properties? = null

        fun getInstance(): Properties{
            if(instance == null){
                instance = Properties()
            }

            return instance!!
        }

        /**
         * A null argument keeps any preferences attached earlier, so a later call without them
         * cannot detach them.
         */
        fun getInstance(preferences: SharedPreferences?): Properties{
            if(instance == null){
                instance = Properties()
            }

            if(preferences != null)
                instance!!.preferences = preferences

            return instance!!
        }

    }

    private var preferences: SharedPreferences? = null

    var pinServerHost: String? = ""
        get() {
            // The current field is the default, so a value set before preferences were attached is
            // still returned while the key is absent.
            return preferences?.getString("pinServerHost", field) ?: field
        }

    var pinServerWebSocketHost: String? = ""
        get() {
            return preferences?.getString("pinServerWebSocketHost", field) ?: field
        }

    var keyword: String? = ""
        get() {
            return preferences?.getString("keyword", field) ?: field
        }

    var pinServerProgramId: String? = ""
        get() {
            return preferences?.getString("pinServerProgramId", field) ?: field
        }

    var webServerHost: String = ""
        get() {
            return preferences?.getString("webServerHost", field) ?: field
        }
        set(value) {
                savePreferences("webServerHost", value)
                field = value
        }

    var accessKey: String = ""
        get() {
            return preferences?.getString("accessKey", field) ?: field
        }
        set(value) {
            savePreferences("accessKey", value)
            field = value
        }

    var accessSecret: String = ""
        get() {
            return preferences?.getString("accessSecret", field) ?: field
        }
        set(value) {
            savePreferences("accessSecret", value)
            field = value
        }

    private fun savePreferences(key: String, value: String): Boolean{
        // If no preferences then return
        val prefs = preferences ?: return false

        val editor = prefs.edit()
        editor.putString(key, value)
        // commit writes synchronously and returns whether the write succeeded; false also means no
        // preferences were attached.
        return editor.commit()
    }

}
