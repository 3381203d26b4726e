package measurement

import android.util.Log
import java.io.IOException

interface UploadHandler {
    fun handleNetworkResponse(url: String?, status: Int, error: IOException?, body: ByteArray?, headers: Map<*, *>?)
}

interface NetworkCallback {
    fun onNetworkResponse(url: String?, status: Int, error: IOException?, body: ByteArray?, headers: Map<*, *>?)
}

class LoggingComponent(@JvmField val scion: Any?)

class MeasurementService(@JvmField val logger: MeasurementLogger) {
    companion object {
        @JvmStatic
        fun ensureInitialized(logger: MeasurementLogger) {
            // check throws IllegalStateException with this message while initialized is false.
            check(logger.initialized) { "Logger is not initialized" }
        }
    }
}

/**
 * [initialized] stays false until the logger's owner sets it up; [messages] keeps what the sinks
 * other than the Only ones log.
 */
class MeasurementLogger(@JvmField val tag: String) {
    @JvmField
    var initialized = false

    @JvmField
    val messages = ArrayList<String>()

    @JvmField val level1Log = LogSink(this, Log.VERBOSE)
    @JvmField val level2Log = LogSink(this, Log.DEBUG)
    @JvmField val level2AlwaysLog = LogSink(this, Log.DEBUG, always = true)
    @JvmField val level2OnlyLog = LogSink(this, Log.DEBUG, only = true)
    @JvmField val defaultLog = LogSink(this, Log.INFO)
    @JvmField val level4Log = LogSink(this, Log.WARN)
    @JvmField val level5Log = LogSink(this, Log.ERROR)
    @JvmField val level5AlwaysLog = LogSink(this, Log.ERROR, always = true)
    @JvmField val level5OnlyLog = LogSink(this, Log.ERROR, only = true)
}

/**
 * Writes the message type and its parameters under the logger's tag when the tag is loggable at
 * [priority], or always when [always] is set; all but an [only] sink also keep the text.
 */
class LogSink(
    private val logger: MeasurementLogger,
    private val priority: Int,
    private val always: Boolean = false,
    private val only: Boolean = false,
) {
    fun log(messageType: String?) = write(messageType)

    fun logOneArg(param: Any?, messageType: String?) = write(messageType, param)

    fun logTwoArgs(messageType: String?, a: Any?, b: Any?) = write(messageType, a, b)

    fun logThreeArgs(messageType: String?, a: Any?, b: Any?, c: Any?) = write(messageType, a, b, c)

    private fun write(messageType: String?, vararg params: Any?) {
        // A null message type or parameter is written as "null"; "ev" with 1 and 2 gives "ev 1 2".
        val text = listOf(messageType, *params).joinToString(" ")
        // always skips the isLoggable test but still prints at this sink's own priority.
        if (always || Log.isLoggable(logger.tag, priority)) {
            Log.println(priority, logger.tag, text)
        }
        // Only sinks print without the text being kept in messages.
        if (!only) {
            logger.messages.add(text)
        }
    }
}
