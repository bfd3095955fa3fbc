/*
 * Launches MainActivity with a report already saved and checks that the dashboard shows every
 * button label, the three count headings and the saved last-run line.
 */
package com.alrovo.streamdoctor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsDashboardAndLastRun() {
        // Activity.getPreferences reads the file named after the activity's local class name, so
        // writing "MainActivity" here seeds what the activity loads at launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("report", "saved").putString("when", "Dec 1, 9:30 AM").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> texts = Screen.texts(Screen.root(activity));
        for (String label : new String[]{"STREAMDOCTOR", "RUN FULL DIAGNOSTIC", "NETWORK STABILITY TEST",
                "TEST A STREAM URL", "SHARE SUPPORT REPORT", "VIEW LAST SCAN", "BUFFERING HELP & WI-FI TIPS",
                "PASSED", "REVIEW", "FAILED", "LAST RUN  //  Dec 1, 9:30 AM"}) {
            assertTrue(label, texts.contains(label));
        }
        // Index 0 of getCompoundDrawables is the left drawable, so the main button must carry an
        // icon.
        assertNotNull(Screen.find(Screen.root(activity), "RUN FULL DIAGNOSTIC").getCompoundDrawables()[0]);
    }
}
