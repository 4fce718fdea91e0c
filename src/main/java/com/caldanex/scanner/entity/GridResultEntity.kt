/*
 * Parcelable holder for one result, a log id, an error code and message, and a file path and name.
 */
package com.caldanex.scanner.entity

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class GridResultEntity(
    var result: Result? = null,
    var log_id: String? = null,
    var error_code: Int = 0,
    var error_msg: String? = null,
    var file_path: String? = null,
    var file_name: String? = null
) : Parcelable {

    /**
     * The nested Result is also Parcelable, so it can be written into the outer parcel, and it
     * carries result data, a percent and a return code and message.
     */
    @Parcelize
    data class Result(
        var result_data: String? = null,
        var percent: Int = 0,
        var ret_code: Int = 0,
        var ret_msg: String? = null
    ) : Parcelable
}
