package com.caldanex.scanner.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 行索引实体
 */
@Parcelize
data class WordIdxEntity(
    // 识别结果中的索引集合
    var words_result_idx: MutableList<Int>
) : Parcelable
