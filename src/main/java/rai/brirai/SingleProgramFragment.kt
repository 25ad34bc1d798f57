/*
 * Shows one program's subtitle, description and a resized cover image. The caller sets program on
 * the instance, or onCreate rebuilds it from the JSON string that onSaveInstanceState stored under
 * "program". onCreateView inflates the layout, fixes the cover size and then fills the views
 * through initItem, so innerView, width and height are all set before initItem reads them.
 */
package rai.brirai

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso

import org.json.JSONObject

import rai.brirai.model.VisibleProgram

class SingleProgramFragment: Fragment() {

    var innerView: View? = null

    var program: VisibleProgram? = null
    var width = 0
    var height = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment the system recreates gets its program back from its saved state.
        savedInstanceState?.getString("program")?.let { program = VisibleProgram(JSONObject(it)) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the three fields that initItem shows are saved, so a recreated fragment gets a
        // VisibleProgram built from just these keys.
        outState.putString("program", JSONObject().put("minorTitle", program!!.minorTitle)
            .put("description", program!!.description).put("coverHoriz", program!!.coverHoriz).toString())
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        innerView = inflater.inflate(R.layout.content_single_program, container, false)
        // The cover is 810 wide and 810 / 1.78 = 455.06, truncated to 455, high; both are set
        // before initItem passes them to resize.
        width = 9*90
        height = (width / 1.78).toInt()
        initItem()
        return innerView
    }

    private fun initItem() {

        val subtitleItem: TextView = innerView!!.findViewById(R.id.SingleProgramSubtitle)
        val descriptionItem: TextView = innerView!!.findViewById(R.id.SingleProgramDescription)
        val coverItem: ImageView = innerView!!.findViewById(R.id.SingleProgramCover)

        // program must be set before the fragment is first shown, or this throws.
        program!!.let { p ->

            subtitleItem.text = p.minorTitle
            descriptionItem.text = p.description

            // Picasso loads the image in the background and scales it to exactly width by height
            // before putting it into coverItem.
            val picasso = Picasso.with(requireContext())
            picasso.load(p.coverHoriz)
                    .resize(width, height)
                    .into(coverItem)
        }
    }

}
