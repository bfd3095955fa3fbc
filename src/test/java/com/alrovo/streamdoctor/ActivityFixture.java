package com.alrovo.streamdoctor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.nio.file.Paths;

/** Starts the stand-in server, with the probes pointed at it, and MainActivity for each job test. */
public abstract class ActivityFixture {
    StubServer stub;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        stub = new StubServer(Paths.get("stubs"), 0).useForProbes();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        stub.close();
    }

    View screen() {
        return Screen.root(activity);
    }

    /** Clicks what is labelled label under view, then runs what the click posted to the main looper. */
    void click(View view, String label) {
        Screen.find(view, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
