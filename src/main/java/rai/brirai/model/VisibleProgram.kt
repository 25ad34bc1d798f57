/*
 * Builds a program record from a JSONObject, reading each field only after has() confirms that its
 * key exists. Absent keys fall back to defaults instead of throwing: empty strings for id and
 * deployDir, fixed filler text for the title, subtitle and description, fixed placeholder image
 * URLs for both covers, null for the four time strings, and false for the three flags. Values are
 * read once in init, so later changes to the JSONObject do not reach this object.
 */
package rai.brirai.model

import org.json.JSONObject

class VisibleProgram(prog: JSONObject) {
    var id: String
    var title: String
    var description: String
    var coverVert: String?
    var coverHoriz: String?
    var minorTitle: String

    var startAcrTime: String?;
    var endAcrTime: String?;
    var startTime: String?;
    var endTime: String?;

    var visible: Boolean;
    var deployDir: String;
    var acr: Boolean
    var isOnline: Boolean;

    init {
        this.id = if (prog.has("_id")) prog.getString("_id") else ""
        this.title =
            if (prog.has("title")) prog.getString("title") else "Titolo"
        this.description =
            if (prog.has("description")) prog.getString("description") else "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum."
        this.coverVert =
            if (prog.has("coverVert")) prog.getString("coverVert") else "https://via.placeholder.com/960x540/FF0000"
        this.coverHoriz =
            if (prog.has("coverHoriz")) prog.getString("coverHoriz") else "https://via.placeholder.com/1920x1080/FF0000"
        this.minorTitle =
            if (prog.has("minorTitle")) prog.getString("minorTitle") else "Sottotitolo"

        // The time fields stay null when their key is absent, so readers must handle null rather
        // than an empty string.
        this.startAcrTime =
            if (prog.has("startAcrTime")) prog.getString("startAcrTime") else null
        this.endAcrTime =
            if (prog.has("endAcrTime")) prog.getString("endAcrTime") else null
        this.startTime =
            if (prog.has("startTime")) prog.getString("startTime") else null
        this.endTime =
            if (prog.has("endTime")) prog.getString("endTime") else null

        // getBoolean accepts a JSON boolean or the strings true and false, and any other present
        // value makes it throw JSONException.
        this.visible =
            if (prog.has("visible")) prog.getBoolean("visible") else false
        this.deployDir =
            if (prog.has("deployDir")) prog.getString("deployDir") else ""
        this.acr =
            if (prog.has("acr")) prog.getBoolean("acr") else false
        // The flag is read from the onAir key, not isOnline; for example, {"onAir":true} sets
        // isOnline to true.
        this.isOnline =
            if (prog.has("onAir")) prog.getBoolean("onAir") else false;
    }

}
