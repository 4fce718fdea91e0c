/*
 * Generic response wrapper whose code starts at -1, so success() stays false until code is set to
 * 0.
 */
package com.caldanex.scanner.entity

class BaseResponse<T> {

    var data: T? = null
    var error: ErrorEntity? = null
    var code = -1
    var message: String = ""

    fun success() = code == 0
}
