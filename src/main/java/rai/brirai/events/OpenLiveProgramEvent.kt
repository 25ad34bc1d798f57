/*
 * Wraps a VisibleProgram as the payload of an open-live event.
 */
package rai.brirai.events

import rai.brirai.model.VisibleProgram

class OpenLiveProgramEvent(obj: VisibleProgram){
    val obj: VisibleProgram = obj
}
