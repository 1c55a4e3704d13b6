/*
 * Receives a result: the data on success, or an error message otherwise.
 */
package com.valrivex.datacollector.utils;

import androidx.annotation.Keep;

@Keep
public interface ResponseCallback<T> {
    void onSuccess(T data);

    void onError(String message);
}
