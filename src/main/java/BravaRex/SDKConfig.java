/*
 * Holds the settings of one capture session as mutable fields, each starting at a default:
 * Chinese-language prompt and button texts, colour strings, integer timings and codes, flags, and
 * the list of per-page settings. Callers read and change fields one at a time through get, set and
 * is methods that neither validate nor copy, so whatever a setter receives is exactly what the
 * matching getter later returns. No field depends on another, and no call order is required.
 * toString renders the fields into one line for logging or inspection.
 */
package BravaRex;

import com.miterio.cgimagerecognitionsdk.model.PageConfig;

import java.util.ArrayList;

/**
 * Only the implicit no-argument constructor exists, so each new instance starts from the field
 * defaults below and shares no state with other instances, since every field is per instance.
 */
public class SDKConfig {
    /**
     * Default display texts are literal strings set at construction; editing one here changes the
     * default for every new instance, while a setter changes only that instance.
     */
    private String AutoTakeText = "自動拍";
    /**
     * Stored as a plain int with no range check; the setter accepts any value, zero and negatives
     * included.
     */
    private int AutoDetectThreshold =85;
    private String AutoDetectingHint = "尋找證件中";
    private String AutoDetectTimeoutHint = "請對齊偵測框";
    /**
     * The longest default text; toString wraps it in single quotes without escaping, so any quote
     * inside the text would appear unescaped in the output.
     */
    private String AlertMessageVerifyFail = "影像非本證件項目之正/背面影像，請確認拍照證件正反面、清晰度、影像是否切齊證件邊框";
    /**
     * Like the other numeric settings, kept as given, with no unit or bounds defined in this
     * class.
     */
    private int BlackScreenTransparency = 60;
    private int CountDown = 3;
    private int DetectMode = 1;
    /**
     * Colours are held as hex text and never parsed here, so a malformed value is stored as given
     * and this class reports nothing about it.
     */
    private String DetectBorderColor = "#ff82d900";
    /**
     * Bare int code with no named constants or allowed set defined in this class; the same holds
     * for the detect core field below.
     */
    private int DetectType =0;
    private int DetectCore =1;
    private int DetectBorderWidth = 8;
    private String DetectGuideTitle="";
    private String DetectGuideHint = "請將證件對準方框";
    private String DetectGuideHintShadowMessage = "偵測到陰影無法辨識證件";
    private String DetectGuideHintBlurryMessage = "過於模糊無法辨識證件";
    private String DetectGuideHintReflectiveLightMessage = "反光範圍過大無法辨識證件";
    private String DetectGuideHintVerifyFailMessage = "這似乎不是正確的證件類型";
    /**
     * Timeouts, like the countdown above, carry no unit here and are passed through unchanged;
     * zero gets no special handling in this class.
     */
    private int DetectGuideMessageTimeout =2;
    private int DetectHintDisplayTimeout =5;
    /**
     * Defaults to zero; as with every int here, a caller that never sets it gets that default back
     * from the getter.
     */
    private int DetectPageSize = 0;
    private String DetectPreviewGuideHint = "請確認四個端點有對準證件四個角，如沒有對準可手動調整";
    private String EditBorderColor = "#ffffff00";
    private int EditBorderWidth = 8;
    private String EditBorderPointColor = "#8800ff00";
    private String EditBorderPointCoreColor = "#00000000";
    /**
     * Both radii are plain ints stored independently; nothing here ties one to the other.
     */
    private int EditBorderPointRadius = 13;
    private int EditBorderPointCoreRadius = 6;
    private String EditPageGuideTitle ="";
    private String EditPageRetakeText = "重拍";
    private String EditPageFinishText = "完成";
    /**
     * Flags default as written here; primitive booleans can never be null, unlike the list fields.
     */
    private boolean EnableQualityCheck = true;
    private int Mode = 0;
    private String ManualTakeText = "手動拍";
    private String NextStepButtonText = "拍下一張";
    private int OrientationGuideTimeout = 0;
    private int Orientation =1;
    private boolean OrientationGuideEnable = true;
    private String PassportInsideBackgroundColor = "#00000000";
    private String PassportMRZInsideBackgroundColor = "#73B94FFF";
    private String PassportMRZHint = "請對準MRZ區域";
    private String PreviewPageBackText = "重拍";
    /**
     * Has no initial value, so getPages returns null until setPages is called, and code that
     * iterates the result must check for that.
     */
    private ArrayList<PageConfig> Pages;
    /**
     * Also null until set; it holds boxed Integer values, so null elements are possible if the
     * caller adds them.
     */
    private ArrayList<Integer> SecondaryCertificates;
    private boolean SecondaryCertificateKeystoneCorrection = false;
    /**
     * Contains a newline escape, so the stored text spans two lines, and toString output spans two
     * lines as well.
     */
    private String SecondaryCertificateAmendHint = "若辨識錯誤\n請選擇正確證件類型";
    private String ScreenOrientationHint = "請將手機轉至橫式拍照";
    private String ScreenOrientation180Hint = "請將手機轉180度拍照";
    private boolean StayPreviewIfVerifyFail = true;
    /**
     * Written with six hex digits, while most other colour defaults here use eight.
     */
    private String WatermarkColor = "#ff0000";

