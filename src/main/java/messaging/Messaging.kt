/*
 * Interfaces for channel messaging. A method call carries a method name and answers through a
 * result. An event stream gets a sink when it is listened to and is told when it is cancelled. A
 * bus sends messages or buffers, with or without a reply or result callback.
 */
package messaging

import measurement.CompositeHandler
import java.nio.ByteBuffer

interface EventOutput

interface IncomingHandler

interface ReplyCallback

interface QueueOptions

class CallRequest(@JvmField val method: String)

interface CallResult {
    fun success(result: Any?)

    fun notImplemented()
}

interface CallHandler {
    fun onMethodCall(call: CallRequest, result: CallResult)
}

interface EventStreamHandler {
    fun onListen(arguments: Any, eventSink: EventOutput?)

    fun onCancel(arguments: Any)
}

/**
 * Beside the engine's three methods, the bus adds plain sends that take no callback.
 */
interface MessageBus {
    fun sendMessage(channel: String?, message: IncomingHandler?)

    fun sendMessageWithReply(channel: String?, message: IncomingHandler?, callback: CompositeHandler?)

    fun sendBuffer(channel: String?, message: ByteBuffer?)

    fun sendBufferWithResult(channel: String?, buffer: ByteBuffer?, callback: ReplyCallback?)

    fun handleRequest(request: QueueOptions?): CompositeHandler?
}
