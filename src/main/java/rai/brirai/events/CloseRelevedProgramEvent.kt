/*
 * Wraps a non-null lastSeenProgram as the payload of a close event.
 */
package rai.brirai.events

import rai.brirai.model.lastSeenProgram

class CloseRelevedProgramEvent(obj: lastSeenProgram){
    val obj: lastSeenProgram = obj
}
