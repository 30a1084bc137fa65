/*
 * The CGImage that the border and MRZ detectors create once and refill on every frame. It adds
 * nothing to CGImage; callers receive it as a CGImage.
 */
package com.miterio.cgimagerecognitioncore.control;

public class CGImageDebug extends CGImage {
}
