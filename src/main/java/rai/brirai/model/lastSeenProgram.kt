/*
 * Records a program together with a time offset and a timestamp. It is built either empty or from
 * a JSONObject whose missing keys fall back to defaults. The no-argument constructor leaves id
 * unset, so id must be assigned before toString or any other read of it.
 */
package rai.brirai.model

import org.json.JSONObject
import java.util.Date

class lastSeenProgram {
    lateinit var id: String;
    var title: String = "";
    var minorTitle: String = "";
    var description: String = "";
    var coverVert: String = "";
    var coverHoriz: String = "";
    /**
     * Both constructors default this to -1 when no offset is given.
     */
    var timeOffset: Int = -1;
    var timestamp: Long = 0;

    constructor() {

    }

    constructor(prog: JSONObject) {
        // id prefers the id key, then deployDir, then an empty string; for example,
        // {"deployDir":"x"} gives the id x.
        this.id = if (prog.has("id")) prog.getString("id") else if (prog.has("deployDir")) prog.getString("deployDir") else ""
        this.title = if (prog.has("title")) prog.getString("title") else ""
        this.minorTitle = if (prog.has("minorTitle")) prog.getString("minorTitle") else ""
        this.description = if (prog.has("description")) prog.getString("description") else ""
        this.coverVert = if (prog.has("coverVert")) prog.getString("coverVert") else "https://via.placeholder.com/360x640/FF0000"
        this.coverHoriz = if (prog.has("coverHoriz")) prog.getString("coverHoriz") else "https://via.placeholder.com/1920x1080/FF0000"
        this.timeOffset = if (prog.has("timeOffset")) prog.getInt("timeOffset") else -1
        // A missing timestamp takes the current time in epoch milliseconds, whereas the
        // no-argument constructor leaves it at 0.
        this.timestamp = if (prog.has("timestamp")) prog.getLong("timestamp") else Date().time
    }

    /**
     * Prints only id, timeOffset and timestamp, for example: lastSeenProgram{ id=a timeOffset= -1
     * timestamp=0
     */
    override fun toString(): String {
        var str = "";
        str += "lastSeenProgram{ "
        str += "id=" + id
        str += " timeOffset= " + timeOffset
        str += " timestamp=" + timestamp
        str += " "
        return str;
    }
}
