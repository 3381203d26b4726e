package measurement

import crashsettings.CrashSettings
import crashsettings.SettingsTransform
import org.json.JSONObject

/**
 * The current-time provider, and the default settings transform: it ignores the JSON and gives
 * settings version 0 with an hour's cache.
 */
class CompositeProvider(@JvmField val kind: Int) : SettingsTransform {
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    /**
     * For example, at 1,000,000 ms these defaults expire at 4,600,000 ms.
     */
    override fun buildFromJson(currentTimeProvider: CompositeProvider, json: JSONObject): CrashSettings =
        CrashSettings(0, 3600, currentTimeProvider.currentTimeMillis() + 3600 * 1000L)
}

/**
 * The settings transform of settings version 3.
 */
class CompositeHandler(@JvmField val kind: Int) : SettingsTransform {
    override fun buildFromJson(currentTimeProvider: CompositeProvider, json: JSONObject): CrashSettings {
        // A missing cache_duration falls back to 3600 seconds; 60 gives an expiry 60,000 ms after
        // now.
        val cacheDuration = json.optInt("cache_duration", 3600)
        return CrashSettings(
            json.getInt("settings_version"),
            cacheDuration,
            currentTimeProvider.currentTimeMillis() + cacheDuration * 1000L,
        )
    }
}
