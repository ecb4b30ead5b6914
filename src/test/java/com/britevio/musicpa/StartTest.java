package com.britevio.musicpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        for (Button b : views(view(R.id.assistant_detail_container), Button.class))
            if (b.isShown())
                buttons.add(b.getText().toString());
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Home buttons: " + buttons);

        assertEquals(activity.getString(R.string.activity_home), activity.getTitle());
        assertTrue(buttons.contains(activity.getString(R.string.label_library)));
        assertTrue(buttons.contains(activity.getString(R.string.activity_freeplay)));
    }
}
