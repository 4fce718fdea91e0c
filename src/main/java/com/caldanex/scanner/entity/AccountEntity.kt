/*
 * Parcelable holder pairing an Int code with a nullable, mutable list of ScannerIdEntity entries.
 */
package com.caldanex.scanner.entity

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class AccountEntity(
    var code: Int = 0,
    var data: MutableList<ScannerIdEntity>? = null
) : Parcelable
