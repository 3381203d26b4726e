/*
 * Receives recorded events, each with an optional bundle of parameters.
 */
package crashevents

import android.os.Bundle

interface EventReceiver {
    fun recordEvent(params: Bundle?)
}
