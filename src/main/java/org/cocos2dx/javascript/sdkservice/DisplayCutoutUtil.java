/*
 * Writes a caller-given display cutout mode into window layout params without checking the value.
 */
package org.cocos2dx.javascript.sdkservice;

import android.view.WindowManager;

/**
 * 刘海屏/挖孔屏工具类。
 */
public abstract class DisplayCutoutUtil {

    public static void setDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
