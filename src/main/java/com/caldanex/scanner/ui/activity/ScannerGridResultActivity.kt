/*
 * Shows one grid scan result. initViews reads the parcelable list under "data" and keeps its first
 * entry in gridInfo; if the list is missing or empty, it shows a toast and closes. The entry's
 * title is shown and its file is rendered by the SuperFileView2. Later taps either share the file
 * through a mode-0 share dialog or rename it on disk through a name dialog. Every step after
 * initViews dereferences gridInfo, so initFileView and initListeners must run only after it is
 * set.
 */
package com.caldanex.scanner.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.caldanex.scanner.R
import com.caldanex.scanner.app.BaseActivity
import com.caldanex.scanner.datareport.DataReportUtil
import com.caldanex.scanner.entity.GridResultEntity
import com.caldanex.scanner.ui.dialog.EditFileNameDialog
import com.caldanex.scanner.ui.dialog.ShareDialog
import com.caldanex.scanner.util.FileUtil
import com.caldanex.scanner.util.ToastUtil
import com.caldanex.scanner.util.setOnClick
import com.caldanex.scanner.util.showShareDialog
import com.caldanex.scanner.view.SuperFileView2
import timber.log.Timber
import java.io.File

class ScannerGridResultActivity : BaseActivity() {
    /**
     * Holds the whole received list, though only the entry at index 0 is used.
     */
    private var resultList: ArrayList<GridResultEntity>? = null
    private var gridInfo:GridResultEntity? = null
    private fun initFileView() {
        // The view calls back with itself when it needs the file, and gridInfo's path is read at
        // that moment, not when the listener is set.
        findViewById<SuperFileView2>(R.id.fileView).setOnGetFilePathListener { fileView ->
            fileView.displayFile(File(gridInfo!!.file_path!!))
        }
        // The path is logged at warning level only when it is non-empty.
        if (!TextUtils.isEmpty(gridInfo!!.file_path)) {
            Timber.w(getTag(), "文件path: ${gridInfo!!.file_path}")
        }
        findViewById<SuperFileView2>(R.id.fileView).show()
    }

    private fun initListeners() {
        setOnClick(findViewById<ImageView>(R.id.ivBack)) {
            finish()
        }
        setOnClick(findViewById<Button>(R.id.btnExport)) {
            showShareDialog(this,
                ShareDialog
                    .Builder()
                    .setScannerMode(0)
                    .setFilePath(gridInfo!!.file_path!!)
                    .build()
            )
            DataReportUtil.reportEventFull("app_grid_result_export_click", "app_grid_result_page")
        }
        setOnClick(findViewById<TextView>(R.id.tvTitle)) {
            EditFileNameDialog.newInstance(gridInfo!!.file_name)
                .setItemClickListener {
                    // If renameFile returns null the old path is kept, so export still points at
                    // an existing path; the stored name and the title are updated in either case.
                    gridInfo!!.file_path = FileUtil.renameFile(gridInfo!!.file_path, it) ?: gridInfo!!.file_path
                    gridInfo!!.file_name = it
                    findViewById<TextView>(R.id.tvTitle).text = gridInfo!!.file_name
                }.show(supportFragmentManager, "edit_file_name")
            DataReportUtil.reportEventFull("app_grid_result_edit_name_click", "app_grid_result_page")
        }
    }

    override fun getLayoutId(savedInstanceState: Bundle?): Int {
        return R.layout.activity_scanner_grid_result
    }

    override fun initViews(savedInstanceState: Bundle?) {
        resultList = intent.getParcelableArrayListExtra("data")
        if (resultList == null || resultList!!.isEmpty()) {
            ToastUtil.showToastText("文件读取错误")
            finish()
            return
        }
        gridInfo = resultList!![0]
        findViewById<TextView>(R.id.tvTitle).text = gridInfo!!.file_name
        initFileView()
        initListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The file view's display is stopped after the base class teardown has run.
        findViewById<SuperFileView2>(R.id.fileView)?.onStopDisplay()
    }
}
