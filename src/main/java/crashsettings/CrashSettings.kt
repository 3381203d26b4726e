/*
 * Holds parsed crash settings and the transform that builds them from JSON. The expiry is an
 * absolute time in milliseconds, not a duration.
 */
package crashsettings

import measurement.CompositeProvider
import org.json.JSONObject

class CrashSettings(
    @JvmField val settingsVersion: Int,
    @JvmField val cacheDurationSeconds: Int,
    @JvmField val expiresAtMillis: Long,
)

interface SettingsTransform {
    fun buildFromJson(currentTimeProvider: CompositeProvider, json: JSONObject): CrashSettings
}
