/*
 * Shows the scanned images passed in the launching intent as a horizontal, one-page-at-a-time
 * preview. The user can rotate, crop or reorder the pages, then either send every page for table
 * or text recognition through the view model, or render all pages into one PDF. The intent extra
 * "type" picks the mode: 0 and 1 first request a token, and the token's arrival fires one
 * recognition call per page; 2 runs the PDF conversion on an Rx chain. currentPage is updated when
 * scrolling settles, and it decides which page the rotate and crop buttons act on. The sort and
 * crop screens report back through onActivityResult, and recognition results arrive as LiveData
 * that open the matching result screen.
 */
package com.caldanex.scanner.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.caldanex.scanner.R
import com.caldanex.scanner.app.BaseActivity
import com.caldanex.scanner.config.Constant
import com.caldanex.scanner.datareport.DataReportUtil
import com.caldanex.scanner.entity.GridResultEntity
import com.caldanex.scanner.entity.ScannerInfoEntity
import com.caldanex.scanner.entity.TextResultEntity
import com.caldanex.scanner.ui.adapter.ScannerPreviewAdapter
import com.caldanex.scanner.util.DialogUtils
import com.caldanex.scanner.util.ImageUtil
import com.caldanex.scanner.util.RxUtils
import com.caldanex.scanner.util.ToastUtil
import com.caldanex.scanner.util.Util
import com.caldanex.scanner.util.clickWithDelay
import com.caldanex.scanner.viewmodels.ScannerPreviewViewModel
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_scanner_preview.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

class ScannerPreviewActivity : BaseActivity() {

    companion object {
        /**
         * Request codes that onActivityResult uses to tell a returning sort screen from a
         * returning crop screen.
         */
        const val SORT_REQ = 101
        const val CROP_REQ = 102
    }

    private val viewModel by lazy { ViewModelProvider(this).get(ScannerPreviewViewModel::class.java) }

    /**
     * Zero-based index of the page on screen; it is changed only when a scroll comes to rest.
     */
    private var currentPage = 0
    private var scannerPreviewAdapter: ScannerPreviewAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Pages from the "data" extra; null if the extra is absent. A successful sort replaces this
     * list.
     */
    private var imageList: ArrayList<ScannerInfoEntity>? = null
    /**
     * Kept so that a new conversion, or onDestroy, can dispose a conversion still in progress.
     */
    private var imageToPdfDisposable: Disposable? = null

    private var type = 1

    override fun getLayoutId(savedInstanceState: Bundle?): Int {
        return R.layout.activity_scanner_preview
    }

    override fun initViews(savedInstanceState: Bundle?) {

        // A missing extra yields 0, which means table recognition, not this field's initial 1.
        type = intent.getIntExtra("type", 0)
        imageList = intent.getParcelableArrayListExtra("data")

        // Extras are read first because initTitle and initListener both depend on type and
        // imageList.
        initTitle()
        initListener()
        initObserve()

    }

