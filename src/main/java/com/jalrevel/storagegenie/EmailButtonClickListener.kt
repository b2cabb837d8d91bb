/*
 * Handles a tap on the email button. It calls fade() on it, then 105 ms later, on the shared
 * handler, passes the current facility's email to the fragment's sendEmail; the email is null when
 * no facility is set.
 */
package com.jalrevel.storagegenie

import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

class EmailButtonClickListener(
        private val handler: Handler,
        private val activity: FragmentActivity,
        private val fragment: KeypadFragment)
    : View.OnClickListener
{
    override fun onClick(v: View?) {
        val btnEmail = fragment.view!!.findViewById<TextView>(R.id.btn_email)
        btnEmail.fade()
        handler.postDelayed({
            fragment.sendEmail(fragment.facility?.email)
        }, 105L)
    }

}
