package com.qualevel.customview

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Keeps `space` px between the items of a grid: half of it on each side of every item.
 */
class CustomSpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(space / 2, space / 2, space / 2, space / 2)
    }
}