    @SuppressLint("SetTextI18n")
    private fun initListener() {

        scannerPreviewAdapter = ScannerPreviewAdapter()
        layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvImage.layoutManager = layoutManager
        rvImage.adapter = scannerPreviewAdapter
        scannerPreviewAdapter?.setNewData(imageList)
        imageList?.let {
            // Page label as one-based position over total, for example "1/3" for three images.
            tvPageNumber.text = "${currentPage + 1}/${it.size}"
        }

        val helper = PagerSnapHelper()
        // attachToRecyclerView throws if an OnFlingListener is already set, so any existing one is
        // cleared first.
        rvImage.onFlingListener = null
        helper.attachToRecyclerView(rvImage)

        rvImage.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // With the snap helper, the page at rest is the first visible item; after
                    // swiping to the third of three pages this is 2 and the label reads "3/3".
                    currentPage = layoutManager!!.findFirstVisibleItemPosition()
                    imageList?.let {
                        tvPageNumber.text = "${currentPage + 1}/${it.size}"
                    }
                }
            }
        })

        ivBack.clickWithDelay {
            finish()
        }

        tvRight.clickWithDelay {
            val intent = Intent(this@ScannerPreviewActivity, SortActivity::class.java)
            intent.putExtra("data", imageList)
            startActivityForResult(intent, SORT_REQ)
            DataReportUtil.reportEventFull("app_preview_sort_click", "app_image_preview_page")
        }

        tvSpinLeft.clickWithDelay {
            DialogUtils.showLoadingWithMessage(this@ScannerPreviewActivity, "正在处理。。。")
            // The degree is absolute and never wrapped: from 0, left taps give -90, -180, -270 and
            // so on. The loading dialog is dismissed inside rotateBitmap.
            val rotate = scannerPreviewAdapter!!.data[currentPage].degree - 90
            // Passes the crop file and the full accumulated angle, because rotateBitmap decodes
            // from the file each time rather than rotating the image already shown.
            rotateBitmap(scannerPreviewAdapter!!.data[currentPage].cropPath!!, rotate, currentPage)
            DataReportUtil.reportEventFull("app_preview_rotate_left_click", "app_image_preview_page")
        }

        tvSpinRight.clickWithDelay {
            DialogUtils.showLoadingWithMessage(this@ScannerPreviewActivity, "正在处理。。。")
            val rotate = scannerPreviewAdapter!!.data[currentPage].degree + 90
            rotateBitmap(scannerPreviewAdapter!!.data[currentPage].cropPath!!, rotate, currentPage)
            DataReportUtil.reportEventFull("app_preview_rotate_right_click", "app_image_preview_page")
        }

        tvCrop.clickWithDelay {

            val intent = Intent(this@ScannerPreviewActivity, CropActivity::class.java)
            intent.putExtra("type", type)
            intent.putExtra("position", currentPage)
            // The crop screen receives the page's path and current degree, not its cropPath.
            intent.putExtra("path", imageList!![currentPage].path)
            intent.putExtra("degree", imageList!![currentPage].degree)
            startActivityForResult(intent, CROP_REQ)
            DataReportUtil.reportEventFull("app_preview_crop_click", "app_image_preview_page")

        }

        tvNext.clickWithDelay {
            // Only PDF mode (2) works locally; both recognition modes start by fetching a token.
            if (type != 2) {
                DialogUtils.showLoadingWithMessage(this@ScannerPreviewActivity, "正在识别,请稍后")
                viewModel.requestToken(type)
            } else {
                DialogUtils.showLoadingWithMessage(this@ScannerPreviewActivity, "正在转换中,请稍后")
                imageToPdf()
            }
            DataReportUtil.reportEventFull("app_preview_next_click", "app_image_preview_page")
        }

    }

    @SuppressLint("SetTextI18n")
    private fun initTitle() {
        when (type) {
            0 -> {
                tvTitle.text = "表格识别"
            }
            1 -> {
                tvTitle.text = "文字识别"
            }
            2 -> {
                tvTitle.text = "图片转PDF"
            }
        }

        imageList?.let {
            if (it.size > 1) {
                tvRight.visibility = View.VISIBLE
                tvRight.text = "排序"
            }
        }
    }

    private fun initObserve() {
        // Each token emission sends one request per page, with the page index and the total count,
        // so the view model can place each answer by position.
        viewModel.tokenLiveData
                .observe(this, Observer { token ->
                    when (type) {

                        0 -> {
                            imageList!!.indices.forEach {
                                viewModel.postGridIdentify(token.access_token!!,
                                        imageList!![it].cropPath!!,
                                        imageList!![it].degree,
                                        it, imageList!!.size)
                            }
                        }

                        1 -> {
                            imageList!!.indices.forEach {
                                viewModel.postTextIdentify(token.access_token!!,
                                        imageList!![it].cropPath!!,
                                        imageList!![it].degree,
                                        it, imageList!!.size)
                            }
                        }
                    }
                })

        // Results are read by page index, so the list must hold at least as many entries as
        // imageList. Null entries are skipped; with three pages where the second fails, two
        // results are passed on. No screen opens if all are null, but the dialog is still
        // dismissed.
        viewModel.textResultsLiveData
                .observe(this, Observer { results ->

                    DialogUtils.dismissLoadingDialog()

                    val resultList = ArrayList<TextResultEntity>()

                    imageList!!.indices.forEach {
                        if (results!![it] != null) {
                            resultList.add(results[it]!!)
                        }
                    }

                    if (resultList.size > 0) {
                        val intent = Intent(this, ScannerTextResultActivity::class.java)
                        intent.putExtra("data", resultList)
                        startActivity(intent)
                    }

                })

        // Same collection rule as text results, leading to the grid result screen.
        viewModel.gridResultsLiveData
                .observe(this, Observer { results ->

                    DialogUtils.dismissLoadingDialog()

                    val resultList = ArrayList<GridResultEntity>()

                    imageList!!.indices.forEach {
                        if (results!![it] != null) {
                            resultList.add(results[it]!!)
                        }
                    }

                    if (resultList.size > 0) {
                        val intent = Intent(this, ScannerGridResultActivity::class.java)
                        intent.putExtra("data", resultList)
                        startActivity(intent)
                    }

                })

        // Every index emission requests a fresh token, and that token's observer then sends the
        // per-page requests again for the current type.
        viewModel.indexLiveData
                .observe(this, Observer {
                    viewModel.requestToken(type)
                })

        // Any reported error ends the loading state and shows its message.
        viewModel.errorMessage.observe(this, Observer {
            DialogUtils.dismissLoadingDialog()
            ToastUtil.showToastText(it.msg)
        })

    }

    /**
     * Decodes the file and rotates it to the absolute angle on the IO dispatcher, then returns to
     * Main to dismiss the dialog. Only if decoding succeeded does it store the new degree and
     * replace the adapter's bitmap at position; on failure the stored degree stays as it was. Runs
     * in lifecycleScope, so it is cancelled with the activity.
     */
    private fun rotateBitmap(path: String, degree: Int, position: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            // decode and rotate off the main thread
            val bitmap = withContext(Dispatchers.IO) {
                val oldBitmap = BitmapFactory.decodeFile(path)
                if (oldBitmap != null) {
                    ImageUtil.rotateBitmap(oldBitmap, degree)
                } else {
                    null
                }
            }
            DialogUtils.dismissLoadingDialog()
            if (bitmap != null) {
                // The degree is stored only after success, so the saved angle always matches the
                // image on screen.
                scannerPreviewAdapter!!.data[position].degree = degree
                scannerPreviewAdapter?.updateBitmap(bitmap, position)
            }
        }
    }

    private fun imageToPdf() {
        // Disposes an earlier conversion still running, so only the latest one reaches the
        // callbacks.
        imageToPdfDisposable.let {
            if (it != null) {
                if (!it.isDisposed) {
                    it.dispose()
                }
            }
        }

        imageToPdfDisposable = Observable.create<String> {

            val pdfDocument = PdfDocument()

            // The document is closed after it is written, and also when an exception ends the
            // conversion early (the error goes to the error callback).
            try {
                val options = BitmapFactory.Options()
                // Asks BitmapFactory to return mutable bitmaps for each decoded page.
                options.inMutable = true
                imageList!!.indices.forEach { index ->
                    var bitmap = BitmapFactory.decodeFile(imageList!![index].cropPath, options)

                    if (imageList!![index].degree != 0) {
                        // Pages at degree 0 skip rotation; others are rotated by their stored
                        // absolute angle before scaling.
                        bitmap = ImageUtil.rotateBitmap(bitmap, imageList!![index].degree)
                    }

                    // Every page is scaled to width 720, and the PDF page is sized to the scaled
                    // bitmap and numbered from 1 (index + 1).
                    bitmap = Util.scaleBitmapToWidth(bitmap, 720)

                    val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, index + 1).create()

                    val page = pdfDocument.startPage(pageInfo)

                    val canvas = page.canvas

                    canvas.drawBitmap(bitmap, 0f, 0f, null)

                    pdfDocument.finishPage(page)


                }
                val dir = File(Constant.instance.pdfDir)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                // The file name is made unique by the current time in milliseconds, e.g. "pdf"
                // followed by the millis and ".pdf", inside the PDF directory.
                val pdfPath = "$dir${File.separator}pdf${System.currentTimeMillis()}.pdf"
                val pdfFile = File(pdfPath)
                FileOutputStream(pdfFile).use { fos ->
                    pdfDocument.writeTo(fos)
                }

                // Emits the single absolute path of the written file to the success callback.
                it.onNext(pdfFile.absolutePath)
            } finally {
                pdfDocument.close()
            }

        }.compose(RxUtils.ioToMain())
                .subscribe({
                    // On success, ends the loading state and opens the result screen with the PDF
                    // path.
                    DialogUtils.dismissLoadingDialog()
                    ImageToPdfResultActivity.start(this@ScannerPreviewActivity, it)
                }, {
                    DialogUtils.dismissLoadingDialog()
                    ToastUtil.showToastText(it.message.toString())
                })


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK leaves the list and pages untouched.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                SORT_REQ -> {
                    data?.let {
                        val result = it.getParcelableArrayListExtra<ScannerInfoEntity>("data")
                        if (result != null) {
                            // Later crop, recognition and PDF steps read imageList, so replacing
                            // it makes them follow the new order. currentPage keeps its index and
                            // now points to whichever page sits there.
                            imageList = result
                            scannerPreviewAdapter?.setNewData(result)
                        }
                    }
                }

                CROP_REQ -> {
                    data?.let {
                        // A missing position defaults to the first page.
                        val position = it.getIntExtra("position", 0)
                        val path = it.getStringExtra("path")
                        scannerPreviewAdapter!!.data[position].cropPath = path
                        // The returned crop file is treated as unrotated, so later rotations start
                        // again from 0 against the new file.
                        scannerPreviewAdapter!!.data[position].degree = 0
                        scannerPreviewAdapter!!.notifyItemChanged(position)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes a pending conversion so its callbacks do not run after the activity is gone.
        imageToPdfDisposable?.dispose()
    }

}
