/*
 * Handles taps on the facility address by fading it and, after 105 ms, opening a geo URI of the
 * facility's coordinates in any app that handles it.
 */
package com.jalrevel.storagegenie

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

class MapClickListener(
  val handler: Handler,
  val activity: FragmentActivity,
  val fragment: KeypadFragment
) : View.OnClickListener {
  override fun onClick(v: View?) {
    // add pressed effect to facility address
    fragment.requireView().findViewById<TextView>(R.id.keypadFacilityAddressTv).fade()

    handler.postDelayed({
      val gmmIntentUri =
        Uri.parse("geo:${fragment.facility?.latitude},${fragment.facility?.longitude}?q=${fragment.facility?.latitude},${fragment.facility?.longitude}")
      val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
      // This is skipped if the fragment is detached or if no app resolves the intent, because
      // starting an unresolvable intent throws.
      if (fragment.activity != null) {
        if (mapIntent.resolveActivity(activity.packageManager) != null) {
          fragment.startActivity(mapIntent)
        }
      }
    }, 105)
  }
}
