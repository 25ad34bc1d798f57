/*
 * Carries one flag telling whether the termination should be brutal.
 */
package rai.brirai.events

class CloseRequestEvent(brutalTermination: Boolean) {
    val brutalTermination = brutalTermination
}
