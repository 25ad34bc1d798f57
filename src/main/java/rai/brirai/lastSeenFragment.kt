/*
 * Displays last-seen programs in a GridView. The adapter and the noPrograms flag must be assigned
 * before the view is built, because onActivityCreated reads both only once.
 */
package rai.brirai

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.TextView

import androidx.fragment.app.Fragment

class lastSeenFragment : Fragment() {
    var innerView: View? = null
    var noPrograms: Boolean = false
    var adapter: programAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        innerView = inflater.inflate(R.layout.content_last_seen, container, false)
        return innerView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // innerView!! relies on onCreateView having run, which the fragment lifecycle does before
        // onActivityCreated.
        val gridView = innerView!!.findViewById<GridView>(R.id.lastSeenGridview)
        gridView.adapter = this.adapter

        val noProgText = innerView!!.findViewById<TextView>(R.id.noProgramsSeen)
        // The empty message and the delete-all button are exclusive: noPrograms true shows the
        // text and hides the button, and false does the reverse.
        noProgText.visibility = if (noPrograms) View.VISIBLE else View.GONE

        val deleteAllButton = innerView!!.findViewById<Button>(R.id.delete_all)
        deleteAllButton.visibility = if (noPrograms) View.GONE else View.VISIBLE
    }

}
