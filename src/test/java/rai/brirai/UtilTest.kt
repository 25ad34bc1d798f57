/*
 * Checks three utilities: Sha1 gives lowercase hex digests for strings and byte arrays alike,
 * Properties reads from and writes into the shared preferences it is given, and DownloadTask turns
 * a fetched URL into a drawable or null. The app context comes from AppTestBase, and the download
 * test needs an HTTP server answering at the pinServerHost string.
 */
package rai.brirai

import android.graphics.drawable.BitmapDrawable
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import rai.brirai.util.DownloadTask
import rai.brirai.util.Properties
import rai.brirai.util.Sha1

class UtilTest : AppTestBase() {

    @Test
    fun sha1OfTextAndBytesIsLowercaseHex() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1.getHash("abc"))
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", Sha1.getHash(ByteArray(0)))
        // A non-ASCII string must hash the same as its UTF-8 bytes.
        assertEquals(Sha1.getHash("però"), Sha1.getHash("però".toByteArray(Charsets.UTF_8)))
        assertEquals("5ba93c9db0cff93f52b521d7420e43f6eda2784f", Sha1.getHash(byteArrayOf(0)))
    }

    @Test
    fun storedPreferenceOverridesTheField() {
        val stored = app.getSharedPreferences("settings", 0)
        stored.edit().putString("pinServerHost", "http://localhost:9000").putString("pinServerProgramId", "p1").putString("accessSecret", "segreto").commit()
        val properties = Properties.getInstance(stored)
        properties.pinServerHost = "http://localhost:8089"
        // The stored value wins over the one just assigned, so the read gives port 9000, not 8089.
        assertEquals("http://localhost:9000", properties.pinServerHost)
        properties.accessKey = "chiave"
        // Assigning a property also writes it into the attached preferences.
        assertEquals("chiave", stored.getString("accessKey", null))
        assertEquals("p1", properties.pinServerProgramId)
        // the preferences once attached stay for every caller
        assertEquals("http://localhost:9000", Properties.getInstance().pinServerHost)
    }

    @Test
    fun downloadTaskFetchesOneImage() {
        val cover = DownloadTask().execute(URL(app.getString(R.string.pinServerHost) + "/public/programs/p1/cover")).get()
        assertTrue(cover is BitmapDrawable)
        assertEquals(48, (cover as BitmapDrawable).bitmap.width)
        // An id with no cover must give null rather than throw.
        assertNull(DownloadTask().execute(URL(app.getString(R.string.pinServerHost) + "/public/programs/nessuno/cover")).get())
    }
}
