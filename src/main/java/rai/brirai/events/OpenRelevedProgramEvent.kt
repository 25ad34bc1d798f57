/*
 * Wraps a lastSeenProgram as the payload of an open event.
 */
package rai.brirai.events

import rai.brirai.model.lastSeenProgram

class OpenRelevedProgramEvent(obj: lastSeenProgram){
    val obj: lastSeenProgram = obj
}
