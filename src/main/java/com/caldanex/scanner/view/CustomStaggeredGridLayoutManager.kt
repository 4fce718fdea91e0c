package com.caldanex.scanner.view

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import timber.log.Timber

/**
 * Staggered grid for the sort screen. Items are moved by drag while the adapter changes under
 * the layout, and RecyclerView can then throw "Inconsistency detected" (an
 * IndexOutOfBoundsException) during a layout pass: that pass is logged and skipped instead of
 * crashing, the next one lays out the current data.
 */
class CustomStaggeredGridLayoutManager(spanCount: Int, orientation: Int) :
    StaggeredGridLayoutManager(spanCount, orientation) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Timber.w(e, "layout skipped")
        }
    }
}
