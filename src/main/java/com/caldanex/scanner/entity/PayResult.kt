package com.caldanex.scanner.entity

/**
 * The map Alipay's payV2 returns: resultStatus (9000 paid, 6001 cancelled ...), result and memo.
 */
class PayResult(rawResult: Map<String?, String?>?) {
    private var resultStatus = ""
    private var result = ""
    private var memo = ""

    init {
        rawResult?.forEach { (key, value) ->
            when (key) {
                "resultStatus" -> resultStatus = value ?: ""
                "result" -> result = value ?: ""
                "memo" -> memo = value ?: ""
            }
        }
    }

    fun getResultStatus(): String = resultStatus

    fun getResult(): String = result

    override fun toString(): String = "resultStatus={$resultStatus};memo={$memo};result={$result}"
}
