/*
 * Keeps the image path list and crop position for the activity.
 */
package com.qualevel.document

import android.arch.lifecycle.ViewModel

class DocumentOperationViewModel(): ViewModel() {
    var imageCount = 0
    var selectedImagePaths : MutableList<String> = mutableListOf<String>()
}
