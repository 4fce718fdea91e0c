/*
 * Fans payment outcomes out across the process. PayUtils calls notifySuccess, notifyCancel or
 * notifyFailure, and each registered PayResultListener gets the matching call in registration
 * order.
 */
package com.caldanex.scanner.util

import java.util.ArrayList

class PayListenerUtils private constructor() {
    private val listeners: ArrayList<PayResultListener> = ArrayList()

    companion object {
        private var instance: PayListenerUtils? = null

        // Synchronized so that two threads cannot both create an instance.
        @Synchronized
        fun getInstance(): PayListenerUtils {
            if (instance == null) {
                instance = PayListenerUtils()
            }
            return instance!!
        }
    }

    fun notifyCancel() {
        // Listeners must not add or remove themselves from inside these callbacks, because
        // changing the ArrayList during the for-each throws ConcurrentModificationException.
        for (listener in listeners) {
            listener.onCancel()
        }
    }

    fun notifyFailure() {
        for (listener in listeners) {
            listener.onFailure()
        }
    }

    fun addListener(listener: PayResultListener) {
        // The check uses equals, so registering the same listener twice still yields one callback
        // per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    fun notifySuccess() {
        for (listener in listeners) {
            listener.onSuccess()
        }
    }

    fun removeListener(listener: PayResultListener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

}
