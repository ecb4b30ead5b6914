package com.jalnovio.base.controls;

import android.widget.PopupMenu;

import java.lang.reflect.Field;

/**
 * PopupMenu hides its items' icons; showWithIcons shows them.
 */
public class PopupMenuUtil {

    /**
     * Forces the icons on through the menu's popup helper, found by reflection. If that fails the
     * menu shows without icons.
     */
    public static void showWithIcons(PopupMenu popup) {
        try {
            Field field = PopupMenu.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            Object helper = field.get(popup);
            helper.getClass().getMethod("setForceShowIcon", boolean.class).invoke(helper, true);
        } catch (Exception e) {
            // show without icons
        }
        popup.show();
    }
}
