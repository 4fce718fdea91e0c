/*
 * Runs the scanner's camera screen: a CameraX preview with photo capture, album picking and three
 * tabbed modes whose index is kept in scanMode. In the PDF tab, captured or picked images build up
 * in pictureList until the confirm button is pressed. In the other tabs, each photo or pick is
 * sent on at once. Either way compressAndPreview compresses the paths with Luban on the IO
 * dispatcher, wraps the results in ScannerInfoEntity objects and starts ScannerPreviewActivity
 * with the tab index. scanMode and pdfMode are written only by the tab listener and are read by
 * the capture, pick and result paths.
 */
package com.caldanex.scanner.ui.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.tabs.TabLayout
import com.caldanex.scanner.R
import com.caldanex.scanner.app.BaseActivity
import com.caldanex.scanner.config.Constant
import com.caldanex.scanner.datareport.DataReportUtil
import com.caldanex.scanner.entity.ScannerInfoEntity
import com.caldanex.scanner.util.DialogUtils
import com.caldanex.scanner.util.ToastUtil
import com.caldanex.scanner.util.VersionTools
import com.caldanex.scanner.util.click
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import java.io.File
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import top.zibin.luban.Luban

class MainActivity : BaseActivity() {

    companion object {
        /**
         * Request code for the Matisse picker, checked again in onActivityResult to pick out its
         * result.
         */
        const val IMAGE_SELECT_REQ = 111
    }

    /**
     * Stays null until the camera provider callback in startCamera runs, so a capture tapped
     * before then returns without doing anything.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * True only while the PDF tab is selected; it decides whether a saved photo joins the batch or
     * is previewed at once.
     */
    private var pdfMode = false
    /**
     * Time of the last back press that showed the exit hint; 0 means the first press always shows
     * the hint.
     */
    private var lastBackPressTime = 0L
    private var flashMode = ImageCapture.FLASH_MODE_OFF
    private var gridLineVisible = true
    /**
     * Tab index 0–2, sent to the preview screen as "type"; it starts at 1, so the text tab is the
     * first one selected.
     */
    private var scanMode = 1
    /**
     * Absolute paths of the PDF batch; the click handlers refuse new pages once it holds 30.
     */
    private var pictureList = ArrayList<String>()

    override fun getLayoutId(bundle: Bundle?): Int = R.layout.activity_main

    override fun initViews(bundle: Bundle?) {
        startCamera()
        setupTabs()
        updateCameraControls()
        setupClickListeners()
        VersionTools.checkVersion(this, true)
    }

