/*
 * Fetches an image on a background thread: doInBackground opens the first URL, decodes the
 * response body into a Drawable and returns null when reading fails with an IOException.
 */
package rai.brirai.util

import android.graphics.drawable.Drawable
import android.os.AsyncTask
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class DownloadTask : AsyncTask<URL, Int, Drawable>(){

    override fun doInBackground(vararg urls: URL): Drawable? {
        var urlConnection: HttpURLConnection? = null

        try {
            urlConnection = urls[0].openConnection() as HttpURLConnection
            val `in` = urlConnection.inputStream
            return Drawable.createFromStream(`in`, "background")

        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            urlConnection!!.disconnect()
        }

        return null
    }
}
