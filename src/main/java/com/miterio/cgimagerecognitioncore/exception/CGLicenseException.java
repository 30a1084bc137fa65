/*
 * CGException raised when the licence is missing a section or does not permit the requested
 * detect core and type; it carries the error code and message like its parent.
 */
package com.miterio.cgimagerecognitioncore.exception;

public class CGLicenseException extends CGException {

    public CGLicenseException(int errorCode, String message) {
        super(errorCode, message);
    }
}
