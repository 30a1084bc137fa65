/*
 * What a caller of the SDK hands to startDetect: detectResult receives the images of a finished run
 * in capture order (one per page), error receives the code and message of a run that stopped.
 */
package com.miterio.cgimagerecognitionsdk.sdk;

import com.miterio.cgimagerecognitioncore.control.CGImage;

public interface DetectCallBack {

    void detectResult(CGImage[] cgImages);

    void error(int code, String msg);
}
