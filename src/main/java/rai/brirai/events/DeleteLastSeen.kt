/*
 * Empty event class that carries no data; only its type matters.
 */
package rai.brirai.events

class DeleteLastSeen {
}
