/*
 * Empty event class; its type alone conveys the go-home request.
 */
package rai.brirai.events

class GoToAppHomeRequestEvent {
}
