package flowguard

import flow.DataCollector
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Passes each value on, but only from the coroutine context it was made with, and not after [release].
 */
class GuardedCollector(private val collector: DataCollector, private val context: CoroutineContext) : DataCollector {
    private var released = false

    override suspend fun emit(value: Any?) {
        // Release is checked first, so a late emit from another context reports the end of
        // collection.
        check(!released) { "Emission after the collection has ended" }
        // The whole context is compared, so emitting inside withContext on another dispatcher
        // fails this check.
        check(coroutineContext == context) { "Emission from another coroutine context than the collection's" }
        collector.emit(value)
    }

    fun release() {
        released = true
    }
}
