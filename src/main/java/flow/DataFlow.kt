/*
 * A suspending stream whose collect hands its values to a collector's emit.
 */
package flow

interface DataFlow {
    suspend fun collect(collector: DataCollector)
}

interface DataCollector {
    suspend fun emit(value: Any?)
}
