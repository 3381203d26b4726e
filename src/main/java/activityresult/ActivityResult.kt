/*
 * Carries an activity's result code and optional data to result handlers.
 */
package activityresult

import android.content.Intent

class ActivityOutcome(@JvmField val resultCode: Int, @JvmField val data: Intent?)

interface ActivityResultHandler {
    fun onActivityResult(result: Any?)
}
