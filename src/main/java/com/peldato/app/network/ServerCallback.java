/*
 * Receives either a typed success result or a MatrixServerError.
 */
package com.peldato.app.network;

public interface ServerCallback<T> {
    void onSuccess(T response);
    void onError(MatrixServerError error);
}
