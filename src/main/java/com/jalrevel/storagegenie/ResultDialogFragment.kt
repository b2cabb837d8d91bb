/*
 * Shows either a non-cancelable alert with an Ok button or a custom progress layout, chosen by the
 * isResult flag in the fragment's arguments. newInstance packs the title, message and flag into a
 * Bundle. onCreateDialog, onCreateView and onViewCreated each read that Bundle back into the
 * fields, so every hook sees the same values whichever runs first. show adds the fragment through
 * a commit that tolerates saved state.
 */
package com.jalrevel.storagegenie

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

class ResultDialogFragment : DialogFragment() {
    private var isResult: Boolean = false
    private var title: String = ""
    private var message: String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments

        if (args != null) {
            this.isResult = args.getBoolean("isResult")

            val title = args.getString("title")
            val message = args.getString("message")

            if (title != null)
                this.title = title
            if (message != null)
                this.message = message
        }

        val activity: FragmentActivity? = activity

        // A result with an attached activity gets an AlertDialog built from the arguments. Its Ok
        // button dismisses it, and setCancelable(false) stops back or outside taps from closing
        // it.
        if (isResult && activity != null) {
            return AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok") { dialogInterface: DialogInterface, i: Int ->
                    dialogInterface.dismiss()
                }
                .create()
        }

        // Progress mode, or no activity: the base dialog is used, and the view from onCreateView
        // fills it.
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val args = arguments

        if (args != null) {
            this.isResult = args.getBoolean("isResult")

            val title = args.getString("title")
            val message = args.getString("message")

            if (title != null)
                this.title = title
            if (message != null)
                this.message = message
        }

        // In progress mode the custom layout is the content. For a result, the AlertDialog already
        // carries title and message, so the base implementation is used.
        return if (!isResult) inflater.inflate(R.layout.progress_dialog, container, false)
        else return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = arguments

        if (args != null) {
            this.isResult = args.getBoolean("isResult")

            val title = args.getString("title")
            val message = args.getString("message")

            if (title != null)
                this.title = title
            if (message != null)
                this.message = message
        }

        // The progress title and body views exist only in the inflated progress layout, so they
        // are filled only when isResult is false.
        if (!isResult) {
            val titleTextView = requireView().findViewById<TextView>(R.id.progressDialogTitle)
            titleTextView.text = title

            val bodyTextView = requireView().findViewById<TextView>(R.id.progressDialogBody)
            bodyTextView.text = message
        }
    }

    /**
     * isCancelable false also blocks dismissal in progress mode. commitAllowingStateLoss lets the
     * dialog appear even after the host saved its state. An IllegalStateException is only logged,
     * and then nothing is shown.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            isCancelable = false
            manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
        }
        catch (e: IllegalStateException) {
            Log.d("ResultDialogFragment", "Exception", e)
        }
    }

    companion object {
        fun newInstance(title: String, message: String, isResult: Boolean) = ResultDialogFragment().apply {
            arguments = Bundle().apply {
                putString("title", title)
                putString("message", message)
                putBoolean("isResult", isResult)
            }
        }
    }
}
