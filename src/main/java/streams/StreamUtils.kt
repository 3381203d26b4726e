/*
 * Reads a whole stream as UTF-8 text, and closes a resource. When closing throws an IOException,
 * it is logged with the given message instead of being thrown.
 */
package streams

import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.io.InputStream

object StreamUtils {
    @JvmStatic
    fun streamToString(stream: InputStream): String = stream.bufferedReader(Charsets.UTF_8).readText()

    @JvmStatic
    fun closeOrLog(closeable: Closeable?, message: String) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            Log.e("FirebaseCrashlytics", message, e)
        }
    }
}
