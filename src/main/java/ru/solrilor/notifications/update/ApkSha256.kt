/*
 * Computes a file's SHA-256 as lowercase hex by streaming it in buffered chunks, and compares hex
 * strings ignoring case and surrounding whitespace.
 */
package ru.solrilor.notifications.update

import java.io.File
import java.security.MessageDigest

/** SHA-256 файла для APK-update pre-install verifier. */
object ApkSha256 {

    fun hexOfFile(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream; a return of 0 would also stop the loop.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    fun matches(expectedHex: String, actualHex: String): Boolean =
        expectedHex.trim().equals(actualHex.trim(), ignoreCase = true)
}
