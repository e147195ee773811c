package com.veldavan.face.verify;

/**
 * The host's OCR result callback, handed on to the OCR module (reached by class name).
 */
public interface IOcrResultCallback {
}
