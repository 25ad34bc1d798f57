/*
 * Empty event class; its type alone conveys the pause request.
 */
package rai.brirai.events

class PauseRequestEvent {
}
