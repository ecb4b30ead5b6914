package com.britevio.musicpa;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;


/**
 * Starts the app as its launcher activity, with storage mounted, storage and microphone granted, on a library read
 * anew from this test's storage, and on Home. The app keeps its screens and sound in static
 * fields, so each test class runs in a JVM of its own (surefire's reuseForks=false).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected AssistantListActivity activity;

    @Before
    public void startApp() {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AssistantContent.recreateLibary();
        activity = Robolectric.buildActivity(AssistantListActivity.class).setup().get();
        idle();
        if (!activity.getString(R.string.activity_home).contentEquals(activity.getTitle())) {
            activity.onBackPressed();
            idle();
        }
    }

    /** Runs what the main thread has due. */
    protected void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets time pass on the main thread, running what falls due. */
    protected void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    /** Clicks the view with this id, as a tap would, and runs what follows on the main thread. */
    protected void click(int id) {
        view(id).performClick();
        idle();
    }
}
