/*
 * Wraps a possibly null lastSeenProgram as a mutable event payload.
 */
package rai.brirai.events

import rai.brirai.model.lastSeenProgram

class AcrNewMessageEvent(obj: lastSeenProgram?) {
    var lastSeenProgram: lastSeenProgram? = obj
}
