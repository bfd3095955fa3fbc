/*
 * Checks the rules behind each probe by calling DiagnosticEngine.scan directly, with no activity,
 * against Robolectric's shadow services and a local stub server. Each test shapes the device first
 * (network capabilities, Wi-Fi RSSI, permissions, memory, disk stats, or system properties naming
 * probe targets), then scans and reads rows by title. Rows are compared as "status value", with
 * the detail used as the failure message.
 */
package com.alrovo.streamdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** The rules the probes rest on, through DiagnosticEngine.scan with Robolectric's shadows as the device. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticEngineTest {
    /**
     * The final bullet of every recommendations text that has any rows, whatever the statuses.
     */
    private static final String CLOSING = "• These tests cannot establish the root cause of every IPTV issue or read other apps' private playback data.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private StubServer stub;

    /**
     * useForProbes rewrites the four probe properties each time, so a test that points a property
     * elsewhere (as two tests below do) does not leak that target into the next test.
     */
    @Before
    public void start() throws Exception {
        stub = new StubServer(Paths.get("stubs"), 0).useForProbes();
    }

    @After
    public void stop() {
        stub.close();
    }

    /**
     * Rows are keyed by title in the order the callback delivers them, so a repeated title would
     * keep only its last result. The map is read as soon as scan returns, so these tests rely on
     * every result having been delivered by then.
     */
    private Map<String, DiagnosticEngine.Result> scan() {
        Map<String, DiagnosticEngine.Result> rows = new LinkedHashMap<>();
        DiagnosticEngine.scan(app, result -> rows.put(result.title, result));
        return rows;
    }

    /**
     * Status and value are joined into one string so that a mismatch shows both at once, and the
     * message names the row and its detail.
     */
    private static void assertRow(String status, String value, DiagnosticEngine.Result row) {
        assertEquals(row.title + ": " + row.detail, status + " " + value, row.status + " " + row.value);
    }

    /**
     * Replaces the active network's capabilities outright; capabilities may be empty, which leaves
     * a transport with neither INTERNET nor VALIDATED.
     */
    private void network(int[] transports, int... capabilities) {
        NetworkCapabilities network = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) shadowOf(network).addTransportType(transport);
        for (int capability : capabilities) shadowOf(network).addCapability(capability);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), network);
    }

    private void wifiRssi(int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(rssi);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Empty input asks for a scan. Only PASS and INFO rows give the no-problems bullet. A CHECK on
     * DNS and a FAIL on storage each add their own bullet, while the INFO row adds nothing. A
     * CHECK on an unknown title adds no bullet, leaving only the closing line.
     */
    @Test
    public void recommendations() {
        assertEquals("Run diagnostics first to get measured findings and suggestions.", DiagnosticEngine.recommendations(Arrays.asList()));
        assertEquals("DOCTOR'S NOTES\n• No problems were flagged by these checks. If an app still buffers, compare that app's player settings and try a specific authorized stream.\n" + CLOSING,
                DiagnosticEngine.recommendations(Arrays.asList(new DiagnosticEngine.Result("DNS lookup", "1 ms", "PASS", ""),
                        new DiagnosticEngine.Result("Device", "TV", "INFO", ""))));
        assertEquals("DOCTOR'S NOTES\n• DNS needs review; retry on a different trusted network if possible.\n"
                        + "• Free internal storage using Android Settings; don't delete another app's files blindly.\n" + CLOSING,
                DiagnosticEngine.recommendations(Arrays.asList(new DiagnosticEngine.Result("DNS lookup", "", "CHECK", ""),
                        new DiagnosticEngine.Result("Device", "TV", "INFO", ""), new DiagnosticEngine.Result("Free storage", "", "FAIL", ""))));
        assertEquals("DOCTOR'S NOTES\n" + CLOSING,
                DiagnosticEngine.recommendations(Arrays.asList(new DiagnosticEngine.Result("Something new", "", "CHECK", ""))));
    }

    @Test
    public void connection() {
        // With Wi-Fi, Ethernet and cellular all present and validated, Ethernet is the one
        // reported.
        network(new int[]{NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET,
                NetworkCapabilities.TRANSPORT_CELLULAR}, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertRow("PASS", "Ethernet", scan().get("Connection"));
        // INTERNET without VALIDATED gives CHECK, and Wi-Fi is named ahead of cellular.
        network(new int[]{NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI},
                NetworkCapabilities.NET_CAPABILITY_INTERNET);
        DiagnosticEngine.Result row = scan().get("Connection");
        assertRow("CHECK", "Wi-Fi", row);
        assertEquals("A network exists but Android has not validated internet access.", row.detail);
        // Clearing both the default-network flag and the active network info is what produces
        // FAIL.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertRow("FAIL", "Disconnected", scan().get("Connection"));
    }

    @Test
    public void wifiSignal() {
        // Wi-Fi rows stay INFO until a Wi-Fi transport exists and fine location is granted.
        assertRow("INFO", "Not on Wi-Fi", scan().get("Wi-Fi signal"));
        network(new int[]{NetworkCapabilities.TRANSPORT_WIFI});
        assertRow("INFO", "Permission needed", scan().get("Wi-Fi signal"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // -127 reads as no reading at all, not as a weak signal.
        wifiRssi(-127);
        assertRow("INFO", "Unavailable", scan().get("Wi-Fi signal"));
        wifiRssi(-60);
        assertRow("PASS", "Strong (-60 dBm)", scan().get("Wi-Fi signal"));
        // -70 is the weakest RSSI that still passes; one dBm lower, -71, becomes CHECK "Weak".
        wifiRssi(-70);
        assertRow("PASS", "Fair (-70 dBm)", scan().get("Wi-Fi signal"));
        wifiRssi(-71);
        assertRow("CHECK", "Weak (-71 dBm)", scan().get("Wi-Fi signal"));
    }

    @Test
    public void nothingListeningGivesCheckRowsAndTheScanGoesOn() throws Exception {
        // Binding port 0 and closing the socket yields a port that was just free, so nothing
        // should be listening on it during the scan.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("streamdoctor.tcp.target", "127.0.0.1:" + closed);
        System.setProperty("streamdoctor.internet.url", "http://127.0.0.1:" + closed + "/generate_204");
        Map<String, DiagnosticEngine.Result> rows = scan();
        // All ten rows still arrive, showing that failing probes do not stop the scan.
        assertEquals(10, rows.size());
        assertRow("CHECK", "Unavailable", rows.get("Internet access"));
        assertTrue(rows.get("Internet access").detail.startsWith("Could not complete this measurement: "));
        assertRow("CHECK", "Probe blocked", rows.get("TCP latency"));
        assertTrue(rows.get("TCP latency").detail.startsWith("Four TCP connections to 127.0.0.1:" + closed + " failed."));
        assertRow("CHECK", "No connections", rows.get("Network stability"));
        assertTrue(rows.get("Network stability").detail.startsWith("All TCP handshake attempts to 127.0.0.1:" + closed + " failed."));
    }

    @Test
    public void downloadNeedsA2xxAnswerAndEnoughData() {
        // The stub answers 404 for a path with no file under stubs.
        System.setProperty("streamdoctor.download.url", stub.url("/missing?bytes="));
        assertRow("CHECK", "HTTP 404", scan().get("Download throughput"));
        // The stub serves the playlist file and ignores the bytes query, so the body is only that
        // file, too little for a throughput reading.
        System.setProperty("streamdoctor.download.url", stub.url("/live/playlist.m3u8?bytes="));
        assertRow("CHECK", "Too little data", scan().get("Download throughput"));
    }

    @Test
    public void storageAndMemory() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L * 1024 * 1024;
        memory.totalMem = 2048L * 1024 * 1024;
        memory.lowMemory = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // ShadowStatFs uses 4096-byte blocks: 262,144 free blocks is exactly 1 GiB (1.00 GB), and
        // 1,000,000 blocks is 4,096,000,000 bytes, or 3.81 GB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 262_144, 262_144);
        Map<String, DiagnosticEngine.Result> rows = scan();
        assertRow("PASS", "1.00 GB", rows.get("Free storage"));
        assertEquals("Internal data partition: 1.00 GB free of 3.81 GB. Very low space can affect app caching and updates.", rows.get("Free storage").detail);
        // With 512 MB free of 2048 MB and lowMemory set, the memory row is CHECK.
        assertRow("CHECK", "512 MB", rows.get("Available memory"));
        assertEquals("Available RAM of 2.00 GB total. Android low-memory status: Yes.", rows.get("Available memory").detail);
        // One block fewer, 1,073,737,728 bytes, drops below 1 GiB, so the value switches to MB
        // (1023.996, shown as 1024) and the status becomes CHECK.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 262_143, 262_143);
        assertRow("CHECK", "1024 MB", scan().get("Free storage"));
    }
}
