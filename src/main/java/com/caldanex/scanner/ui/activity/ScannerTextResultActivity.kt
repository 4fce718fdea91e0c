/*
 * Shows recognised text results as horizontally paged cards, one TextResultEntity per page, taken
 * from the parcelable list under "data". The snap helper and scroll listener keep currPagePosition
 * and the page counter in step with the settled page. Copy and export both rebuild the plain text
 * of that page with buildTextContent. Export goes through ScannerTextViewModel, whose shareResult
 * then opens a mode-1 share dialog with the produced file path. Copying is limited to VIP users,
 * and other users are sent to the VIP web page instead.
 */
package com.caldanex.scanner.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.caldanex.scanner.R
import com.caldanex.scanner.app.BaseActivity
import com.caldanex.scanner.config.LocalValue
import com.caldanex.scanner.config.UserUtil
import com.caldanex.scanner.datareport.DataReportUtil
import com.caldanex.scanner.entity.TextResultEntity
import com.caldanex.scanner.ui.adapter.TextResultAdapter
import com.caldanex.scanner.ui.dialog.EditFileNameDialog
import com.caldanex.scanner.ui.dialog.ShareDialog
import com.caldanex.scanner.util.ToastUtil
import com.caldanex.scanner.util.Util
import com.caldanex.scanner.util.setOnClick
import com.caldanex.scanner.util.showShareDialog
import com.caldanex.scanner.viewmodels.ScannerTextViewModel

class ScannerTextResultActivity : BaseActivity() {
    private var textList:ArrayList<TextResultEntity>? = null
    private var textResultAdapter: TextResultAdapter? = null
    /**
     * Null until the user renames through the title dialog, and passed to export as it stands.
     */
    private var exportFileName:String? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Adapter index of the page last settled on; it starts at 0 and is read by copy and export.
     */
    private var currPagePosition = 0
    /**
     * Created on first use and scoped to this activity through ViewModelProvider.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(ScannerTextViewModel::class.java)
    }

    /**
     * Joins the words with no separator and puts a newline and tab before each word that starts a
     * paragraph after the first. Paragraph sizes 2, 3 and 1 give running totals 2, 5 and 6;
     * dropping the last total, which marks the end of the text, leaves 2 and 5. Six words w0 to w5
     * therefore become "w0w1\n\tw2w3w4\n\tw5". Returns an empty string when there are no words.
     */
    private fun buildTextContent(entity: TextResultEntity):String {
        return if (entity.words_result != null && entity.words_result!!.isNotEmpty()) {
            // Word indices where a new paragraph starts; the last entry is the end of the text
            val prePosList = ArrayList<Int>()
            var startIdx = 0
            entity.paragraphs_result.forEach {
                startIdx += it.words_result_idx.size
                prePosList.add(startIdx)
            }
            prePosList.removeAt(prePosList.size - 1)
            StringBuilder().apply {
                entity.words_result!!.forEachIndexed { index, wordsResult ->
                    if (prePosList.contains(index)) {
                        append("\n\t")
                    }
                    append(wordsResult.words)
                }
            }.toString()
        } else {
            ""
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initViews() {
        textResultAdapter = TextResultAdapter()
        layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rvText).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rvText).adapter = textResultAdapter
        textResultAdapter?.setNewData(textList)
        val pagerSnapHelper = PagerSnapHelper()
        // attachToRecyclerView throws if an OnFlingListener is already set, so any existing one is
        // cleared first.
        findViewById<RecyclerView>(R.id.rvText).onFlingListener = null
        pagerSnapHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.rvText))
        findViewById<RecyclerView>(R.id.rvText).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Updated only when scrolling stops, so the counter and currPagePosition follow
                // the snapped page; on the first of three pages it reads 1/3.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    currPagePosition = layoutManager!!.findFirstVisibleItemPosition()
                    findViewById<TextView>(R.id.tvPageNumber).text = "${currPagePosition + 1}/${textList!!.size}"
                }
            }
        })
        setOnClick(findViewById<ImageView>(R.id.ivBack)) {
            finish()
        }
        setOnClick(findViewById<TextView>(R.id.tvCopy)) {
            // Non-VIP users get no copy and are taken to the VIP page instead, but the click is
            // reported either way.
            if (UserUtil.isVip()) {
                Util.copyToClipboard(this, buildTextContent(textResultAdapter!!.data[currPagePosition]))
                ToastUtil.showToastText("复制成功")
            } else {
                WebViewActivity.openUrl(this, LocalValue.vipUrl)
            }
            DataReportUtil.reportEventFull("app_text_result_copy_click", "app_text_result_page")
        }
        setOnClick(findViewById<TextView>(R.id.tvExport)) {
            // The file is not shared here; its path comes back through viewModel.shareResult,
            // which is observed below.
            viewModel.export(exportFileName, buildTextContent(textResultAdapter!!.data[currPagePosition]))
            DataReportUtil.reportEventFull("app_text_result_export_click", "app_text_result_page")
        }
        setOnClick(findViewById<TextView>(R.id.tvTitle)) {
            EditFileNameDialog.newInstance(exportFileName)
                .setItemClickListener {
                    exportFileName = it
                    findViewById<TextView>(R.id.tvTitle).text = exportFileName
                }.show(supportFragmentManager, "edit_file_name")
            DataReportUtil.reportEventFull("app_text_result_edit_name_click", "app_text_result_page")
        }
        // Observed with the activity as lifecycle owner, so updates stop once it is destroyed.
        viewModel.shareResult.observe(this, Observer { filePath ->
            showShareDialog(this@ScannerTextResultActivity,
                ShareDialog
                    .Builder()
                    .setScannerMode(1)
                    .setFilePath(filePath)
                    .build()
            )
        })
    }

    override fun getLayoutId(savedInstanceState: Bundle?): Int {
        return R.layout.activity_scanner_text_result
    }

    override fun initViews(savedInstanceState: Bundle?) {
        textList = intent.getParcelableArrayListExtra("data")
        initViews()
    }
}
