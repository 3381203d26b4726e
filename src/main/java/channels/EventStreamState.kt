/*
 * Holds a stream's current event sink, or null while none is set.
 */
package channels

import messaging.EventOutput

class EventStreamState {
    @JvmField
    var eventSink: EventOutput? = null
}
