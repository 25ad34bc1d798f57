/*
 * Holds a log level and a message, which default to 0 and an empty string.
 */
package rai.brirai.model

class MyToast(var logLevel: Int=0, var msg: String="") {
	override fun toString(): String {
		return "MyToast{" +
				"logLevel=" + logLevel +
				", msg='" + msg + '\'' +
				'}'
	}
}
