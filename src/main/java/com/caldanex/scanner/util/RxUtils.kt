package com.caldanex.scanner.util

import com.caldanex.scanner.entity.ApiException
import com.caldanex.scanner.entity.BaseResponse
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object RxUtils {

    /** Runs the upstream on the io scheduler. */
    fun <T> ioThread(): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream -> upstream.subscribeOn(Schedulers.io()) }
    }

    /** Delivers the results on the main thread; where the upstream runs is left as it is. */
    fun <T> mainThread(): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream -> upstream.observeOn(AndroidSchedulers.mainThread()) }
    }

    /** Works on the io scheduler and delivers on the main thread. */
    fun <T> ioToMain(): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }
    }

    fun <T> applySchedulers(): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * Unwraps a response: a successful one emits its data, and any other becomes an error. A
     * successful response must carry non-null data, or the !! throws.
     */
    fun <T> transformer(): ObservableTransformer<BaseResponse<T>, T> {
        return ObservableTransformer { upstream ->
            upstream.flatMap { result ->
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
