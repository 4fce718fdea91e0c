package com.caldanex.scanner.config

import com.caldanex.scanner.app.App
import java.io.File

/**
 * App folders and resource-server files. Every folder ends with a separator, so callers join file
 * names straight onto it. The folders live in the app's external files dir (the storage callers
 * check for and ask permission for), or in the internal files dir when no external one is mounted.
 */
object Constant {
    /** Lets callers write Constant.instance.x (Java: Constant.instance.getX()). */
    @JvmField
    val instance = this

    private val rootDir: String
        get() = (App.context.getExternalFilesDir(null) ?: App.context.filesDir).absolutePath + File.separator

    val imagesDir: String get() = rootDir + "images" + File.separator
    val pdfDir: String get() = rootDir + "pdf" + File.separator
    val apkDir: String get() = rootDir + "apk" + File.separator
    val excelDir: String get() = rootDir + "excel" + File.separator
    val wordDir: String get() = rootDir + "word" + File.separator
    val txtDir: String get() = rootDir + "txt" + File.separator

    /** OCR accounts (client_id/client_secret pairs) */
    val accountConfigPath = Api.RESOURCE_URL + "account_config.json"
    val appConfigPath = Api.RESOURCE_URL + "app_config.json"
    val updateConfigPath = Api.RESOURCE_URL + "update_config.json"
}
