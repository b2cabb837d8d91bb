// Stand-in for SearchableSpinner (com.toptoche.searchablespinner, not served): a Spinner whose
// list opens as a titled dialog when the spinner gets a touch-up (the search box is left out).
package com.toptoche.searchablespinnerlibrary

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.Spinner

class SearchableSpinner(context: Context, attrs: AttributeSet?) :
    Spinner(context, attrs, android.R.attr.spinnerStyle, MODE_DIALOG) {

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) performClick()
        return true
    }

    fun setTitle(title: String) {
        prompt = title
    }
}
