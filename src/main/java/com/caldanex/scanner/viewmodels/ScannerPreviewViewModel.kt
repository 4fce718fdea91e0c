package com.caldanex.scanner.viewmodels

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.caldanex.scanner.entity.GridResultEntity
import com.caldanex.scanner.entity.ScannerIdEntity
import com.caldanex.scanner.entity.ScannerTokenEntity
import com.caldanex.scanner.entity.TextResultEntity
import com.caldanex.scanner.http.HttpScannerManager
import com.caldanex.scanner.util.FileUtil
import com.caldanex.scanner.util.ImageUtil
import com.caldanex.scanner.util.JsonUtil
import com.caldanex.scanner.util.RxUtils
import com.caldanex.scanner.util.SpUtil
import com.caldanex.scanner.util.Util
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Recognition of the preview's pages with the OCR accounts stored by WelcomeActivity: a token for
 * the current account, then one request per page. Results are kept in page order and posted once
 * every page has answered (a failed page as null). When an account is refused (token or quota),
 * the next account is taken through indexLiveData, whose observer asks for a token again and so
 * resends every page.
 */
class ScannerPreviewViewModel : ViewModel() {

    class ErrorMessage(val msg: String)

    val tokenLiveData = MutableLiveData<ScannerTokenEntity>()
    val textResultsLiveData = MutableLiveData<List<TextResultEntity?>>()
    val gridResultsLiveData = MutableLiveData<List<GridResultEntity?>>()
    /** The account in use; set only when moving to the next one */
    val indexLiveData = MutableLiveData<Int>()
    val errorMessage = MutableLiveData<ErrorMessage>()
    val imagePathLiveData = MutableLiveData<String>()

    private val disposables = CompositeDisposable()
    private var accountIndex = 0
    /** Bumped by every token request and account change, so answers of an older round are dropped */
    private var round = 0
    private var textResults: Array<TextResultEntity?>? = null
    private var gridResults: Array<GridResultEntity?>? = null
    private var answered = 0

    private fun accounts(): List<ScannerIdEntity> {
        val json = SpUtil.getString("baidu_account_list")
        return if (json.isEmpty()) emptyList() else JsonUtil.parseList(json, ScannerIdEntity::class.java)
    }

    /** type: 0 table, 1 text (the mode whose pages the token is for) */
    fun requestToken(type: Int) {
        round++
        val thisRound = round
        if (type == 0) gridResults = null else textResults = null
        val list = accounts()
        if (list.isEmpty()) {
            errorMessage.value = ErrorMessage("没有可用的识别账号，请检查网络后重试")
            return
        }
        if (accountIndex >= list.size) accountIndex = 0
        val account = list[accountIndex]
        disposables.add(HttpScannerManager.getApi()
            .requestScannerToken("client_credentials", account.client_id ?: "", account.client_secret ?: "")
            .compose(RxUtils.ioToMain())
            .subscribe({
                if (thisRound != round) return@subscribe
                if (it.access_token.isNullOrEmpty()) nextAccount() else tokenLiveData.value = it
            }, {
                if (thisRound == round) nextAccount()
            }))
    }

    private fun nextAccount() {
        round++
        accountIndex++
        if (accountIndex < accounts().size) {
            indexLiveData.value = accountIndex
        } else {
            accountIndex = 0
            errorMessage.value = ErrorMessage("识别失败，请稍后重试")
        }
    }

    /** The page's file turned by its degree, as JPEG in base64 */
    private fun imageBase64(path: String, degree: Int): String {
        val bitmap = BitmapFactory.decodeFile(path) ?: throw IllegalArgumentException("cannot decode $path")
        val turned = if (degree % 360 != 0) ImageUtil.rotateBitmap(bitmap, degree) else bitmap
        val out = ByteArrayOutputStream()
        turned.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** Error codes of the OCR service that mean the account (token, quota, rights) is refused */
    private fun isAccountError(code: Int) = code in intArrayOf(4, 6, 14, 17, 18, 19, 100, 110, 111)

    fun postTextIdentify(token: String, path: String, degree: Int, index: Int, count: Int) {
        val thisRound = round
        if (textResults?.size != count) {
            textResults = arrayOfNulls(count)
            answered = 0
        }
        disposables.add(Observable.fromCallable { imageBase64(path, degree) }
            .flatMap { HttpScannerManager.getApi().recognizeAccurateText(token, it, true, false) }
            .compose(RxUtils.ioToMain())
            .subscribe({
                if (thisRound != round) return@subscribe
                if (isAccountError(it.error_code)) return@subscribe nextAccount()
                onTextAnswer(index, if (it.error_code == 0 && it.words_result != null) it else null, it.error_msg)
            }, {
                if (thisRound == round) onTextAnswer(index, null, it.message)
            }))
    }

    private fun onTextAnswer(index: Int, result: TextResultEntity?, error: String?) {
        val results = textResults ?: return
        results[index] = result
        if (++answered < results.size) return
        textResults = null
        textResultsLiveData.value = results.toList()
        if (results.all { it == null }) errorMessage.value = ErrorMessage("识别失败：${error ?: "未知错误"}")
    }

    fun postGridIdentify(token: String, path: String, degree: Int, index: Int, count: Int) {
        val thisRound = round
        if (gridResults?.size != count) {
            gridResults = arrayOfNulls(count)
            answered = 0
        }
        val time = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
        val fileName = if (count > 1) "表格识别_${time}_${index + 1}" else "表格识别_$time"
        disposables.add(Observable.fromCallable { imageBase64(path, degree) }
            .flatMap { HttpScannerManager.getApi().recognizeFormOcr(token, it, true, "excel") }
            .map {
                // the table comes back as the URL of its spreadsheet, which is downloaded to excelDir
                val url = it.result?.result_data
                if (it.error_code == 0 && !url.isNullOrEmpty()) {
                    val filePath = FileUtil.downloadExcelFile(url, fileName)
                    if (!filePath.isNullOrEmpty()) {
                        it.file_path = filePath
                        it.file_name = fileName
                    }
                }
                it
            }
            .compose(RxUtils.ioToMain())
            .subscribe({
                if (thisRound != round) return@subscribe
                if (isAccountError(it.error_code)) return@subscribe nextAccount()
                onGridAnswer(index, if (it.file_path != null) it else null, it.error_msg ?: "表格文件下载失败")
            }, {
                if (thisRound == round) onGridAnswer(index, null, it.message)
            }))
    }

    private fun onGridAnswer(index: Int, result: GridResultEntity?, error: String?) {
        val results = gridResults ?: return
        results[index] = result
        if (++answered < results.size) return
        gridResults = null
        gridResultsLiveData.value = results.toList()
        if (results.all { it == null }) errorMessage.value = ErrorMessage("识别失败：${error ?: "未知错误"}")
    }

    /** Saves the cropped page as a new JPEG in imagesDir and posts its path. */
    fun saveBitmap(bitmap: Bitmap?) {
        if (bitmap == null) {
            errorMessage.value = ErrorMessage("裁剪失败")
            return
        }
        disposables.add(Observable.fromCallable { Util.saveBitmapToFile(bitmap).absolutePath }
            .compose(RxUtils.ioToMain())
            .subscribe({ imagePathLiveData.value = it }, { errorMessage.value = ErrorMessage("保存失败：${it.message}") }))
    }

    override fun onCleared() {
        disposables.clear()
    }
}
