package com.ixvonix.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper over the private "USER PREFS" preferences file. It holds one editor for the object's
 * lifetime.
 */
public class UserPrefs {

    public static final String PREFS_NAME = "USER PREFS";
    public static final String KEY_BACKGROUND_ID = "BackgroundId";
    public static final String KEY_FONTS_ID = "FontsID";
    public static final String KEY_RES_FILE_NAME = "ResFileName";
    public static final String KEY_TEXT_SIZE_PROGRESS = "TextSizeBarProgress";
    public static final String KEY_COLOR_PROGRESS = "ColorBarProgress";
    public static final String KEY_RATE_DLG_SHOWN = "RateDlgShown";
    public static final String KEY_FIRST_OPER_TXT_SIZE = "FirstOperTxtSize";

    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public UserPrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void setFirstOperTxtSize(boolean isFirst) {
        editor.putBoolean(KEY_FIRST_OPER_TXT_SIZE,isFirst).commit();
    }
    public boolean isFirstOperTxtSize() {
        return prefs.getBoolean(KEY_FIRST_OPER_TXT_SIZE,true);
    }

    public void setRateDlgShown(boolean isShown) {
        editor.putBoolean(KEY_RATE_DLG_SHOWN, isShown).commit();
    }
    public boolean isRateDlgShown() {
        return prefs.getBoolean(KEY_RATE_DLG_SHOWN, false);
    }

    /**
     * get previous settings of FontsID
     */
    public String getFontsId() {
        // Defaults to "0" when nothing has been saved.
        return prefs.getString(KEY_FONTS_ID, "0");
    }

    /**
     * set previous settings of FontsID
     */
    public void setFontsId(String fontsId) {
        // commit() writes synchronously and also flushes any earlier uncommitted puts on this
        // editor.
        editor.putString(KEY_FONTS_ID, fontsId).commit();
    }

    /**
     * get previous settings of BackgroundId
     */
    public String getBackgroundId() {
        return prefs.getString(KEY_BACKGROUND_ID, "0");
    }

    /**
     * set previous settings of BackgroundId
     */
    public void setBackgroundId(String backgroundId) {
        editor.putString(KEY_BACKGROUND_ID, backgroundId).commit();
    }

    /**
     * set the file name of the saved result
     */
    public void setResFileName(String fileName) {
        editor.putString(KEY_RES_FILE_NAME, fileName).commit();
    }

    /**
     * get the file name of the last saved result.
     */
    public String getResFileName() {
        // Returns an empty string, not null, when no result has been saved.
        return prefs.getString(KEY_RES_FILE_NAME, "");
    }

    /**
     * set previous settings of text size SeekBar progress
     */
    public void setTextSizeProgress(int progress) {
        editor.putInt(KEY_TEXT_SIZE_PROGRESS, progress).commit();
    }

    /**
     * get previous settings of text size SeekBar progress
     */
    public int getTextSizeProgress() {
        return prefs.getInt(KEY_TEXT_SIZE_PROGRESS, 0);
    }

    /**
     * set previous settings of color SeekBar progress
     */
    public void setColorProgress(int progress) {
        editor.putInt(KEY_COLOR_PROGRESS, progress).commit();
    }

    /**
     * get previous settings of color SeekBar progress
     */
    public int getColorProgress() {
        return prefs.getInt(KEY_COLOR_PROGRESS, 0);
    }
}
