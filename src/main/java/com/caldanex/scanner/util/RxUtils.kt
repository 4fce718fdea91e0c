package com.caldanex.scanner.util

import com.caldanex.scanner.entity.ApiException
import com.caldanex.scanner.entity.BaseResponse
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object RxUtils {

    fun <T> applySchedulers(): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream ->
            upstream.K5(Schedulers.d())
                    .K5(AndroidSchedulers.mainThread())
                    .c4(AndroidSchedulers.mainThread())
        }
    }

    /**
     * Unwraps a response: a successful one emits its data, and any other becomes an error. A
     * successful response must carry non-null data, or the !! throws.
     */
    fun <T> transformer(): ObservableTransformer<BaseResponse<T>, T> {
        return ObservableTransformer { upstream ->
            upstream.m2 { result ->
                if (result.success()) {
                    Observable.just(result.data!!)
                } else {
                    // Keeps the server's error text and code so subscribers can tell failures
                    // apart.
                    Observable.error(ApiException(result.error, result.code))
                }
            }
        }
    }
}
