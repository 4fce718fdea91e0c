/*
 * RxJava observer base that prints errors and shows them to the user as a toast; subclasses supply
 * onSubscribe and onNext, and completion does nothing.
 */
package com.caldanex.scanner.http;

import com.caldanex.scanner.util.ToastUtil;

import io.reactivex.Observer;

public abstract class HttpSubscriber<T> implements Observer<T> {
    @Override
    public void onError(Throwable throwable) {
        throwable.printStackTrace();
        ToastUtil.INSTANCE.showToastText(ResponseErrorUtil.INSTANCE.getErrorMessage(throwable));
    }

    @Override
    public void onComplete() {

    }

}
