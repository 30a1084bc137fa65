/*
 * Checked exception that carries a numeric error code with its message; the code stays -1 unless
 * the (int, String) constructor is used.
 */
package com.miterio.cgimagerecognitioncore.exception;

public class CGException extends Exception {

    public int errorCode = -1;

    public CGException() {
        super();
    }

    public CGException(Throwable throwable) {
        super(throwable);
    }

    public CGException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
