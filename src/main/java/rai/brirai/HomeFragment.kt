/*
 * Shows three horizontal card lists (live, registered and upcoming programs) plus the hashed
 * device id. The three public lists are read only once, when onCreateView inflates the layout and
 * calls initViews, so a caller must fill them before the view is created. initViews hides each "no
 * programs" label only when its list has entries, then gives each RecyclerView its own horizontal
 * LinearLayoutManager and an imagesHomeAdapter over that list.
 */
package rai.brirai

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.FacebookSdk
import rai.brirai.client.PinServerClient
import rai.brirai.model.VisibleProgram

class HomeFragment : Fragment() {

    /**
     * Set in onCreateView just before initViews runs; initViews dereferences it with !!, so it
     * must not be called before inflation.
     */
    private var innerView: View? = null
    var liveList: ArrayList<VisibleProgram> = ArrayList()
    var registeredList: ArrayList<VisibleProgram> = ArrayList()
    var nextList: ArrayList<VisibleProgram> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        innerView = inflater.inflate(R.layout.content_home, container, false)
        initViews()
        return innerView
    }

    private fun initViews() {
        // The empty-state labels start visible and are hidden only for a non-empty list, e.g.
        // registeredList.size == 0 leaves noProg shown.
        if (registeredList.size > 0) {
            innerView!!.findViewById<TextView>(R.id.noProg).visibility = View.GONE
        }
        if (liveList.size > 0) {
            innerView!!.findViewById<TextView>(R.id.noLive).visibility = View.GONE
        }
        if (nextList.size > 0) {
            innerView!!.findViewById<TextView>(R.id.noProg2).visibility = View.GONE
        }
        val recyclerViewLive = innerView!!.findViewById<RecyclerView>(R.id.card_recycler_view_live)
        val recyclerViewRegistered = innerView!!.findViewById<RecyclerView>(R.id.card_recycler_view_programs)
        val recyclerViewFuture = innerView!!.findViewById<RecyclerView>(R.id.card_recycler_view_next)
        recyclerViewLive.setHasFixedSize(true)
        recyclerViewFuture.setHasFixedSize(true)
        recyclerViewRegistered.setHasFixedSize(true)
        // Each RecyclerView gets a separate LayoutManager, since RecyclerView does not allow one
        // instance to be attached to more than one view; the context comes from FacebookSdk rather
        // than from the fragment.
        val mLayoutLive = LinearLayoutManager(FacebookSdk.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false)
        val mLayoutRegistered = LinearLayoutManager(FacebookSdk.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false)
        val mLayoutNext = LinearLayoutManager(FacebookSdk.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false)
        recyclerViewLive.layoutManager = mLayoutLive
        recyclerViewRegistered.layoutManager = mLayoutRegistered
        recyclerViewFuture.layoutManager = mLayoutNext

        recyclerViewLive.adapter = imagesHomeAdapter(FacebookSdk.getApplicationContext(), liveList)
        recyclerViewRegistered.adapter = imagesHomeAdapter(FacebookSdk.getApplicationContext(), registeredList)
        recyclerViewFuture.adapter = imagesHomeAdapter(FacebookSdk.getApplicationContext(), nextList)

        // Fills the deviceID label with the hashed id that PinServerClient computes from the
        // application context.
        innerView!!.findViewById<TextView>(R.id.deviceID).text = PinServerClient.instance.getHashDeviceId(FacebookSdk.getApplicationContext())
    }


}// Required empty public constructor
