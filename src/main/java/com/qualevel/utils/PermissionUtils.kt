package com.qualevel.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog

/**
 * Asks for runtime permissions on behalf of an activity, which is also the callback, and sorts the
 * answers into PermissionResultCallback's four outcomes.
 */
class PermissionUtils(private val activity: Activity) {

    private val callback = activity as PermissionResultCallback

    private var dialogTitle = ""
    private var dialogMessage = ""
    private var showRationale = true

    /**
     * Reports PermissionGranted at once when every permission is held, else asks for the missing
     * ones. The rationale dialog, when showRationale is set, uses dialogTitle and dialogMessage.
     */
    fun checkPermission(
        permissions: List<String>, dialogTitle: String, dialogMessage: String,
        requestCode: Int, showRationale: Boolean
    ) {
        this.dialogTitle = dialogTitle
        this.dialogMessage = dialogMessage
        this.showRationale = showRationale
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) callback.PermissionGranted(requestCode)
        else ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val pending = permissions.filterIndexed { i, _ -> grantResults[i] != PackageManager.PERMISSION_GRANTED }
        when {
            // Empty arrays tell of a request that was cancelled, not granted.
            permissions.isEmpty() -> callback.PermissionDenied(requestCode)
            pending.isEmpty() -> callback.PermissionGranted(requestCode)
            pending.size < permissions.size ->
                callback.PartialPermissionGranted(requestCode, pending.toMutableList())
            pending.none { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } ->
                callback.NeverAskAgain(requestCode)
            showRationale -> AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    ActivityCompat.requestPermissions(activity, pending.toTypedArray(), requestCode)
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> callback.PermissionDenied(requestCode) }
                .show()
            else -> callback.PermissionDenied(requestCode)
        }
    }
}
