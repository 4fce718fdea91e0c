/*
 * Builds shareable URIs for app files and prepares intents that pass them to other apps. From
 * Android 7.0 it uses a FileProvider content URI plus read (and optionally write) grant flags.
 * Below 7.0 it uses a plain file URI with no flags. setFileDataAndType combines getFileUri with
 * setUriDataAndType.
 */
package com.caldanex.scanner.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

object FileProvider7 {
  /**
   * android7.0以上授权，文件共享
   */
  @JvmStatic
  fun getFileUri(context: Context, file: File): Uri {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      getUriForFileProvider(context, file) //共享权限
    } else {
      Uri.fromFile(file)
    }
  }

  private fun getUriForFileProvider(context: Context, file: File): Uri {
    // The authority must match the FileProvider declared in the manifest. FileProvider throws
    // IllegalArgumentException for a file outside its configured paths.
    return FileProvider.getUriForFile(
      context,
      context.packageName + ".fileprovider",
      file
    )
  }

  fun grantIntentUriPermission(
    context: Context,
    intent: Intent,
    uri: Uri?,
    writable: Boolean
  ) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      var intentFlag = Intent.FLAG_GRANT_READ_URI_PERMISSION
      if (writable) {
        intentFlag = intentFlag or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      }
      intent.addFlags(intentFlag)
      // Grants go to every activity that resolves the intent in its current state, so set the
      // intent's action, data and type before calling this.
      val resInfoList = context.packageManager
        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
      for (info in resInfoList) {
        context.grantUriPermission(
          info.activityInfo.packageName,
          uri,
          intentFlag
        )
      }
    }
  }

  fun addGrantFlags(intent: Intent, writable: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      var intentFlag = Intent.FLAG_GRANT_READ_URI_PERMISSION
      if (writable) {
        intentFlag = intentFlag or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      }
      intent.addFlags(intentFlag)
    }
  }

  fun setFileDataAndType(
    context: Context,
    intent: Intent,
    type: String?,
    file: File,
    writable: Boolean
  ) {
    setUriDataAndType(
      intent,
      type,
      FileProvider7.getFileUri(context, file),
      writable
    )
  }

  fun setUriDataAndType(
    intent: Intent,
    type: String?,
    uri: Uri?,
    writable: Boolean
  ) {
    // Both branches set data and type, replacing any the intent already had; only the grant flags
    // depend on the Android version.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      intent.setDataAndType(uri, type)
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      if (writable) {
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
      }
    } else {
      intent.setDataAndType(uri, type)
    }
  }
}
