/*
 * Feeds a list of lastSeenProgram entries to a list view, one row each, with title, subtitle and a
 * cover image loaded through Picasso. getView reuses convertView when one is given, fills it from
 * the entry at that position and sets a click listener. Tapping a row posts a RequestAcrEvent STOP
 * on the default EventBus, then starts WebViewActivity with the program's id, time offset and a
 * pause flag. The list and context are public fields the caller can swap.
 */
package rai.brirai

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import org.greenrobot.eventbus.EventBus

import rai.brirai.events.RequestAcrEvent
import rai.brirai.model.lastSeenProgram

class programAdapter(context: Context, programsList: ArrayList<lastSeenProgram>) : BaseAdapter() {
    var programsList: ArrayList<lastSeenProgram> = programsList
    var context: Context? = context
    private val TAG = "MainActivity"

    override fun getCount(): Int {
        return programsList.size
    }

    override fun getItem(position: Int): Any {
        return programsList[position]
    }

    /**
     * The id is just the position, so ids shift whenever the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val program = programsList[position]
        var programView = convertView
        // The context must be non-null here, or the call throws.
        val inflator = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (programView == null) {
            // get layout from program xml (specifca ad un singolo listitem)
            programView = inflator.inflate(R.layout.image_gallery_item, parent, false)
        }

        programView!!.findViewById<TextView>(R.id.titleProgramVisible).text = program.title
        programView!!.findViewById<TextView>(R.id.subtitleProgramVisible).text = program.minorTitle
        // Scales the cover to 240 by 120 pixels before placing it. A recycled row gets a new load
        // into the same ImageView.
        Picasso.with(context)
            .load(program.coverHoriz)
            .resize(240, 120)
            .into(programView!!.findViewById<ImageView>(R.id.imageView))

        // The listener is replaced on every bind, so a recycled row opens the program now shown in
        // it.
        programView!!.setOnClickListener {
            openSavedProgram(program)
        }
        return programView!!
    }

    private fun openSavedProgram(lastSeenProgram: lastSeenProgram) {
        Log.i(TAG, "opened saved lastSeenProgram, with lastSeenProgram " + lastSeenProgram)
        try {
            val myEventBus = EventBus.getDefault()
            Log.i(TAG,
                    "Apertura programma salvato " + lastSeenProgram + ".id timeOffset in sec: " + lastSeenProgram + " timeOffset")
            // The STOP request is posted before the activity is launched.
            myEventBus.post(RequestAcrEvent(RequestAcrEvent.STOP))

            val webviewIntent = Intent(context, WebViewActivity::class.java)
            // These extra keys must match exactly what WebViewActivity reads, spelling included.
            webviewIntent.putExtra("prg_id", lastSeenProgram.id)
            webviewIntent.putExtra("prg_timeOffeset", lastSeenProgram.timeOffset)
            webviewIntent.putExtra("prg_pause", true)
            context!!.startActivity(webviewIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
