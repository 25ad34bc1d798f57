/*
 * Wraps one String as the payload of a save event.
 */
package rai.brirai.events

public class saveProgramEvent(obj: String){
    val obj: String = obj;
}
