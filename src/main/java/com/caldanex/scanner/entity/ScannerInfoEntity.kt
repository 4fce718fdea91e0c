/*
 * Parcelable scan record whose fields all have defaults, so it can be built with no arguments.
 */
package com.caldanex.scanner.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ScannerInfoEntity(
    var cropPath: String? = null,
    var path: String? = null,
    var fileName: String? = null,
    var degree: Int = 0
): Parcelable
