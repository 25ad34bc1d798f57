/*
 * Asks the user whether to open a program that was detected, showing its title and horizontal
 * cover. The "go on" button and the close button each post an event carrying the program on the
 * default EventBus, then dismiss the dialog. To survive recreation, onSaveInstanceState writes the
 * program as a JSON string, and onCreateDialog reads that string back before it builds the view.
 */
package rai.brirai

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import rai.brirai.events.CloseRelevedProgramEvent
import rai.brirai.events.OpenRelevedProgramEvent
import rai.brirai.model.lastSeenProgram

class RelevedDialogFragment : DialogFragment() {
    /**
     * relevedProgram must be set before the dialog is first shown, since onCreateDialog reads it
     * when it builds the view. A dialog the system recreates gets it back from its saved state.
     */
    var relevedProgram = lastSeenProgram()
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var myEventBus = EventBus.getDefault()
        // The restore comes before the view is built so the title and cover use the saved program;
        // with no saved state, the value the caller set is kept.
        savedInstanceState?.getString("relevedProgram")?.let { relevedProgram = lastSeenProgram(JSONObject(it)) }
        // Without a host activity, no dialog is built and an IllegalStateException is thrown.
        return activity?.let {
            // Use the Builder class for convenient dialog construction
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater;
            val dialogView = inflater.inflate(R.layout.releved_program_dialog, null)
            // For a program titled "X" this gives the programma_rilevato string, a space, then
            // "X".
            var title: String = getString(R.string.programma_rilevato) + " " + relevedProgram.title
            // Picasso loads the cover asynchronously and resizes it to 240x120 before putting it
            // into the Cover view.
            Picasso.with(it).load(relevedProgram.coverHoriz).resize(240,120).into(dialogView.findViewById<ImageView?>(R.id.Cover))
            dialogView.findViewById<TextView>(R.id.DialogTitle).text = title

            builder.setView(dialogView)

            dialogView.findViewById<Button>(R.id.go_on).setOnClickListener {
                Log.i("MainActivity", "Apertura programma salvato")
                myEventBus.post(OpenRelevedProgramEvent(relevedProgram))
                dismiss()
            }

            dialogView.findViewById<ImageButton>(R.id.closeDialog).setOnClickListener {
                Log.d("MainActivity", "Closing popup")
                myEventBus.post(CloseRelevedProgramEvent(relevedProgram))
                dismiss()
            }

            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only id, title, coverHoriz, timeOffset and timestamp are written, so these keys are all
        // that lastSeenProgram(JSONObject) receives on restore.
        outState.putString("relevedProgram", JSONObject().put("id", relevedProgram.id).put("title", relevedProgram.title)
            .put("coverHoriz", relevedProgram.coverHoriz).put("timeOffset", relevedProgram.timeOffset).put("timestamp", relevedProgram.timestamp).toString())
    }
}
