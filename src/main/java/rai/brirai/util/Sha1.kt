/*
 * Computes SHA-1 digests of a string or of raw bytes and returns them as lowercase hexadecimal,
 * two characters per byte, so a 20-byte digest gives 40 characters. The string overload encodes
 * its input as UTF-8 first, and both overloads share convertToHex.
 */
package rai.brirai.util

import java.io.UnsupportedEncodingException
import java.security.NoSuchAlgorithmException

object Sha1 {
    fun getHash(str: String): String {
        var mDigest: ByteArray? = null
        try {
            // Create SHA-1 Hash
            val digest = java.security.MessageDigest
                    .getInstance("SHA-1")
            digest.reset()
            mDigest =
                    digest.digest(str.toByteArray(charset("UTF-8")))

        } catch (e1: NoSuchAlgorithmException) {
            e1.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // Create Hex String
        mDigest ?: throw NullPointerException()

        return convertToHex(mDigest)

    }

    fun getHash(data: ByteArray): String {
        var mDigest: ByteArray? = null
        try {
            // Create SHA-1 Hash
            val digest = java.security.MessageDigest
                    .getInstance("SHA-1")
            digest.reset()
            mDigest =
                    digest.digest(data)

        } catch (e1: NoSuchAlgorithmException) {
            e1.printStackTrace()
        }

        // A failed digest is only printed above and leaves mDigest null, so the call ends in a
        // NullPointerException instead of returning a string.
        mDigest ?: throw NullPointerException()

        // Create Hex String
        return convertToHex(mDigest)


    }
    private fun convertToHex(data: ByteArray): String {
        val buf = StringBuffer()
        val length = data.size
        var i = 0

        while(i < length) {
            // Shifting with ushr and then masking with 15 isolates the high nibble despite sign
            // extension. For example, byte -1 becomes int -1, shifts to a large positive value and
            // masks to 15.
            var halfbyte = data[i].toInt() ushr 4 and 15
            var twoHalfs = 0

            // Append the high nibble, then the low nibble
            do {
                if (0 <= halfbyte && halfbyte <= 9) {
                    buf.append(('0'.toInt() + halfbyte).toChar())
                } else {
                    buf.append(('a'.toInt() + (halfbyte - 10)).toChar())
                }

                halfbyte = data[i].toInt() and 15
            } while(twoHalfs++ < 1)

            ++i
        }

        return buf.toString()
    }
}
