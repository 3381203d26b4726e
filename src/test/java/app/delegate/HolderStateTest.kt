/*
 * Checks the state DelegateHolder keeps for several inputs. Consent sources per type are written
 * as a digit string, and a consent map passed in is copied. A wrapped instance is returned
 * unchanged. A type builds an empty enum set. Any task outcome releases a latch. A stream listener
 * sets its event sink and cancelling clears it.
 */
package app.delegate

import channels.EventStreamState
import jsonerrors.JsonSetupException
import measurement.ConsentSource
import measurement.ConsentType
import messaging.EventOutput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.EnumMap
import java.util.EnumSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

@RunWith(RobolectricTestRunner::class)
class HolderStateTest {
    @Test
    fun consentStringHasOneCodePerType() {
        val holder = DelegateHolder(2)
        holder.setConsent(ConsentType.AD_STORAGE, ConsentSource.TCF)
        holder.setConsentFromCode(ConsentType.AD_USER_DATA, 30)
        // After the leading 1 comes one source code per ConsentType, in declaration order.
        // AD_STORAGE from TCF gives 4, unset types give 0, and code 30 for AD_USER_DATA gives 2,
        // the code of INITIALIZATION.
        assertEquals("14020", holder.toString())

        val codes = listOf(-30, -20, -10, 0, 30, 10)
        val expected = listOf("4", "3", "1", "3", "2", "0")
        for ((code, digit) in codes.zip(expected)) {
            holder.setConsentFromCode(ConsentType.AD_STORAGE, code)
            // substring(1, 2) is the AD_STORAGE digit. For example, -30 maps to 4 (TCF), -20 and 0
            // both map to 3 (API), and 10 maps to 0 (UNSET).
            assertEquals(digit, holder.toString().substring(1, 2))
        }
    }

    @Test
    fun enumMapConstructorCopiesTheMap() {
        val consents = EnumMap<ConsentType, ConsentSource?>(ConsentType::class.java)
        consents[ConsentType.ANALYTICS_STORAGE] = ConsentSource.API
        val holder = DelegateHolder(consents)
        consents[ConsentType.AD_STORAGE] = ConsentSource.TCF
        // The TCF entry added after construction does not show, so only ANALYTICS_STORAGE has its
        // 3.
        assertEquals("10300", holder.toString())
    }

    @Test
    fun wrapProvidesTheInstanceAndRejectsNull() {
        val instance = Any()
        assertSame(instance, DelegateHolder.wrap(instance).get())
        val e = assertThrows(NullPointerException::class.java) { DelegateHolder.wrap(null) }
        // A null instance is rejected at once, when wrapping, with this exact message.
        assertEquals("instance cannot be null", e.message)
    }

    @OptIn(ExperimentalStdlibApi::class)
    @Test
    fun constructsEmptyEnumSetAndRejectsOtherTypes() {
        @Suppress("UNCHECKED_CAST")
        val set = DelegateHolder(typeOf<EnumSet<ConsentType>>().javaType, 0).construct() as EnumSet<ConsentType>
        // The complement of the built set holds every type, which proves the set is empty.
        assertEquals(EnumSet.allOf(ConsentType::class.java), EnumSet.complementOf(set))

        for (type in listOf(EnumSet::class.java, typeOf<EnumSet<*>>().javaType)) {
            // Neither the raw EnumSet class nor the star-projected type names a concrete element
            // type, and the test expects both to fail.
            assertThrows(JsonSetupException::class.java) { DelegateHolder(type, 0).construct() }
        }
    }

    @Test
    fun eachOutcomeReleasesTheLatch() {
        val outcomes = listOf<(DelegateHolder) -> Unit>({ it.onSuccess(null) }, { it.onFailure(Exception()) }, { it.onCanceled() })
        for (outcome in outcomes) {
            val holder = DelegateHolder(9)
            outcome(holder)
            // await with a zero timeout returns true only when the count is already zero, so each
            // of the three outcomes must have released the latch.
            assertTrue((holder.delegate as CountDownLatch).await(0, TimeUnit.SECONDS))
        }
    }

    @Test
    fun eventStreamListenSetsAndCancelClearsTheSink() {
        val state = EventStreamState()
        val holder = DelegateHolder(state, 0)
        val sink = object : EventOutput {}
        holder.onListen("", sink)
        assertSame(sink, state.eventSink)
        holder.onCancel("")
        assertNull(state.eventSink)
    }
}
