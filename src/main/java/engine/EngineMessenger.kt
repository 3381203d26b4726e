/*
 * Sends messages and byte buffers to the engine over named channels, each with a reply or result
 * callback. It also turns queue options into a handler.
 */
package engine

import measurement.CompositeHandler
import messaging.IncomingHandler
import messaging.QueueOptions
import messaging.ReplyCallback
import java.nio.ByteBuffer

interface EngineMessenger {
    fun sendMessageWithReply(channel: String?, message: IncomingHandler?, callback: CompositeHandler?)

    fun sendBufferWithResult(channel: String?, buffer: ByteBuffer?, callback: ReplyCallback?)

    fun handleRequest(request: QueueOptions?): CompositeHandler?
}
