/*
 * Empty event class; its type alone conveys the permission request.
 */
package rai.brirai.events

class RequestAudioPermissionEvent {

}