    // ----- Tab 初始化 -----
    private fun setupTabs() {
        tab_layout.addTab(tab_layout.newTab().setText("表格识别"))
        tab_layout.addTab(tab_layout.newTab().setText("文字识别"))
        tab_layout.addTab(tab_layout.newTab().setText("图片转PDF"))
        tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // The position is stored as it is, so the tab order above must match the 0, 1 and
                // 2 branches below.
                scanMode = tab!!.position
                when (scanMode) {
                    0 -> {
                        pdfMode = false
                        DataReportUtil.reportEvent("app_main_scanner_grid_click", "app_main_page")
                    }
                    1 -> {
                        pdfMode = false
                        DataReportUtil.reportEvent("app_main_scanner_text_click", "app_main_page")
                    }
                    2 -> {
                        pdfMode = true
                        DataReportUtil.reportEvent("app_main_scanner_pdf_click", "app_main_page")
                    }
                }
                // Leaving the PDF tab hides the confirm button and count but keeps pictureList, so
                // the batch shows again on return.
                updateConfirmButton()
            }
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })
        // This is called after the listener is attached and with a tab other than the first, which
        // is auto-selected by the first addTab. So onTabSelected runs once here and sets pdfMode
        // and the button for the starting tab.
        tab_layout.selectTab(tab_layout.getTabAt(scanMode))
    }

    // ----- 摄像头前端控制初始化 -----
    private fun updateCameraControls() {
        // Brings the icons and grid overlay in line with the starting field values; the click
        // handlers keep them in step afterwards.
        if (flashMode == ImageCapture.FLASH_MODE_OFF) {
            flash_iv.setImageResource(R.mipmap.camera_flash_close)
        } else {
            flash_iv.setImageResource(R.mipmap.camera_flash_open)
        }
        if (gridLineVisible) {
            grid_line_iv.setImageResource(R.mipmap.camera_grid_line_open)
            grid_line_view.visibility = View.VISIBLE
        } else {
            grid_line_iv.setImageResource(R.mipmap.camera_grid_line_close)
            grid_line_view.visibility = View.GONE
        }
    }

    // ----- CameraX 启动 -----
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so viewFinder and imageCapture are touched only
        // on the main thread.
        cameraProviderFuture.addListener(Runnable {
            val cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(viewFinder.surfaceProvider)
            }
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            imageCapture = ImageCapture.Builder().build()
            try {
                // Clears any earlier use cases so that binding preview and capture again does not
                // clash with a previous binding.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
            } catch (e: Exception) {
                Timber.e(e, "Camera bind failed")
                ToastUtil.showToastText("相机启动失败")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    // ----- 拍照保存 -----
    private fun takePhoto() {
        val imageCapture = imageCapture ?: return
        // Flash is applied per shot, so a toggle takes effect at the next capture rather than
        // changing the bound use case.
        imageCapture.setFlashMode(flashMode)
        val photoDir = File(Constant.instance.imagesDir)
        if (!photoDir.exists()) photoDir.mkdirs()
        // The name comes from the current milliseconds, which keeps photos taken in different
        // milliseconds in separate files.
        val photoFile = File(Constant.instance.imagesDir, "scanner${System.currentTimeMillis()}.png")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
        imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                // pdfMode is read when the save finishes, not when the button was pressed.
                if (pdfMode) {
                    take_photo_success_iv.visibility = View.VISIBLE
                    // Shows a brief 100 ms mark to confirm that a page was added to the batch.
                    take_photo_success_iv.postDelayed({ take_photo_success_iv.visibility = View.GONE }, 100)
                    pictureList.add(photoFile.absolutePath)
                    updateConfirmButton()
                } else {
                    compressAndPreview(listOf(photoFile.absolutePath))
                }
            }
            override fun onError(exception: ImageCaptureException) {
                Timber.e("Photo capture failed: ${exception.message}")
            }
        })
    }

    // ----- 压缩并跳转预览页 -----
    private fun compressAndPreview(paths: List<String>) {
        DialogUtils.showLoadingWithMessage(this, "正在处理中...")
        // Starts on Main, moves only the Luban work to IO, then returns to Main for the dialog and
        // navigation; lifecycleScope ends the job if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            val fileList = withContext(Dispatchers.IO) {
                Luban.with(this@MainActivity)
                    .setTargetDir(Constant.instance.imagesDir)
                    .load(paths)
                    .get()
            }
            val list = ArrayList<ScannerInfoEntity>()
            fileList.forEach { file ->
                list.add(ScannerInfoEntity().apply {
                    path = file.absolutePath
                    cropPath = file.absolutePath
                })
            }
            DialogUtils.dismissLoadingDialog()
            startActivity(Intent(this@MainActivity, ScannerPreviewActivity::class.java).apply {
                // Passes the tab index (0 table, 1 text, 2 PDF) so the preview screen knows which
                // processing was chosen.
                putExtra("type", scanMode)
                putExtra("data", list)
            })
            // The batch is cleared only when it was the input (a single photo or pick leaves it
            // as it is), and only after the preview screen has been started. The Luban result has
            // already been read by this point.
            if (paths === pictureList) pictureList.clear()
            // After the batch is cleared, this hides the confirm button and count.
            updateConfirmButton()
        }
    }

    // ----- 更新 PDF 多拍确认按钮 -----
    private fun updateConfirmButton() {
        // The button appears only in PDF mode with at least one page, and the count shows the
        // current batch size.
        if (pdfMode && pictureList.isNotEmpty()) {
            camera_confirm_tv.visibility = View.VISIBLE
            picture_number_tv.visibility = View.VISIBLE
            picture_number_tv.text = pictureList.size.toString()
        } else {
            camera_confirm_tv.visibility = View.GONE
            picture_number_tv.visibility = View.GONE
        }
    }

    // ----- 各按钮点击 -----
    private fun setupClickListeners() {
        picture_select_iv.click {
            // The shared 30-page cap is checked before the picker opens, in every mode.
            if (pictureList.size >= 30) {
                ToastUtil.showToastText("已达上限")
                return@click
            }
            // In PDF mode the picker allows only what is left under the cap; for example, 12 pages
            // in the batch gives 18. Other modes allow one image.
            val maxSelectable = if (scanMode == 2) 30 - pictureList.size else 1
            Matisse.from(this)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.WEBP))
                .showSingleMediaType(true)
                .theme(R.style.ImageSelectStyle)
                .countable(true)
                .maxSelectable(maxSelectable)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .originalEnable(true)
                .thumbnailScale(0.85f)
                .imageEngine(GlideEngine())
                .forResult(IMAGE_SELECT_REQ)
            DataReportUtil.reportEvent("app_main_select_picture_click", "app_main_page")
        }

        camera_capture_button.click {
            // The same cap applies to the shutter, since in PDF mode every capture adds one path.
            if (pictureList.size >= 30) {
                ToastUtil.showToastText("已达上限")
                return@click
            }
            takePhoto()
            DataReportUtil.reportEvent("app_main_camera_capture_click", "app_main_page")
        }

        flash_iv.click {
            // Switches only between OFF and ON; the new value is applied by takePhoto at the next
            // capture.
            if (flashMode == ImageCapture.FLASH_MODE_OFF) {
                flashMode = ImageCapture.FLASH_MODE_ON
                flash_iv.setImageResource(R.mipmap.camera_flash_open)
            } else {
                flashMode = ImageCapture.FLASH_MODE_OFF
                flash_iv.setImageResource(R.mipmap.camera_flash_close)
            }
            DataReportUtil.reportEvent("app_main_flash_click", "app_main_page")
        }

        grid_line_iv.click {
            // Toggles the flag together with both the icon and the overlay, so
            // updateCameraControls is not needed here.
            if (gridLineVisible) {
                gridLineVisible = false
                grid_line_iv.setImageResource(R.mipmap.camera_grid_line_close)
                grid_line_view.visibility = View.GONE
            } else {
                gridLineVisible = true
                grid_line_iv.setImageResource(R.mipmap.camera_grid_line_open)
                grid_line_view.visibility = View.VISIBLE
            }
            DataReportUtil.reportEvent("app_main_grid_line_click", "app_main_page")
        }

        camera_confirm_tv.click {
            // Passes the pictureList object itself; the identity check in compressAndPreview
            // relies on this to clear the batch afterwards.
            compressAndPreview(pictureList)
            DataReportUtil.reportEvent("app_main_camera_multi_click", "app_main_page")
        }

        ivSetting.click {
            startActivity(Intent(this@MainActivity, SettingActivity::class.java))
        }
    }

    // ----- 相册选择结果回调 -----
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_SELECT_REQ) {
            val selectedPaths = Matisse.obtainPathResult(data)
            // In PDF mode the picks join the batch, which maxSelectable kept within 30; in other
            // modes a single pick is previewed at once.
            if (scanMode == 2) {
                pictureList.addAll(selectedPaths)
                updateConfirmButton()
            } else {
                compressAndPreview(selectedPaths)
            }
        }
    }

    // ----- 双击退出 -----
    override fun onBackPressed() {
        // Pressing at 10000 ms shows the hint; a second press at 11500 ms (1500 ≤ 2000) exits, but
        // one at 12500 ms shows the hint again.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis()
            ToastUtil.showToastText("再按一次退出")
        } else {
            super.onBackPressed()
        }
    }
}
