/*
 * Lets the user adjust the crop of one image and returns the cropped result to the screen that
 * opened it. initViews reads type, path, position and rotation from the intent, sets the title,
 * wires the buttons, starts observing the view model and then shows the rotated image. Saving
 * passes the cropped bitmap to the view model. When imagePathLiveData emits, the new path goes
 * back with the unchanged position as RESULT_OK, and the activity finishes.
 */
package com.caldanex.scanner.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.caldanex.scanner.R
import com.caldanex.scanner.app.BaseActivity
import com.caldanex.scanner.datareport.DataReportUtil
import com.caldanex.scanner.util.ImageUtil
import com.caldanex.scanner.util.safeClick
import com.caldanex.scanner.viewmodels.ScannerPreviewViewModel
import kotlinx.android.synthetic.main.activity_crop.*

/**
 * 二次裁剪页面
 */
class CropActivity : BaseActivity() {

    private var imagePath: String? = null
    // Not used for cropping; it is only echoed back in the result.
    private var position: Int = 0
    // Rotation applied to the decoded image before it is shown for cropping.
    private var degree = 0
    //0 表格 1 文字 2 图转PDF
    private var type = 0

    private val viewModel by lazy {
        ViewModelProvider(this).get(ScannerPreviewViewModel::class.java)
    }

    override fun getLayoutId(bundle: Bundle?): Int {
        return R.layout.activity_crop
    }

    // Decodes the file again and rotates it on every call, so the auto-identify button restarts
    // from the original image.
    private fun autoCrop() {
        val bitmap = BitmapFactory.decodeFile(imagePath)
        val rotateBitmap = ImageUtil.rotateBitmap(bitmap, degree)
        ivCrop.setImageToCrop(rotateBitmap)
    }

    private fun initListeners() {

        ivBack.safeClick {
            finish()
        }

        tvAutoIdentify.setOnClickListener {
            autoCrop()
            DataReportUtil.reportEventFull("app_crop_auto_click", "app_crop_page")
        }

        tvSave.setOnClickListener{
            //裁剪
            viewModel.saveBitmap(ivCrop.crop())
            DataReportUtil.reportEventFull("app_crop_save_click", "app_crop_page")
        }

        tvFullCrop.safeClick {
            ivCrop.setFullImgCrop()
        }
    }



    private fun observeCropResult() {
        // Each emitted path ends the screen, so one save returns one result.
        viewModel.imagePathLiveData.observe(this) {
            //裁剪结果
            val intent = Intent(this@CropActivity, ScannerPreviewActivity::class.java)
            intent.putExtra("path", it)
            intent.putExtra("position", position)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initTitle() {
        // Any type other than 0, 1 or 2 leaves the layout's title text as it is.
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
    }

    override fun initViews(bundle: Bundle?) {
        type = intent.getIntExtra("type", 0)
        imagePath = intent.getStringExtra("path")
        position = intent.getIntExtra("position", 0)
        degree = intent.getIntExtra("degree", 0)
        initTitle()
        initListeners()
        // The observer is registered before the image is shown, so a save can never emit
        // unobserved.
        observeCropResult()
        autoCrop()
    }

}
