/*
 * Handles taps on the call button by fading it, then asking the fragment to call the facility's
 * phone number.
 */
package com.jalrevel.storagegenie

import android.os.Handler
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

class CallClickListener(
  val handler: Handler,
  private val activity: FragmentActivity,
  val fragment: KeypadFragment
) : View.OnClickListener {
  override fun onClick(v: View?) {
    // add pressed effect to phone icon
    fragment.requireView().findViewById<TextView>(R.id.btn_call).fade()

    // The 105 ms delay lets the fade show first. A missing facility passes a null number to call.
    handler.postDelayed({
      fragment.call(fragment.facility?.phone)
    }, 105)
  }
}
