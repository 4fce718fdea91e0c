/*
 * Shows the scanner entities passed in the "data" extra in a three-column vertical staggered grid,
 * lets the user reorder them by long-press dragging, and returns the new order. initViews reads
 * the list, then setupViews hands it to the adapter and to the drag callback that ItemTouchHelper
 * drives. Cancel closes without a result, while confirm logs an event and sends the adapter's
 * current list back under "data" with RESULT_OK.
 */
package com.caldanex.scanner.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.caldanex.scanner.R
import com.caldanex.scanner.app.BaseActivity
import com.caldanex.scanner.datareport.DataReportUtil
import com.caldanex.scanner.entity.ScannerInfoEntity
import com.caldanex.scanner.ui.adapter.SortAdapter
import com.caldanex.scanner.util.BaseCustomItemTouchListener
import com.caldanex.scanner.util.MediaItemTouchCallBack
import com.caldanex.scanner.util.singleClick
import com.caldanex.scanner.view.CustomStaggeredGridLayoutManager
import kotlinx.android.synthetic.main.activity_sort.*

//arrange order
class SortActivity : BaseActivity() {
    private var adapter: SortAdapter? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    // Stays null if the intent has no "data" extra, but setupViews dereferences it with !!, so
    // callers must always supply the list.
    private var scanInfos:ArrayList<ScannerInfoEntity>? = null
    override fun getLayoutId(savedInstanceState: Bundle?): Int {
        return R.layout.activity_sort
    }

    override fun initViews(savedInstanceState: Bundle?) {
        scanInfos = intent.getParcelableArrayListExtra<ScannerInfoEntity>("data")
        setupViews()
    }

    private fun setupViews(){
        adapter = SortAdapter()
        rvSort.layoutManager = CustomStaggeredGridLayoutManager(3, RecyclerView.VERTICAL)
        rvSort.adapter = adapter
        adapter?.setNewData(scanInfos)
        // The callback gets both the adapter and the incoming list, so it has them when a drag
        // moves an item.
        val touchCallBack = MediaItemTouchCallBack(adapter!!, scanInfos!!)
        touchCallBack.setDragListener(object: MediaItemTouchCallBack.DragListener {
            override fun onDraggingChanged(dragging: Boolean) {

            }

            override fun onAnimatingChanged(animating: Boolean) {

            }

            override fun onPositionChanged(position: Int) {

            }
        })
        // The helper must be attached before the long-press listener below calls startDrag, or no
        // drag would begin.
        itemTouchHelper = ItemTouchHelper(touchCallBack)
        itemTouchHelper?.attachToRecyclerView(rvSort)
        rvSort.addOnItemTouchListener(object: BaseCustomItemTouchListener(rvSort){
            // a long press on an item starts dragging it
            override fun onItemLongClick(viewHolder: RecyclerView.ViewHolder?) {
                viewHolder?.let {
                    itemTouchHelper?.startDrag(it)
                }
            }

            override fun onItemClick(viewHolder: RecyclerView.ViewHolder?) {
            }

        })
        // Finishing without setResult leaves the caller with RESULT_CANCELED, so its list stays as
        // it was.
        tvCancel.singleClick {
            finish()
        }
        tvRight.singleClick {
            DataReportUtil.reportEvent("app_sort_confirm_click", "app_sort_page")
            val intent = Intent(this@SortActivity, ScannerPreviewActivity::class.java)
            // The cast requires the adapter's data to be an ArrayList; it reflects the order after
            // any drags.
            val data = adapter!!.data as ArrayList<ScannerInfoEntity>
            intent.putExtra("data", data)
            setResult(RESULT_OK, intent)
            finish()
        }
    }
}
