/*
 * Shows a privacy screen with two checkboxes and a button, whose state follows the showPrivacy
 * flag. The layout is inflated once and kept in itemView. setChecks either clears and unlocks the
 * boxes and enables button2, or shows both boxes checked and locks them with the button. The flag
 * is applied after the activity is created and again after saved view state is restored.
 */
package rai.brirai

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox

import androidx.fragment.app.Fragment

class privacyFragment : Fragment() {

    /**
     * Read only by the two lifecycle callbacks, so a later change shows on screen only when
     * setChecks runs again.
     */
    var showPrivacy = false
    /**
     * Assigned in onCreateView, and setChecks reads it, so setChecks must not run before the view
     * is inflated.
     */
    lateinit var itemView: View

    override
    fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        itemView = inflater.inflate(R.layout.content_privacy, container, false)
        return itemView
    }

    /**
     * When true, both boxes are unchecked and toggleable and button2 can be pressed; when false,
     * both are checked and neither they nor the button accept clicks.
     */
    fun setChecks(showPrivacy : Boolean){
        if (showPrivacy) {
            itemView.findViewById<CheckBox>(R.id.checkBox).setChecked(false)
            itemView.findViewById<CheckBox>(R.id.checkBox1).setChecked(false)
            itemView.findViewById<CheckBox>(R.id.checkBox).setClickable(true)
            itemView.findViewById<CheckBox>(R.id.checkBox1).setClickable(true)
            itemView.findViewById<Button>(R.id.button2).setClickable(true)
            itemView.findViewById<Button>(R.id.button2).setEnabled(true)
        } else {
            itemView.findViewById<CheckBox>(R.id.checkBox).setChecked(true)
            itemView.findViewById<CheckBox>(R.id.checkBox).setClickable(false)
            itemView.findViewById<CheckBox>(R.id.checkBox1).setChecked(true)
            itemView.findViewById<CheckBox>(R.id.checkBox1).setClickable(false)
            itemView.findViewById<Button>(R.id.button2).setClickable(false)
            itemView.findViewById<Button>(R.id.button2).setEnabled(false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setChecks(showPrivacy)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Runs after Android puts back the saved checkbox state, so the flag overrides whatever
        // was restored.
        setChecks(showPrivacy)
    }
}