    /**
     * Getters return the field directly with no fallback, so a text set to null comes back as null
     * rather than as the default.
     */
    public String getAutoTakeText() {
        return AutoTakeText;
    }

    /**
     * Setters assign straight to the field, replacing the default for this instance only; passing
     * null is accepted and later prints as null in toString.
     */
    public void setAutoTakeText(String autoTakeText) {
        AutoTakeText = autoTakeText;
    }

    public int getAutoDetectThreshold() {
        return AutoDetectThreshold;
    }

    /**
     * Any int is accepted; for example, 150 or -1 is stored unchanged and returned as is.
     */
    public void setAutoDetectThreshold(int autoDetectThreshold) {
        AutoDetectThreshold = autoDetectThreshold;
    }

    public String getAutoDetectingHint() {
        return AutoDetectingHint;
    }

    public void setAutoDetectingHint(String autoDetectingHint) {
        AutoDetectingHint = autoDetectingHint;
    }

    public int getBlackScreenTransparency() {
        return BlackScreenTransparency;
    }

    /**
     * No clamping: the value passed is the value kept.
     */
    public void setBlackScreenTransparency(int blackScreenTransparency) {
        BlackScreenTransparency = blackScreenTransparency;
    }

    public int getCountDown() {
        return CountDown;
    }

    /**
     * A countdown of zero or below is stored like any other value; this class applies no minimum.
     */
    public void setCountDown(int countDown) {
        CountDown = countDown;
    }

    public int getDetectMode() {
        return DetectMode;
    }

    /**
     * Stored as given, with no check against any list of allowed codes.
     */
    public void setDetectMode(int detectMode) {
        DetectMode = detectMode;
    }

    public String getDetectBorderColor() {
        return DetectBorderColor;
    }

    public void setDetectBorderColor(String detectBorderColor) {
        DetectBorderColor = detectBorderColor;
    }

    public int getDetectType() {
        return DetectType;
    }

    public void setDetectType(int detectType) {
        DetectType = detectType;
    }

    public int getDetectCore() {
        return DetectCore;
    }

    public void setDetectCore(int detectCore) {
        DetectCore = detectCore;
    }

    public String getDetectGuideTitle() {
        return DetectGuideTitle;
    }

    public void setDetectGuideTitle(String detectGuideTitle) {
        DetectGuideTitle = detectGuideTitle;
    }

    public String getDetectGuideHint() {
        return DetectGuideHint;
    }

    public void setDetectGuideHint(String detectGuideHint) {
        DetectGuideHint = detectGuideHint;
    }

    public String getDetectGuideHintBlurryMessage() {
        return DetectGuideHintBlurryMessage;
    }

    public String getDetectGuideHintReflectiveLightMessage() {
        return DetectGuideHintReflectiveLightMessage;
    }

