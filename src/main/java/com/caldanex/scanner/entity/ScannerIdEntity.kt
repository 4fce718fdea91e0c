/*
 * Parcelable pair of nullable client_id and client_secret strings, both defaulting to null.
 */
package com.caldanex.scanner.entity

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ScannerIdEntity(
    var client_id: String? = null,
    var client_secret: String? = null
) : Parcelable
