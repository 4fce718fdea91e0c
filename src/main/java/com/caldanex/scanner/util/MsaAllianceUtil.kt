/*
 * Starts the MdidSdkHelper SDK and, once the SDK reports an IdSupplier, saves its oaid string with
 * SpUtil under the key "oaid".
 */
package com.caldanex.scanner.util

import android.content.Context
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier

object MsaAllianceUtil {

    fun initSdk(context: Context?) {
        try {
            MdidSdkHelper.InitSdk(context, true, object : IIdentifierListener {
                override fun OnSupport(isSupport: Boolean, idSupplier: IdSupplier?) {
                    // A null supplier stores nothing.
                    if (idSupplier == null) {
                        return
                    }
                    val oaid: String = idSupplier.oaid
                    idSupplier.vaid
                    idSupplier.aaid
                    SpUtil.putString("oaid", oaid)
                }
            })
        } catch (e: Throwable) {
            // Any Throwable from starting the SDK is printed and swallowed, so the caller goes on
            // without an oaid.
            e.printStackTrace()
        }
    }
}