    public String getDetectGuideHintVerifyFailMessage() {
        return DetectGuideHintVerifyFailMessage;
    }

    public int getDetectGuideMessageTimeout() {
        return DetectGuideMessageTimeout;
    }

    /**
     * The hint display timeout defaults to 5 while the orientation guide timeout defaults to 0;
     * both are handled identically here.
     */
    public int getDetectHintDisplayTimeout() {
        return DetectHintDisplayTimeout;
    }

    public void setDetectHintDisplayTimeout(int detectHintDisplayTimeout) {
        DetectHintDisplayTimeout = detectHintDisplayTimeout;
    }

    public int getDetectPageSize() {
        return DetectPageSize;
    }

    /**
     * Any int is stored; nothing here relates the page size to the number of entries in the pages
     * list.
     */
    public void setDetectPageSize(int detectPageSize) {
        DetectPageSize = detectPageSize;
    }

    public String getDetectPreviewGuideHint() {
        return DetectPreviewGuideHint;
    }

    public void setDetectPreviewGuideHint(String detectPreviewGuideHint) {
        DetectPreviewGuideHint = detectPreviewGuideHint;
    }

    public int getMode() {
        return Mode;
    }

    /**
     * Class-level mode; PageConfig entries carry their own mode, and this class does not reconcile
     * the two.
     */
    public void setMode(int mode) {
        Mode = mode;
    }

    public String getManualTakeText() {
        return ManualTakeText;
    }

    public void setManualTakeText(String manualTakeText) {
        ManualTakeText = manualTakeText;
    }

    public String getNextStepButtonText() {
        return NextStepButtonText;
    }

    public void setNextStepButtonText(String nextStepButtonText) {
        NextStepButtonText = nextStepButtonText;
    }

    public int getOrientationGuideTimeout() {
        return OrientationGuideTimeout;
    }

    public void setOrientationGuideTimeout(int orientationGuideTimeout) {
        OrientationGuideTimeout = orientationGuideTimeout;
    }

    public int getOrientation() {
        return Orientation;
    }

    /**
     * Stored as given, independent of the orientation guide flag and timeout.
     */
    public void setOrientation(int orientation) {
        Orientation = orientation;
    }

    /**
     * Returns the stored list itself, not a copy, so changes the caller makes to it change this
     * config.
     */
    public ArrayList<PageConfig> getPages() {
        return Pages;
    }

    /**
     * Keeps the caller's list reference, so later edits to that list by the caller show up here
     * too; passing null restores the unset state.
     */
    public void setPages(ArrayList<PageConfig> pages) {
        Pages = pages;
    }

    /**
     * Same sharing as getPages: the returned list is the live field, or null if never set.
     */
    public ArrayList<Integer> getSecondaryCertificates() {
        return SecondaryCertificates;
    }

    public void setSecondaryCertificates(ArrayList<Integer> secondaryCertificates) {
        SecondaryCertificates = secondaryCertificates;
    }

    /**
     * Boolean getters use the is prefix of the JavaBeans convention instead of get.
     */
    public boolean isSecondaryCertificateKeystoneCorrection() {
        return SecondaryCertificateKeystoneCorrection;
    }

    public void setSecondaryCertificateKeystoneCorrection(boolean secondaryCertificateKeystoneCorrection) {
        SecondaryCertificateKeystoneCorrection = secondaryCertificateKeystoneCorrection;
    }

    public String getSecondaryCertificateAmendHint() {
        return SecondaryCertificateAmendHint;
    }

    public void setSecondaryCertificateAmendHint(String secondaryCertificateAmendHint) {
        SecondaryCertificateAmendHint = secondaryCertificateAmendHint;
    }

    public String getScreenOrientationHint() {
        return ScreenOrientationHint;
    }

    public void setScreenOrientationHint(String screenOrientationHint) {
        ScreenOrientationHint = screenOrientationHint;
    }

    public String getScreenOrientation180Hint() {
        return ScreenOrientation180Hint;
    }

    public void setScreenOrientation180Hint(String screenOrientation180Hint) {
        ScreenOrientation180Hint = screenOrientation180Hint;
    }

