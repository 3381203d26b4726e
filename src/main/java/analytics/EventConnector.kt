/*
 * Logs analytics events with an origin, a name and optional parameters.
 */
package analytics

import android.os.Bundle

interface EventConnector {
    fun logEvent(origin: String, name: String, params: Bundle?)
}
