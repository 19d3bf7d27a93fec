package com.qualevel.model

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * The modal progress dialog that the background tasks show while they work; one at a time.
 */
object CustomProgressbar {

    private var dialog: Dialog? = null

    fun showProgressBar(context: Context, cancelable: Boolean) {
        hideProgressBar()
        dialog = Dialog(context).apply {
            setContentView(ProgressBar(context))
            setCancelable(cancelable)
            show()
        }
    }

    fun hideProgressBar() {
        dialog?.dismiss()
        dialog = null
    }
}
