package com.veldavan.face.camera;

/**
 * Answer of an asynchronous camera call, on the main thread.
 */
public interface ICamCallback<T> {
    void onResult(T result);
}
