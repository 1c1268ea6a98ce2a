package com.kakao.network.callback;

import com.kakao.network.ErrorResult;

/** Stand-in for the Kakao share SDK's response callback (an AAR). */
public abstract class ResponseCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onFailure(ErrorResult errorResult);
}
