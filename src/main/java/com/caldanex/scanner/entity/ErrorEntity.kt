package com.caldanex.scanner.entity

class ErrorEntity {
    var code = 0
    private var message: String? = null

    var ex_code = 0

    fun getMessage(): String? = message

    // Returns this instance so calls can be chained
    fun setMessage(message: String?): ErrorEntity {
        this.message = message
        return this
    }
}