    public int getDetectBorderWidth() {
        return DetectBorderWidth;
    }

    public void setDetectBorderWidth(int detectBorderWidth) {
        DetectBorderWidth = detectBorderWidth;
    }

    public String getEditBorderColor() {
        return EditBorderColor;
    }

    public void setEditBorderColor(String editBorderColor) {
        EditBorderColor = editBorderColor;
    }

    public int getEditBorderWidth() {
        return EditBorderWidth;
    }

    public void setEditBorderWidth(int editBorderWidth) {
        EditBorderWidth = editBorderWidth;
    }

    public String getEditBorderPointColor() {
        return EditBorderPointColor;
    }

    public void setEditBorderPointColor(String editBorderPointColor) {
        EditBorderPointColor = editBorderPointColor;
    }

    public String getEditBorderPointCoreColor() {
        return EditBorderPointCoreColor;
    }

    public void setEditBorderPointCoreColor(String editBorderPointCoreColor) {
        EditBorderPointCoreColor = editBorderPointCoreColor;
    }

    public String getEditPageRetakeText() {
        return EditPageRetakeText;
    }

    public void setEditPageRetakeText(String editPageRetakeText) {
        EditPageRetakeText = editPageRetakeText;
    }

    public String getEditPageFinishText() {
        return EditPageFinishText;
    }

    public void setEditPageFinishText(String editPageFinishText) {
        EditPageFinishText = editPageFinishText;
    }

    public boolean isOrientationGuideEnable() {
        return OrientationGuideEnable;
    }

    public void setOrientationGuideEnable(boolean orientationGuideEnable) {
        OrientationGuideEnable = orientationGuideEnable;
    }

    public String getPassportInsideBackgroundColor() {
        return PassportInsideBackgroundColor;
    }

    public void setPassportInsideBackgroundColor(String passportInsideBackgroundColor) {
        PassportInsideBackgroundColor = passportInsideBackgroundColor;
    }

    public String getPassportMRZInsideBackgroundColor() {
        return PassportMRZInsideBackgroundColor;
    }

    public void setPassportMRZInsideBackgroundColor(String passportMRZInsideBackgroundColor) {
        PassportMRZInsideBackgroundColor = passportMRZInsideBackgroundColor;
    }

    public String getPassportMRZHint() {
        return PassportMRZHint;
    }

    public void setPassportMRZHint(String passportMRZHint) {
        PassportMRZHint = passportMRZHint;
    }

    public String getPreviewPageBackText() {
        return PreviewPageBackText;
    }

    public void setPreviewPageBackText(String previewPageBackText) {
        PreviewPageBackText = previewPageBackText;
    }

    public String getEditPageGuideTitle() {
        return EditPageGuideTitle;
    }

    public void setEditPageGuideTitle(String editPageGuideTitle) {
        EditPageGuideTitle = editPageGuideTitle;
    }

    public String getAlertMessageVerifyFail() {
        return AlertMessageVerifyFail;
    }

    public void setAlertMessageVerifyFail(String alertMessageVerifyFail) {
        AlertMessageVerifyFail = alertMessageVerifyFail;
    }

    public boolean isStayPreviewIfVerifyFail() {
        return StayPreviewIfVerifyFail;
    }

    public void setStayPreviewIfVerifyFail(boolean stayPreviewIfVerifyFail) {
        StayPreviewIfVerifyFail = stayPreviewIfVerifyFail;
    }

    public String getAutoDetectTimeoutHint() {
        return AutoDetectTimeoutHint;
    }

    public void setAutoDetectTimeoutHint(String autoDetectTimeoutHint) {
        AutoDetectTimeoutHint = autoDetectTimeoutHint;
    }

    /**
     * Quality checking is on by default; the setter must be called with false to turn it off for
     * an instance.
     */
    public boolean isEnableQualityCheck() {
        return EnableQualityCheck;
    }

    public void setEnableQualityCheck(boolean enableQualityCheck) {
        EnableQualityCheck = enableQualityCheck;
    }

