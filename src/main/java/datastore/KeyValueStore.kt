package datastore

import flow.DataCollector
import flow.DataFlow

interface KeyValueStore {
    val data: DataFlow

    suspend fun collectFlow(send: suspend (Any?) -> Any?): Any?
}

/**
 * Kind 0 passes a map downstream as a read-only copy, so later changes to the source map do not
 * reach the collector; other values pass as they are.
 */
class MappingCollector(@JvmField val collector: DataCollector, @JvmField val kind: Int) : DataCollector {
    override suspend fun emit(value: Any?) {
        // toMap copies, so emitting {k=1} and then setting k to 2 leaves the collector holding
        // {k=1}.
        collector.emit(if (kind == 0 && value is Map<*, *>) value.toMap() else value)
    }
}
