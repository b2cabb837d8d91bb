/*
 * Handles a tap on the payments button. It calls fade() on it, then 105 ms later, on the shared
 * handler, passes the current facility's payment URL to the fragment's loadPaymentUrl; the URL is
 * null when no facility is set.
 */
package com.jalrevel.storagegenie

import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

class PaymentsButtonClickListener(
        private val handler: Handler,
        private val activity: FragmentActivity,
        private val fragment: KeypadFragment)
    : View.OnClickListener
{
    override fun onClick(v: View?) {
        val btnPayments = fragment.view!!.findViewById<TextView>(R.id.btn_payments)
        btnPayments.fade()
        handler.postDelayed({
            fragment.loadPaymentUrl(fragment.facility?.paymentUrl)
        }, 105L)
    }

}
