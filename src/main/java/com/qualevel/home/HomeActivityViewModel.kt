package com.qualevel.home

import android.arch.lifecycle.ViewModel

import java.util.ArrayList

/**
 * Survives configuration changes. It holds plain file paths, not Uri strings.
 */
class HomeActivityViewModel : ViewModel() {

    /**
     * Holds the selected image paths
     */
    var selectedImagePaths: MutableList<String> = ArrayList()
}
