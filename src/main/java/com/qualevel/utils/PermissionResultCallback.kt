package com.qualevel.utils

/**
 * What PermissionUtils reports to the activity that asked for permissions.
 */
interface PermissionResultCallback {

    fun PermissionGranted(requestCode: Int)

    fun PartialPermissionGranted(requestCode: Int, pendingPermission: MutableList<String>)

    fun PermissionDenied(requestCode: Int)

    fun NeverAskAgain(requestCode: Int)
}
