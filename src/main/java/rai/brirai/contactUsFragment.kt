package rai.brirai

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

class contactUsFragment : Fragment() {

    override
    fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment; its close button calls ModalActivity.closeModal
        return inflater.inflate(R.layout.content_contact_us, container, false)
    }
}
