/*
 * Drives the sharing, saved-report viewer, result-row detail and help-guide jobs through real
 * clicks on MainActivity, reading results from toasts, the clipboard, the latest dialog and
 * started intents. Several tests first run the one-row network stability scan to have a report to
 * act on.
 */
package com.alrovo.streamdoctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The report, history, result detail and help jobs through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest extends ActivityFixture {
    /**
     * Reads whichever dialog was shown most recently, so it must be called after the click that
     * opens the intended one.
     */
    private View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private String clipboard() {
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * The quickest scan that still produces a report, used as setup for the tests that need one.
     */
    private void stabilityRun() throws Exception {
        click(screen(), "NETWORK STABILITY TEST");
        Screen.awaitRun(activity);
    }

    @Test
    public void shareReportCopiesAndOffersSharingApps() throws Exception {
        // Before any scan there is nothing to share, so only a toast appears.
        click(screen(), "SHARE SUPPORT REPORT");
        assertEquals("Run a scan first.", ShadowToast.getTextOfLatestToast());
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.mail";
        app.activityInfo.name = "Send";
        // Registers an app that answers text/plain ACTION_SEND, so the share step has a target to
        // offer.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
        stabilityRun();
        click(screen(), "SHARE SUPPORT REPORT");
        String report = clipboard();
        // The header, the stability row with its detail indented two spaces, the notes and the
        // fixed privacy line at the end together pin the report's layout.
        assertTrue(report, report.startsWith("STREAMDOCTOR v0.2.0 — NETWORK STABILITY\n"));
        assertTrue(report, report.contains("\n[PASS] Network stability: 0 failed / 10\n  Repeated TCP connection sample to "));
        assertTrue(report, report.contains("\nDOCTOR'S NOTES\n• No problems were flagged"));
        assertTrue(report, report.endsWith("\n\nStream URLs and credentials are never saved in reports."));
        // The started activity is a chooser wrapping the send intent, and the wrapped intent
        // carries exactly the copied report text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(report, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void viewLastScanShowsAndCopiesTheSavedReport() {
        click(screen(), "VIEW LAST SCAN");
        assertEquals("No saved report yet. Run a scan first.", ShadowToast.getTextOfLatestToast());
        // Any string stored under "report" is what the viewer shows; no scan is needed.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("report", "SAVED REPORT").commit();
        click(screen(), "VIEW LAST SCAN");
        assertTrue(Screen.texts(dialog()).contains("SAVED REPORT"));
        click(dialog(), "Copy report");
        assertEquals("SAVED REPORT", clipboard());
        assertEquals("Copied to clipboard.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultRowOpensItsDetail() throws Exception {
        // The title's grandparent is the row container that takes the click; the dialog is posted,
        // so the looper has to be idled before it is read.
        stabilityRun();
        ((View) Screen.find(screen(), "Network stability").getParent().getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = Screen.texts(dialog());
        assertTrue(texts.contains("Network stability — PASS"));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("0 failed / 10\n\nRepeated TCP connection sample to ")));
    }

    @Test
    public void helpGuideAsksForWifiDetails() {
        click(screen(), "BUFFERING HELP & WI-FI TIPS");
        assertTrue(Screen.texts(dialog()).contains("Doctor's troubleshooting guide"));
        click(dialog(), "Allow Wi-Fi details");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 402 identifies the Wi-Fi permission request; the grant and deny results are
        // fed back by hand because Robolectric shows no system prompt.
        assertEquals(402, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        activity.onRequestPermissionsResult(402, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Wi-Fi permission granted. Run a new scan.", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(402, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Wi-Fi details unavailable. Other diagnostics still work.", ShadowToast.getTextOfLatestToast());
        // Once the permission is already held, the same button toasts a reminder instead of asking
        // again.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(screen(), "BUFFERING HELP & WI-FI TIPS");
        click(dialog(), "Allow Wi-Fi details");
        assertEquals("Wi-Fi permission already available. Some TV devices also require Location to be enabled.", ShadowToast.getTextOfLatestToast());
    }
}
