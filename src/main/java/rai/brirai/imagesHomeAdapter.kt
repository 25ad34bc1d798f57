/*
 * Fills the home gallery's RecyclerView from a list of VisibleProgram. Each item shows the title,
 * the minorTitle and a 240x120 cover loaded by Picasso, and a tap posts an EventBus event that
 * opens the program either as live or as registered. The adapter holds the list by reference, so
 * changes to it show only after the adapter is notified.
 */
package rai.brirai

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import org.greenrobot.eventbus.EventBus

import rai.brirai.events.OpenLiveProgramEvent
import rai.brirai.events.OpenRegisteredProgramEvent
import rai.brirai.model.VisibleProgram

class imagesHomeAdapter(
    private val context: Context,
    private val programs: ArrayList<VisibleProgram>
) : RecyclerView.Adapter<imagesHomeAdapter.ViewHolder>() {

    var myEventBus = EventBus.getDefault()

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {

        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.image_gallery_item, viewGroup, false)

        return ViewHolder(view)
    }

    /**
     * Looks up the views on itemView at each bind and reads every field from programs[i].
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        val view = viewHolder.itemView
        var textView = view.findViewById<TextView>(R.id.titleProgramVisible)
        textView.text = programs[i].title

        textView = view.findViewById<TextView>(R.id.subtitleProgramVisible)
        textView.text = programs[i].minorTitle

        viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Only a program with acr false and isOnline true opens live. If acr is true or
                // the program is offline, it opens as registered; for example, acr = false with
                // isOnline = false posts OpenRegisteredProgramEvent.
                if (!programs[i].acr && programs[i].isOnline) {
                    myEventBus.post(OpenLiveProgramEvent(programs[i]))
                } else {
                    myEventBus.post(OpenRegisteredProgramEvent(programs[i]))
                }
            }
        })
        //get the web image thumbnail.
        Picasso.with(context).load(programs[i].coverHoriz).resize(240, 120)
            .into(view.findViewById<ImageView>(R.id.imageView))
    }

    override fun getItemCount(): Int {
        return programs.size
    }

    inner class ViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        private val title: TextView
        private val subtitle: TextView
        private val cover: ImageView

        /**
         * Resolves the three views once, when the item is inflated.
         */
        init {
            cover = view.findViewById<ImageView>(R.id.imageView)
            title = view.findViewById<TextView>(R.id.titleProgramVisible)
            subtitle = view.findViewById<TextView>(R.id.subtitleProgramVisible)

        }
    }
}
