// Stand-in for the cropper library's CropImage (not served here): builds the request for CropImageActivity,
// starts it for result with request code 203, and reads the cropped file's Uri from its result.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

object CropImage {

    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    internal const val EXTRA_SOURCE = "crop_source"
    internal const val EXTRA_OPTIONS = "crop_options"
    internal const val EXTRA_RESULT = "crop_result"
    internal const val MENU_ICON_COLOR = "menu_icon_color"
    internal const val PADDING_RATIO = "padding_ratio"
    internal const val ALLOW_ROTATION = "allow_rotation"
    internal const val TITLE = "title"

    fun activity(uri: Uri) = ActivityBuilder(uri)

    /** A cancelled crop has no data: its uri is then Uri.EMPTY. */
    fun getActivityResult(data: Intent?) = ActivityResult(data?.getParcelableExtra(EXTRA_RESULT) ?: Uri.EMPTY)

    class ActivityBuilder(private val source: Uri) {

        private val options = Bundle()

        fun setActivityMenuIconColor(color: Int) = apply { options.putInt(MENU_ICON_COLOR, color) }

        fun setInitialCropWindowPaddingRatio(ratio: Float) = apply { options.putFloat(PADDING_RATIO, ratio) }

        fun setAllowRotation(allow: Boolean) = apply { options.putBoolean(ALLOW_ROTATION, allow) }

        fun setActivityTitle(title: CharSequence) = apply { options.putCharSequence(TITLE, title) }

        fun start(activity: Activity) {
            val intent = Intent(activity, CropImageActivity::class.java)
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(EXTRA_OPTIONS, options)
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    class ActivityResult(val uri: Uri)
}
