/*
 * Holds a MyToast, either given directly or built from a level and a message.
 */
package rai.brirai.events

import rai.brirai.model.MyToast

class ShowToastEvent {
    val toast:MyToast?
    constructor(toast:MyToast){
        this.toast=toast
    }
    constructor(logLevel: Int, msg:String){
        this.toast=MyToast(logLevel, msg)
    }
}
