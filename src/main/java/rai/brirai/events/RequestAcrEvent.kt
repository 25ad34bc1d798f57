/*
 * Holds an integer command, and a null argument throws NullPointerException at construction.
 */
package rai.brirai.events

class RequestAcrEvent(cmd: Int?) {
    var cmd: Int = cmd!!

    companion object {
        const val PLAY = 0
        const val STOP = 1
        const val SUCCESS = 2
        const val FAILURE = 3
    }
}
