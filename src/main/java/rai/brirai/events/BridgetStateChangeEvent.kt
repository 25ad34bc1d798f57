/*
 * Wraps a JSONObject describing bridget state as an event payload.
 */
package rai.brirai.events

import org.json.JSONObject

class BridgetStateChangeEvent(bridget: JSONObject) {
    val bridget: JSONObject = bridget

}
