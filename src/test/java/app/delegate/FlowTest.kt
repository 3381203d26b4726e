/*
 * Checks flows built through DelegateHolder. A store wrapper shares the store's data flow and runs
 * the update transform through it. A flow made from a block emits that block's values. Kind 14
 * wraps a flow so that maps arrive as they were when emitted. Emitting from another coroutine
 * context fails. The shared collector records what reaches it, in order.
 */
package app.delegate

import datastore.KeyValueStore
import flow.DataCollector
import flow.DataFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlowTest {
    private val received = ArrayList<Any?>()
    private val collector =
        object : DataCollector {
            override suspend fun emit(value: Any?) {
                received.add(value)
            }
        }

    @Test
    fun storeGivesItsFlowAndRunsTheTransform() {
        val store =
            object : KeyValueStore {
                var value: Any? = "a"
                override val data: DataFlow = DelegateHolder { emit(value) }

                override suspend fun collectFlow(send: suspend (Any?) -> Any?): Any? {
                    value = send(value)
                    return value
                }
            }
        val holder = DelegateHolder(store, 0)
        assertSame(store.data, holder.data)
        // The transform appends " b" to the stored "a", so both the returned value and the store's
        // value become "a b".
        assertEquals("a b", runBlocking { holder.collectFlow { "$it b" } })
        assertEquals("a b", store.value)
    }

    @Test
    fun flowsEmitAndMapTheirValues() {
        val map = mutableMapOf("k" to 1)
        val source =
            DelegateHolder {
                emit("x")
                emit(map)
                map["k"] = 2
            }
        runBlocking { source.collect(collector) }
        // received holds the map object itself, so the change to 2, made after the emit, shows up
        // here.
        assertEquals(listOf("x", mapOf("k" to 2)), received)
        received.clear()
        map["k"] = 1
        runBlocking { DelegateHolder(source, 14).collect(collector) }
        // Through kind 14 the map arrives with 1, its value at emission, even though the block
        // again sets it to 2 afterwards.
        assertEquals(listOf("x", mapOf("k" to 1)), received)

        val elsewhere = DelegateHolder { withContext(Dispatchers.Default) { emit("y") } }
        assertThrows(IllegalStateException::class.java) { runBlocking { elsewhere.collect(collector) } }
    }
}
