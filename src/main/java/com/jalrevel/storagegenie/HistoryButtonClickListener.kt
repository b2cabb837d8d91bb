/*
 * Handles a tap on the history button. It calls fade() on it, then 105 ms later, on the shared
 * handler, slides a history screen for the current facility up from the bottom over the container.
 */
package com.jalrevel.storagegenie

import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

class HistoryButtonClickListener(
        private val handler: Handler,
        private val activity: FragmentActivity,
        private val fragment: KeypadFragment)
    : View.OnClickListener
{
    override fun onClick(v: View?) {
        val btnHistory = fragment.view!!.findViewById<TextView>(R.id.btn_history)
        btnHistory.fade()
        handler.postDelayed({
            if (fragment.fragmentManager != null)
            {
                // The facility must be set here or the !! throws; the back-stack entry lets Back
                // slide the history away and reveal the keypad again.
                fragment.fragmentManager
                    ?.beginTransaction()
                    ?.setCustomAnimations(R.anim.abc_slide_in_bottom,R.anim.abc_slide_out_bottom)
                    ?.add(R.id.container, HistoryFragment.newInstance(fragment.facility!!.id), MainActivity.HISTORY_TAG)
                    ?.addToBackStack("")
                    ?.commitAllowingStateLoss()
            }
        }, 105L)
    }

}
