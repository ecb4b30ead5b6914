/*
 * Holds help content, given either as literal text or as a text resource id, together with a list
 * of further resource ids.
 */
package com.jalnovio.musicpa.data;

public class HelpInfo {
    
    String mText;
    int mTextResource;
    int[] mResources;

    public HelpInfo(String text, int... resources) {
        mText = text;
        mResources = resources;
    }
    
    /**
     * Because this form stores the text as a resource id, getText returns null for it. The string
     * form leaves getTextResource at 0.
     */
    public HelpInfo(int text, int... resources) {
        mTextResource = text;
        mText = null;
        mResources = resources;
    }

    public String getText() {
        return mText;
    }

    public int getTextResource() {
        return mTextResource;
    }

    public int[] getResources() {
        return mResources;
    }
}
