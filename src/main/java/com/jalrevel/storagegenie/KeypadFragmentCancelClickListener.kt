/*
 * Dialog button handler that ignores both the dialog and the button index.
 */
package com.jalrevel.storagegenie

import android.content.DialogInterface

object KeypadFragmentCancelClickListener : DialogInterface.OnClickListener {

    override fun onClick(
            dialog: DialogInterface?,
            which: Int
    ) = Unit
}
