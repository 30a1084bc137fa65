/*
 * Receives a recognizer's outcome: success with the result text, or error with a code and a
 * message.
 */
package com.miterio.cgimagerecognitioncore.control.recognizer;

public interface CGRecognizerCallback {
    void success(String result);

    void error(int code, String message);
}
