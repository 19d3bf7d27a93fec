package com.qualevel.model

/**
 * One PDF of the app folder and the path of its thumbnail image beside it.
 */
data class DocumentModel(val documentPath: String, val documentThumbnail: String)
