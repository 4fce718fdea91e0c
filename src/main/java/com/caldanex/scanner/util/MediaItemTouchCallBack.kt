/*
 * Lets a RecyclerView backed by SortAdapter be reordered by dragging, and keeps mediaList in the
 * same order as the items on screen. ItemTouchHelper drives the flow: onSelectedChanged enlarges
 * the held item and reports that dragging began, and onMove swaps list entries step by step and
 * tells the adapter. clearView then shrinks the item back, rebinds everything and reports the end.
 * Drag flags in all four directions are granted only for a StaggeredGridLayoutManager, and swiping
 * is never allowed. Because long-press drag is off, a drag starts only from an explicit startDrag
 * call.
 */
package com.caldanex.scanner.util

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.caldanex.scanner.entity.ScannerInfoEntity
import com.caldanex.scanner.ui.adapter.SortAdapter
import java.util.Collections

class MediaItemTouchCallBack(
    private val chooseMediaAdapter: SortAdapter,
    private val mediaList: List<ScannerInfoEntity>
) : ItemTouchHelper.Callback() {

    /**
     * These stay 0 until getMovementFlags sees a StaggeredGridLayoutManager, and with zero flags
     * ItemTouchHelper lets nothing move.
     */
    private var dragFlags = 0
    private var swipeFlags = 0
    private var dragListener: DragListener? = null
    private var selectedPosition = -1
    private var isAnimating = false

    interface DragListener {
        fun onDraggingChanged(dragging: Boolean)
        fun onAnimatingChanged(animating: Boolean)
        fun onPositionChanged(position: Int)
    }

    /**
     * Reverses enlargeView by scaling both axes together from 1.08 back to 1 over 200 ms.
     */
    private fun resetScale(v: View) {
        val animatorX = ObjectAnimator.ofFloat(v, "scaleX", 1.08f, 1f)
        val animatorY = ObjectAnimator.ofFloat(v, "scaleY", 1.08f, 1f)
        val animatorSet = AnimatorSet()
        animatorSet.play(animatorX).with(animatorY)
        animatorSet.duration = 200
        animatorSet.start()
    }

    /**
     * Reports animating false before dragging false, then clears the flag that
     * getAnimationDuration set.
     */
    private fun finishDrag() {
        if (dragListener != null) {
            dragListener!!.onAnimatingChanged(false)
            dragListener!!.onDraggingChanged(false)
        }
        isAnimating = false
    }

    private fun enlargeView(v: View) {
        val animatorX = ObjectAnimator.ofFloat(v, "scaleX", 1f, 1.08f)
        val animatorY = ObjectAnimator.ofFloat(v, "scaleY", 1f, 1.08f)
        val animatorSet = AnimatorSet()
        animatorSet.play(animatorX).with(animatorY)
        animatorSet.duration = 200
        animatorSet.start()
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Posting defers the full rebind until after ItemTouchHelper's current pass instead of
        // running it inside that pass. notifyDataSetChanged then refreshes every bound item once
        // the drag's notifyItemMoved calls are done.
        recyclerView.post(Runnable {
            val view = viewHolder.itemView
            resetScale(view)
            chooseMediaAdapter.notifyDataSetChanged()
            finishDrag()
        })
    }


    fun setDragListener(dragListener: DragListener?) {
        this.dragListener = dragListener
    }


    override fun getAnimationDuration(
        recyclerView: RecyclerView,
        animationType: Int,
        animateDx: Float,
        animateDy: Float
    ): Long {
        // ItemTouchHelper asks for this duration when the dropped item starts settling, so the
        // flag marks that animation as running until finishDrag clears it.
        isAnimating = true
        return super.getAnimationDuration(recyclerView, animationType, animateDx, animateDy)
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // Any other layout manager keeps whatever flags were last set on this instance, which are
        // zero unless a staggered grid was seen earlier.
        if (recyclerView.layoutManager is StaggeredGridLayoutManager) {
            dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            swipeFlags = 0
        }
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        // Without a listener, super is skipped, so the default translation of the held item by dX
        // and dY is not drawn.
        if (dragListener == null) {
            return
        }
        val coords = IntArray(2)
        recyclerView.getLocationInWindow(coords)
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }


    /**
     * Dragging therefore starts only when something calls ItemTouchHelper.startDrag.
     */
    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Only a drag with a listener set is enlarged and reported. In the drag state
        // ItemTouchHelper passes the held holder here, so the !! holds.
        if (ItemTouchHelper.ACTION_STATE_DRAG == actionState && dragListener != null) {
            selectedPosition = viewHolder!!.adapterPosition
            val itemView = viewHolder.itemView
            enlargeView(itemView)
            dragListener!!.onDraggingChanged(true)
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    /**
     * Never reached, since swipeFlags is always 0 in this class.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val fromPosition = viewHolder.adapterPosition
        val toPosition = target.adapterPosition

        //更新数据源
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(mediaList, i, i + 1)
            }
        } else {
            // Mirror case: moving from 3 to 1 swaps (3,2) then (2,1).
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(mediaList, i, i - 1)
            }
        }
        //更新条目
        chooseMediaAdapter.notifyItemMoved(fromPosition, toPosition)
        // Returning true tells ItemTouchHelper the move was applied, so it keeps tracking the held
        // item at its new position.
        return true
    }

}
