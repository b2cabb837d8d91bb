/*
 * Dialog button handler that only dismisses the clicked dialog and ignores a null one.
 */
package com.jalrevel.storagegenie

import android.content.DialogInterface

private object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
    }
}
