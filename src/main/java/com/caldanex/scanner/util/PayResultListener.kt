/*
 * Callback contract for a payment's outcome, fired by PayListenerUtils.
 */
package com.caldanex.scanner.util

interface PayResultListener {
    fun onCancel()
    fun onSuccess()
    fun onFailure()
}
