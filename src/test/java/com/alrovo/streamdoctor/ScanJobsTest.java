/*
 * Runs the full diagnostic, the stability test and the stream URL test through MainActivity's
 * buttons against the local stub server, then reads the results back as visible text. Screen.row
 * finds a result by title and reads the texts that follow it, so the tests depend on each row
 * showing its title, detail, status and value in that order.
 */
package com.alrovo.streamdoctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The scan jobs through MainActivity, with the probes pointed at the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest extends ActivityFixture {
    /**
     * The ten row titles in the order the full diagnostic shows them.
     */
    static final String[] TITLES = {"Connection", "Wi-Fi signal", "Internet access", "DNS lookup", "TCP latency",
            "Network stability", "Download throughput", "Free storage", "Available memory", "Device"};

    @Test
    public void fullDiagnosticShowsTenRowsCountsNotesAndSavesReport() throws Exception {
        click(screen(), "RUN FULL DIAGNOSTIC");
        Screen.awaitRun(activity);
        List<String> texts = Screen.texts(screen());
        // Each title must appear after the previous one, and the statuses are tallied so that the
        // summary can be checked without fixing the results of the device-dependent rows.
        int previous = -1, pass = 0, check = 0, fail = 0;
        for (String title : TITLES) {
            assertTrue(title, texts.indexOf(title) > previous);
            previous = texts.indexOf(title);
            String status = Screen.row(activity, title)[0];
            pass += status.equals("PASS") ? 1 : 0;
            check += status.equals("CHECK") ? 1 : 0;
            fail += status.equals("FAIL") ? 1 : 0;
        }
        // Only the network probes are pinned to PASS, because they hit the stub server; the other
        // rows depend on the shadow device.
        for (String title : new String[]{"Internet access", "DNS lookup", "TCP latency", "Network stability", "Download throughput"}) {
            assertEquals(title, "PASS", Screen.row(activity, title)[0]);
        }
        // Each count sits in the text right after its heading.
        assertEquals("" + pass, texts.get(texts.indexOf("PASSED") + 1));
        assertEquals("" + check, texts.get(texts.indexOf("REVIEW") + 1));
        assertEquals("" + fail, texts.get(texts.indexOf("FAILED") + 1));
        // FAIL outranks CHECK in the headline: for example, 0 failed and 2 for review gives "SCAN
        // COMPLETE · REVIEW RESULTS", while any failure gives "ACTION RECOMMENDED".
        assertTrue(texts.contains(fail > 0 ? "ACTION RECOMMENDED" : check > 0 ? "SCAN COMPLETE · REVIEW RESULTS" : "SCAN COMPLETE"));
        assertTrue(texts.contains("10 checks completed • " + fail + " failed • " + check + " need review"));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("DOCTOR'S NOTES\n")));
        SharedPreferences saved = activity.getPreferences(MainActivity.MODE_PRIVATE);
        assertTrue(saved.getString("report", "").contains("[PASS] Download throughput: "));
        // The last-run line uses the same "when" value that the scan saved.
        assertTrue(texts.contains("LAST RUN  //  " + saved.getString("when", null)));
    }

    @Test
    public void stabilityTestShowsOneRow() throws Exception {
        click(screen(), "NETWORK STABILITY TEST");
        Screen.awaitRun(activity);
        assertArrayEquals(new String[]{"PASS", "0 failed / 10"}, Screen.row(activity, "Network stability"));
        // The summary is worded the same for a single row, hence "1 checks".
        assertTrue(Screen.texts(screen()).contains("1 checks completed • 0 failed • 0 need review"));
    }

    /**
     * Types the URL and clicks Run test without waiting, so callers decide whether a run should
     * follow.
     */
    private void streamDialog(String url) {
        click(screen(), "TEST A STREAM URL");
        Dialog dialog = ShadowDialog.getLatestDialog();
        Screen.field(dialog.getWindow().getDecorView()).setText(url);
        click(dialog.getWindow().getDecorView(), "Run test");
    }

    @Test
    public void streamUrlTestSamplesThePlaylist() throws Exception {
        // Surrounding spaces must be trimmed. The stub answers 206 only to a "bytes=a-b" Range
        // header, so a 206 here shows that the probe sent a ranged request.
        streamDialog(" " + stub.url("/live/playlist.m3u8") + " ");
        Screen.awaitRun(activity);
        assertArrayEquals(new String[]{"PASS", "Reachable (206)"}, Screen.row(activity, "Stream URL"));
        String detail = Screen.detail(activity, "Stream URL");
        assertTrue(detail, detail.startsWith("HTTP 206, content type application/vnd.apple.mpegurl, headers in "));
        assertTrue(detail, detail.contains(", sampled 138 bytes."));
    }

    @Test
    public void emptyStreamUrlOnlyToasts() {
        // Blank input stops before any run starts: the scan button stays enabled and no Stream URL
        // row appears.
        streamDialog("   ");
        assertEquals("Enter a stream URL first.", ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.find(screen(), "RUN FULL DIAGNOSTIC").isEnabled());
        assertNull(Screen.row(activity, "Stream URL"));
    }

    @Test
    public void streamUrlProblemsBecomeCheckRows() throws Exception {
        // A malformed URL turns into a CHECK row whose detail names the exception class.
        streamDialog("not a url");
        Screen.awaitRun(activity);
        assertArrayEquals(new String[]{"CHECK", "Unavailable"}, Screen.row(activity, "Stream URL"));
        assertTrue(Screen.texts(screen()).contains("Connection failed (MalformedURLException). Check URL and authentication."));
        // A non-HTTP scheme is reported as Unsupported rather than attempted.
        streamDialog("ftp://127.0.0.1/live/playlist.m3u8");
        Screen.awaitRun(activity);
        assertArrayEquals(new String[]{"CHECK", "Unsupported"}, Screen.row(activity, "Stream URL"));
        // The stub's 404 sends no Content-Type and no body, so the detail reads "unknown" and 0
        // bytes.
        streamDialog(stub.url("/live/missing.m3u8"));
        Screen.awaitRun(activity);
        assertArrayEquals(new String[]{"CHECK", "HTTP 404"}, Screen.row(activity, "Stream URL"));
        String detail = Screen.detail(activity, "Stream URL");
        assertTrue(detail, detail.startsWith("HTTP 404, content type unknown, headers in "));
        assertTrue(detail, detail.contains(" ms, sampled 0 bytes."));
    }
}
