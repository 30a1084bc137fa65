/*
 * The result screen of the secondary certificate (detect type 101), which has no edit page:
 * DetectFlow.showResult opens it for type 101. It shows the held capture and hands it on, reshoots
 * or cancels exactly as DetectResultActivity does.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_result_activity;

public class DetectSecondaryCertificateResultActivity extends DetectResultActivity {
}
