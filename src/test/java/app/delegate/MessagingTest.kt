/*
 * Checks DelegateHolder as an adapter to several interfaces. It covers a message bus over an
 * engine, an upload handler, an analytics event logger, a PDF source over held bytes, and a
 * method-call handler that reports network transports. Each fake appends its arguments to calls,
 * so a single list comparison checks both the order and the values.
 */
package app.delegate

import analytics.EventConnector
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import com.shockwave.pdfium.PdfiumCore
import connectivity.ConnectivityHelper
import engine.EngineMessenger
import measurement.CompositeHandler
import measurement.UploadHandler
import messaging.CallRequest
import messaging.CallResult
import messaging.IncomingHandler
import messaging.QueueOptions
import messaging.ReplyCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.IOException
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    /**
     * Shared record of every fake's arguments. JUnit makes a fresh test instance for each test
     * method, so the list starts empty every time.
     */
    private val calls = ArrayList<List<Any?>>()

    @Test
    fun messageBusReachesTheEngine() {
        val queue = CompositeHandler(0)
        val engine =
            object : EngineMessenger {
                override fun sendMessageWithReply(channel: String?, message: IncomingHandler?, callback: CompositeHandler?) {
                    calls.add(listOf(channel, message, callback))
                }

                override fun sendBufferWithResult(channel: String?, buffer: ByteBuffer?, callback: ReplyCallback?) {
                    calls.add(listOf(channel, buffer, callback))
                }

                override fun handleRequest(request: QueueOptions?): CompositeHandler = queue
            }
        // Kind 0 over an engine is used as the message bus.
        val bus = DelegateHolder(engine, 0)
        val message = object : IncomingHandler {}
        val buffer = ByteBuffer.allocate(1)
        val reply = object : ReplyCallback {}
        bus.sendMessage("a", message)
        bus.sendMessageWithReply("b", message, queue)
        bus.sendBuffer("c", buffer)
        bus.sendBufferWithResult("d", buffer, reply)
        // The plain sends reach the engine's callback-taking methods with a null callback, and the
        // other sends pass their own callbacks through unchanged.
        val expected = listOf(listOf("a", message, null), listOf("b", message, queue), listOf("c", buffer, null), listOf("d", buffer, reply))
        assertEquals(expected, calls)
        // handleRequest returns the engine's handler object itself.
        assertSame(queue, bus.handleRequest(null))
    }

    @Test
    fun uploadResponseReachesTheHandler() {
        val handler =
            object : UploadHandler {
                override fun handleNetworkResponse(url: String?, status: Int, error: IOException?, body: ByteArray?, headers: Map<*, *>?) {
                    calls.add(listOf(url, status, error, body, headers))
                }
            }
        val error = IOException()
        val body = byteArrayOf(1)
        val headers = mapOf("k" to "v")
        DelegateHolder(handler, 0).onNetworkResponse("u", 500, error, body, headers)
        // The body array compares by identity inside the list, so the handler must receive the
        // very array that was passed in, along with status 500.
        assertEquals(listOf(listOf("u", 500, error, body, headers)), calls)
    }

    @Test
    fun crashEventIsLoggedToAnalytics() {
        val connector =
            object : EventConnector {
                override fun logEvent(origin: String, name: String, params: Bundle?) {
                    calls.add(listOf(origin, name, params))
                }
            }
        val params = Bundle()
        DelegateHolder(connector, 0).recordEvent(params)
        // The event is logged with origin clx and name _ae, and it carries the given bundle
        // itself.
        assertEquals(listOf(listOf("clx", "_ae", params)), calls)
    }

    @Test
    fun pdfIsOpenedFromTheHeldBytes() {
        val bytes = byteArrayOf(37, 80)
        val document = DelegateHolder(bytes, 0).createDocument(null, PdfiumCore(), "secret")
        // The document keeps the held byte array itself and the password, and a null context is
        // accepted.
        assertSame(bytes, document.data)
        assertEquals("secret", document.password)
    }

    @Test
    fun checkAnswersTheActiveTransports() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        // The test expects kind 8 to hold a ConnectivityHelper as its delegate.
        val holder = DelegateHolder(8)
        (holder.delegate as ConnectivityHelper).value = manager
        val result =
            object : CallResult {
                override fun success(result: Any?) {
                    calls.add(listOf(result))
                }

                override fun notImplemented() {
                    calls.add(listOf("notImplemented"))
                }
            }
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // The active network reports wifi and vpn. Names come out in the helper's table order,
        // which puts wifi before vpn.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        holder.onMethodCall(CallRequest("check"), result)
        // Capabilities with no transports make the answer the single name "none".
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        holder.onMethodCall(CallRequest("check"), result)
        holder.onMethodCall(CallRequest("listen"), result)
        // check answers with one list of transport names, and any other method, such as listen, is
        // answered with notImplemented.
        assertEquals(listOf(listOf(listOf("wifi", "vpn")), listOf(listOf("none")), listOf("notImplemented")), calls)
    }
}
