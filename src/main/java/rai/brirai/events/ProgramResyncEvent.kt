/*
 * Wraps a lastSeenProgram as the payload of a resync event.
 */
package rai.brirai.events

import rai.brirai.model.lastSeenProgram

class ProgramResyncEvent(obj: lastSeenProgram) {
    val obj: lastSeenProgram = obj
}
