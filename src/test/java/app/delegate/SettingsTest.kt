/*
 * Checks settings-related DelegateHolder behavior. It covers the sessions option read from
 * manifest metadata, settings JSON parsed by version, cached settings read from a file under the
 * store root, and measurement log calls routed to the logger's sinks. errors() collects the
 * messages that ShadowLog recorded at error level under a tag.
 */
package app.delegate

import android.os.Bundle
import android.util.Log
import crashfiles.FileStore
import measurement.CompositeProvider
import measurement.LoggingComponent
import measurement.MeasurementLogger
import measurement.MeasurementService
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun errors(tag: String) = ShadowLog.getLogsForTag(tag).filter { it.type == Log.ERROR }.map { it.msg }

    @Test
    fun sessionsOptionComesFromTheManifest() {
        val context = RuntimeEnvironment.getApplication()
        // Without the metadata key the option is null, not false.
        assertNull(DelegateHolder(context).sessionsEnabledFirebaseOption)
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        for (enabled in listOf(true, false)) {
            // Metadata set on the shadow's package info is what a newly made holder reads, for
            // both true and false.
            info.applicationInfo!!.metaData = Bundle().apply { putBoolean("firebase_sessions_enabled", enabled) }
            assertEquals(enabled, DelegateHolder(context).sessionsEnabledFirebaseOption)
        }
    }

    @Test
    fun version3SettingsReadTheCacheDuration() {
        val holder = DelegateHolder(CompositeProvider(0), 0)
        val before = System.currentTimeMillis()
        val settings = holder.parseSettings(JSONObject("""{"settings_version":3,"cache_duration":60}"""))
        assertEquals(listOf(3, 60), listOf(settings.settingsVersion, settings.cacheDurationSeconds))
        // The expiry is the current time plus 60 seconds, so subtracting 60,000 ms puts it between
        // the times taken around the call.
        assertTrue(settings.expiresAtMillis - 60_000 in before..System.currentTimeMillis())

        val defaults = holder.parseSettings(JSONObject("""{"settings_version":2,"cache_duration":60}"""))
        // Version 2 falls back to version 0 with the 3600-second default, and logs one error.
        assertEquals(listOf(0, 3600), listOf(defaults.settingsVersion, defaults.cacheDurationSeconds))
        assertEquals(1, errors("FirebaseCrashlytics").size)
        // With no settings_version, parsing is expected to throw a JSONException rather than fall
        // back.
        assertThrows(JSONException::class.java) { holder.parseSettings(JSONObject("{}")) }
    }

    @Test
    fun cachedSettingsAreReadFromTheStoreRoot() {
        val holder = DelegateHolder(FileStore(folder.root))
        // A missing settings file gives null and logs no error.
        assertNull(holder.readCachedSettings())
        val file = File(folder.root, "com.crashlytics.settings.json")
        file.writeText("""{"settings_version":3}""")
        assertEquals(3, holder.readCachedSettings()!!.getInt("settings_version"))
        file.writeText("{")
        // Malformed JSON gives null and logs the single error checked below.
        assertNull(holder.readCachedSettings())
        assertEquals(listOf("Failed to fetch cached settings"), errors("FirebaseCrashlytics"))
    }

    @Test
    fun logDispatchPicksTheSink() {
        val logger = MeasurementLogger("Measurement")
        val holder = DelegateHolder(LoggingComponent(MeasurementService(logger)), 0)
        // Before initialized is set, the logger check fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { holder.dispatchLog(4, "w", emptyList(), false, false) }
        logger.initialized = true
        holder.dispatchLog(4, "w", listOf(1), false, false)
        holder.dispatchLog(5, "e", listOf(1, 2, 3), false, false)
        // Level 2 is DEBUG, which this tag does not log by default. Only the always sink writes
        // this line, and it still keeps the text.
        holder.dispatchLog(2, "always", listOf(1, 2), true, true)
        holder.dispatchLog(2, "kept", emptyList(), false, false)
        holder.dispatchLog(2, "only", emptyList(), false, true)
        val written = ShadowLog.getLogsForTag("Measurement").map { listOf(it.type, it.msg) }
        // Only the WARN line, the ERROR line and the always-sink DEBUG line reach the log, each as
        // the message joined to its arguments with spaces.
        assertEquals(listOf(listOf(Log.WARN, "w 1"), listOf(Log.ERROR, "e 1 2 3"), listOf(Log.DEBUG, "always 1 2")), written)
        // Every call except the only-sink one keeps its text, including kept, which was never
        // written to the log.
        assertEquals(listOf("w 1", "e 1 2 3", "always 1 2", "kept"), logger.messages)
    }
}
