/*
 * Walks the whole list in order; an accepted event does not stop later events from being offered.
 */
package app.util.ext

import app.util.event.Event

/**
 * Offers the content of each event not yet handled to [handler]; an event whose content the
 * handler accepts (returns true for) is marked handled, the others stay pending.
 */
fun <T> List<Event<T>>.tryHandleEach(handler: T.() -> Boolean) {
    forEach { event -> event.consumeIf { it.handler() } }
}
