package com.caldanex.scanner.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 解析到的文字实体
 */
@Parcelize
data class WordsEntity (
    // 分析出来的字符串
    var words: String? = null
) : Parcelable
