package com.britevio.musicpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;

import java.util.ArrayList;

/**
 * The start: brings up the launcher activity (create, start, resume) and prints what its first
 * screen shows. The README's start command runs this test alone.
 */
public class StartTest extends AppTestBase {

    @Test
    public void startShowsHome() {
        ArrayList<String> buttons = new ArrayList<String>();
        collectButtons(view(R.id.assistant_detail_container), buttons);
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Home buttons: " + buttons);

        assertEquals(activity.getString(R.string.activity_home), activity.getTitle());
        assertTrue(buttons.contains(activity.getString(R.string.label_library)));
        assertTrue(buttons.contains(activity.getString(R.string.activity_freeplay)));
    }

    private static void collectButtons(View view, ArrayList<String> out) {
        if (view instanceof Button && view.isShown()) {
            out.add(((Button) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectButtons(group.getChildAt(i), out);
        }
    }
}
