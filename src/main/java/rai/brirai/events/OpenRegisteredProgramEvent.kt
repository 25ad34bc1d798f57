/*
 * Wraps a VisibleProgram as the payload of an open-registered event.
 */
package rai.brirai.events

import rai.brirai.model.VisibleProgram

class OpenRegisteredProgramEvent(obj: VisibleProgram){
    val obj: VisibleProgram = obj
}
