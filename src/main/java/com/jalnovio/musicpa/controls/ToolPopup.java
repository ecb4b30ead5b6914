/*
 * Builds a yes/no popup for an assistant tool: the tool's content goes to the popup, its layout is
 * inflated, and the tool's helper is bound to that view before the popup takes it.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.jalnovio.base.controls.YesNoPopup;
import com.jalnovio.musicpa.helpers.HelperBase;
import com.britevio.musicpa.AssistantContent;

public class ToolPopup extends YesNoPopup {

    AssistantContent.AssistantItem mItem;

    public ToolPopup(Context context, AssistantContent.AssistantIds toolId) {
        // The item's content is handed to the base popup before the item is stored, so this lookup
        // already needs a tool id that resolves.
        super(context, AssistantContent.getItemById(toolId).content, 0);

        mItem = AssistantContent.getItemById(toolId);

        if (mItem != null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(mItem.layoutId, null, false);

            // Page instantiation is off while the helper receives the view, and it is switched
            // back on right after.
            mItem.helper.setInstantiatePages(false);
            mItem.helper.setView(v);
            mItem.helper.setInstantiatePages(true);

            setView(v);
        }
    }

    public HelperBase getHelper() {
        return mItem.helper;
    }
}
