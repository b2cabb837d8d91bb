/*
 * Handles settings-button taps by fading the button and, after 140 ms, sliding a settings fragment
 * for this facility into the drawer container and onto the back stack.
 */
package com.jalrevel.storagegenie

import android.os.Handler
import android.view.View
import android.widget.ImageButton

import androidx.fragment.app.FragmentActivity

class SettingsClickListener(
  val handler: Handler,
  val activity: FragmentActivity,
  val fragment: KeypadFragment
) : View.OnClickListener {
  override fun onClick(v: View?) {
    // Taps are ignored while the fragment is detached.
    if (fragment.activity != null) {
      // add pressed effect to settings button
      activity.findViewById<ImageButton>(R.id.btn_settings).fadeFast()

      handler.postDelayed({
        fragment
          .fragmentManager
          ?.beginTransaction()
          ?.setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom)
          ?.add(
            R.id.drawer_container,
            SettingsFragment.newInstance(fragment.tenantFacilityId),
            MainActivity.SETTINGS_TAG
          )
          ?.addToBackStack("")
          ?.commitAllowingStateLoss()
      }, 140)
    }
  }
}
