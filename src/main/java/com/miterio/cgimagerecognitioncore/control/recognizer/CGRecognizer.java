/*
 * Base of the recognizers that read a captured card: a recognizer is built on one CGImage, is set
 * up by init from a map of named values (which returns the error code, 0 when ready) and then runs
 * execute, which reports the result to a CGRecognizerCallback.
 */
package com.miterio.cgimagerecognitioncore.control.recognizer;

import com.miterio.cgimagerecognitioncore.control.CGImage;

import java.util.Map;

public abstract class CGRecognizer {
    protected CGImage image;
    /**
     * The code of the last init, 0 when it succeeded.
     */
    protected int errorCode;

    public abstract int init(Map<String, Object> map);

    public abstract void execute(CGRecognizerCallback callback);
}
