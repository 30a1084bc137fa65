/*
 * The settings of one page of a detection run, read from the "Pages" list of the config JSON (and
 * built by the Cordova plugin). Index picks the page; every other value, when set, replaces the
 * base config's value for that page (ConfigHelper.mergePageConfig copies each getter to the
 * SDKConfig setter of the same name and type). Unset integers are -999 and unset objects null, so
 * the merge leaves those to the base config.
 */
package com.miterio.cgimagerecognitionsdk.model;

public class PageConfig {
    private int Index = -999;
    private int Mode = -999;
    private String NextStepButtonText;

    public int getIndex() {
        return Index;
    }

    public void setIndex(int index) {
        Index = index;
    }

    public int getMode() {
        return Mode;
    }

    public void setMode(int mode) {
        Mode = mode;
    }

    public String getNextStepButtonText() {
        return NextStepButtonText;
    }

    public void setNextStepButtonText(String nextStepButtonText) {
        NextStepButtonText = nextStepButtonText;
    }
}
