package com.caldanex.scanner.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 文字识别结果实体类
 */
@Parcelize
data class TextResultEntity(
    // 日志ID
    var log_id: String? = null,
    // 每一段所含行索引的集合
    var paragraphs_result: List<WordIdxEntity>,
    // 识别结果
    var words_result: List<WordsEntity>?,
    // 错误代码
    var error_code: Int = 0,
    // 错误信息
    var error_msg: String? = null
) : Parcelable
