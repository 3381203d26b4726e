/*
 * Callbacks for a task's three outcomes: a result, a failure or cancellation.
 */
package app.delegate

interface SuccessListener {
    fun onSuccess(result: Any?)
}

interface FailureListener {
    fun onFailure(e: Exception)
}

interface CanceledListener {
    fun onCanceled()
}
