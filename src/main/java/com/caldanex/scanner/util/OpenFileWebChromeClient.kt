package com.caldanex.scanner.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

/**
 * X5 chrome client that answers a page's file input (<input type="file">) with the system's file
 * picker and hands the chosen files (or null when cancelled) back to the page.
 */
open class OpenFileWebChromeClient(private val activity: ComponentActivity) : WebChromeClient() {

    private var launcher: ActivityResultLauncher<Intent>? = null
    private var singleCallback: ValueCallback<Uri>? = null
    private var multiCallback: ValueCallback<Array<Uri>>? = null

    override fun openFileChooser(callback: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
        singleCallback?.onReceiveValue(null)
        singleCallback = callback
        choose(acceptType, false)
    }

    override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?, params: WebChromeClient.FileChooserParams?): Boolean {
        multiCallback?.onReceiveValue(null)
        multiCallback = callback
        choose(params?.acceptTypes?.firstOrNull { it.isNotEmpty() }, params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        return true
    }

    private fun choose(acceptType: String?, multiple: Boolean) {
        val type = acceptType?.split(",")?.firstOrNull()?.trim()
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (type.isNullOrEmpty()) "*/*" else type)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        val resultLauncher = launcher ?: activity.activityResultRegistry.register(
            "open_file_chooser_" + hashCode(), ActivityResultContracts.StartActivityForResult()
        ) { onResult(it.resultCode, it.data) }.also {
            launcher = it
            activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) launcher?.unregister()
            })
        }
        try {
            resultLauncher.launch(Intent.createChooser(intent, "选择文件"))
        } catch (e: ActivityNotFoundException) {
            onResult(Activity.RESULT_CANCELED, null)
        }
    }

    private fun onResult(resultCode: Int, data: Intent?) {
        var uris: Array<Uri>? = null
        if (resultCode == Activity.RESULT_OK && data != null) {
            val clip = data.clipData
            uris = if (clip != null && clip.itemCount > 0) Array(clip.itemCount) { clip.getItemAt(it).uri }
            else data.data?.let { arrayOf(it) }
        }
        singleCallback?.onReceiveValue(uris?.firstOrNull())
        singleCallback = null
        multiCallback?.onReceiveValue(uris)
        multiCallback = null
    }
}
