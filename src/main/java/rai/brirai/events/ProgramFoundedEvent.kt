/*
 * Wraps a lastSeenProgram as the payload of a found event.
 */
package rai.brirai.events

import rai.brirai.model.lastSeenProgram

class ProgramFoundedEvent(obj: lastSeenProgram) {
    val obj: lastSeenProgram = obj
}