    /**
     * Builds the text by concatenation in declaration order: strings are quoted with single
     * quotes, while numbers, flags and lists are not.
     */
    @Override
    public String toString() {
        // Null fields print as the word null; a non-null list prints through ArrayList.toString,
        // which calls each element's own toString, so for pages the output depends on PageConfig.
        return "SDKConfig{" +
                "AutoTakeText='" + AutoTakeText + '\'' +
                ", AutoDetectThreshold=" + AutoDetectThreshold +
                ", AutoDetectingHint='" + AutoDetectingHint + '\'' +
                ", AutoDetectTimeoutHint='" + AutoDetectTimeoutHint + '\'' +
                ", AlertMessageVerifyFail='" + AlertMessageVerifyFail + '\'' +
                ", BlackScreenTransparency=" + BlackScreenTransparency +
                ", CountDown=" + CountDown +
                ", DetectMode=" + DetectMode +
                ", DetectBorderColor='" + DetectBorderColor + '\'' +
                ", DetectType=" + DetectType +
                ", DetectCore=" + DetectCore +
                ", DetectBorderWidth=" + DetectBorderWidth +
                ", DetectGuideTitle='" + DetectGuideTitle + '\'' +
                ", DetectGuideHint='" + DetectGuideHint + '\'' +
                ", DetectGuideHintShadowMessage='" + DetectGuideHintShadowMessage + '\'' +
                ", DetectGuideHintBlurryMessage='" + DetectGuideHintBlurryMessage + '\'' +
                ", DetectGuideHintReflectiveLightMessage='" + DetectGuideHintReflectiveLightMessage + '\'' +
                ", DetectGuideHintVerifyFailMessage='" + DetectGuideHintVerifyFailMessage + '\'' +
                ", DetectGuideMessageTimeout=" + DetectGuideMessageTimeout +
                ", DetectHintDisplayTimeout=" + DetectHintDisplayTimeout +
                ", DetectPageSize=" + DetectPageSize +
                ", DetectPreviewGuideHint='" + DetectPreviewGuideHint + '\'' +
                ", EditBorderColor='" + EditBorderColor + '\'' +
                ", EditBorderWidth=" + EditBorderWidth +
                ", EditBorderPointColor='" + EditBorderPointColor + '\'' +
                ", EditBorderPointCoreColor='" + EditBorderPointCoreColor + '\'' +
                ", EditPageGuideTitle='" + EditPageGuideTitle + '\'' +
                ", EditPageRetakeText='" + EditPageRetakeText + '\'' +
                ", EditPageFinishText='" + EditPageFinishText + '\'' +
                ", EnableQualityCheck=" + EnableQualityCheck +
                ", Mode=" + Mode +
                ", ManualTakeText='" + ManualTakeText + '\'' +
                ", NextStepButtonText='" + NextStepButtonText + '\'' +
                ", OrientationGuideTimeout=" + OrientationGuideTimeout +
                ", Orientation=" + Orientation +
                ", OrientationGuideEnable=" + OrientationGuideEnable +
                ", PassportInsideBackgroundColor='" + PassportInsideBackgroundColor + '\'' +
                ", PassportMRZInsideBackgroundColor='" + PassportMRZInsideBackgroundColor + '\'' +
                ", PassportMRZHint='" + PassportMRZHint + '\'' +
                ", PreviewPageBackText='" + PreviewPageBackText + '\'' +
                ", Pages=" + Pages +
                ", SecondaryCertificates=" + SecondaryCertificates +
                ", SecondaryCertificateKeystoneCorrection=" + SecondaryCertificateKeystoneCorrection +
                ", SecondaryCertificateAmendHint='" + SecondaryCertificateAmendHint + '\'' +
                ", ScreenOrientationHint='" + ScreenOrientationHint + '\'' +
                ", ScreenOrientation180Hint='" + ScreenOrientation180Hint + '\'' +
                ", StayPreviewIfVerifyFail=" + StayPreviewIfVerifyFail +
                ", WatermarkColor='" + WatermarkColor + '\'' +
                '}';
    }
}
