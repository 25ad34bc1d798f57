/*
 * Shows the tutorial screen, whose tutorial_hide checkbox is set to the inverse of needTutorial.
 * This happens after the activity is created and again after view state is restored.
 */
package rai.brirai

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.fragment.app.Fragment

class tutorialFragment : Fragment() {

    lateinit var itemView: View
    /**
     * True leaves the hide box unchecked, and false checks it.
     */
    var needTutorial = true

    override
    fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        itemView = inflater.inflate(R.layout.content_tutorial, container, false)
        return itemView
    }

    fun setCheckbox(checked: Boolean){
        itemView.findViewById<CheckBox>(R.id.tutorial_hide).setChecked(checked)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setCheckbox(!needTutorial)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Reapplied after the restore, so the flag wins over any saved checkbox state.
        setCheckbox(!needTutorial)
    }
}
