/*
 * Runs a fixed set of device and network measurements and turns each into a Result with a title,
 * display value, status and explanation. scan calls run once per probe, in a fixed order, on the
 * caller's thread. run passes each probe's Result to the Callback, or a CHECK fallback if the
 * probe throws, so one failing probe does not stop the rest. Network endpoints can be redirected
 * through system properties. recommendations maps flagged results back to advice by title, and
 * testStream separately probes a user-supplied URL. Shared helpers turn nanosecond timings into
 * milliseconds and byte counts into MB or GB text.
 */
package com.alrovo.streamdoctor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class DiagnosticEngine {
    /**
     * recommendations compares statuses with equals: CHECK and FAIL produce advice, while PASS and
     * INFO never do.
     */
    static final String PASS = "PASS";
    static final String CHECK = "CHECK";
    static final String FAIL = "FAIL";
    static final String INFO = "INFO";

    /**
     * Immutable record of one measurement; its title is also the key recommendations switches on,
     * so titles must match those case labels exactly.
     */
    static final class Result {
        final String title;
        final String value;
        final String status;
        final String detail;

        Result(String title, String value, String status, String detail) {
            this.title = title;
            this.value = value;
            this.status = status;
            this.detail = detail;
        }
    }

    /**
     * Receives one Result per probe, on the thread that called scan, in scan's order.
     */
    interface Callback {
        void onResult(Result result);
    }

    /**
     * May throw; run turns any exception into a CHECK result instead of letting it escape scan.
     */
    interface Probe {
        Result execute() throws Exception;
    }

    /**
     * Blocks until every probe finishes, and each result is delivered before the next probe
     * starts. The TCP probes alone can take about 8.8 s (4 × 2.2 s) plus 10 s and 9 × 125 ms
     * sleeps when the target times out.
     */
    static void scan(Context context, Callback callback) {
        run("Connection", callback, () -> network(context));
        run("Wi-Fi signal", callback, () -> wifi(context));
        run("Internet access", callback, DiagnosticEngine::internet);
        run("DNS lookup", callback, DiagnosticEngine::dns);
        run("TCP latency", callback, DiagnosticEngine::latency);
        run("Network stability", callback, DiagnosticEngine::stability);
        run("Download throughput", callback, DiagnosticEngine::download);
        run("Free storage", callback, DiagnosticEngine::storage);
        run("Available memory", callback, () -> memory(context));
        run("Device", callback, DiagnosticEngine::device);
    }

    /**
     * The title argument is used only for the fallback Result, so it must equal the probe's own
     * title for recommendations to match both cases.
     */
    private static void run(String title, Callback callback, Probe probe) {
        try {
            callback.onResult(probe.execute());
        } catch (Exception error) {
            String message = error.getMessage();
            // A missing or blank message falls back to the exception's class name, so a bare
            // NullPointerException reads "Could not complete this measurement:
            // NullPointerException".
            if (message == null || message.trim().isEmpty()) message = error.getClass().getSimpleName();
            callback.onResult(new Result(title, "Unavailable", CHECK,
                    "Could not complete this measurement: " + message));
        }
    }

    /**
     * Reports the active network's transport and whether Android validated it; the checks run from
     * most basic (service missing) to most specific.
     */
    private static Result network(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return new Result("Connection", "Unavailable", CHECK,
                    "Android network service is unavailable.");
        }
        Network active = manager.getActiveNetwork();
        if (active == null) {
            return new Result("Connection", "Disconnected", FAIL, "This device has no active network.");
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(active);
        if (capabilities == null) {
            return new Result("Connection", "Unknown", CHECK,
                    "Android could not report active network capabilities.");
        }
        // Order matters: a network reporting both Ethernet and Wi-Fi transports is labelled
        // Ethernet.
        String transport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                ? "Ethernet"
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                ? "Wi-Fi"
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                ? "Cellular"
                : "Other network";

        boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        // Only a validated network passes; the internet capability alone changes just the
        // explanation, not the status.
        return new Result("Connection", transport, validated ? PASS : CHECK,
                validated
                        ? "Android reports validated internet access."
                        : hasInternet
                        ? "A network exists but Android has not validated internet access."
                        : "Network has no reported internet capability.");
    }

    /**
     * Looks up the active network again rather than reusing network(), so a missing
     * ConnectivityManager ends in "Not on Wi-Fi" with INFO status.
     */
    private static Result wifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null
                ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return new Result("Wi-Fi signal", "Not on Wi-Fi", INFO,
                    "The active network is not Wi-Fi. Ethernet is often more reliable for streaming.");
        }
        // Without fine location permission the signal is not read, and the result is INFO, so it
        // never adds a doctor's note.
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return new Result("Wi-Fi signal", "Permission needed", INFO,
                    "Optional location permission is required on this Android version to read Wi-Fi signal details. Use Enable Wi-Fi Details below.");
        }

        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // RSSI values at or below -127 are treated as withheld rather than measured, and reported
        // as INFO.
        if (info == null || info.getRssi() <= -127) {
            return new Result("Wi-Fi signal", "Unavailable", INFO,
                    "Android or device policy withheld Wi-Fi RSSI. This is not a failed network test.");
        }
        int rssi = info.getRssi();
        // -55 dBm gives Strong and PASS, -65 gives Fair and still PASS, and -75 gives Weak and
        // CHECK.
        String quality = rssi >= -60 ? "Strong" : rssi >= -70 ? "Fair" : "Weak";
        return new Result("Wi-Fi signal", quality + " (" + rssi + " dBm)",
                rssi >= -70 ? PASS : CHECK,
                "Signal strength measured by Android. Closer to 0 dBm is stronger; walls and congestion can affect playback.");
    }

    /**
     * Elapsed time covers connection, TLS and the response headers, since getResponseCode waits
     * for them; only an exact 204 passes, so a captive portal's 200 page is flagged.
     */
    private static Result internet() throws Exception {
        long started = System.nanoTime();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(System.getProperty(
                    "streamdoctor.internet.url", "https://www.google.com/generate_204")).openConnection();
            // Each timeout is 4.5 s, so an unreachable endpoint can hold this probe for about 9 s
            // before run reports the exception.
            connection.setConnectTimeout(4500);
            connection.setReadTimeout(4500);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            return new Result("Internet access",
                    "HTTP " + code + " \u2022 " + milliseconds(elapsed(started)),
                    code == 204 ? PASS : CHECK,
                    code == 204
                            ? "Public HTTPS connectivity confirmed."
                            : "The probe endpoint returned an unexpected response; captive portals or filtering may be involved.");
        } finally {
            // Runs on every path, including the exception path that run turns into a fallback
            // result.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A name that cannot be resolved makes getAllByName throw, which run reports as CHECK
     * "Unavailable"; the FAIL branch covers only an empty answer.
     */
    private static Result dns() throws Exception {
        String host = System.getProperty("streamdoctor.dns.host", "example.com");
        long started = System.nanoTime();
        InetAddress[] addresses = InetAddress.getAllByName(host);
        // Only the lookup itself is timed, so a cached answer can show as 0 ms.
        long duration = elapsed(started);
        if (addresses == null || addresses.length == 0) {
            return new Result("DNS lookup", "No address", FAIL, "Could not resolve " + host + ".");
        }
        return new Result("DNS lookup", milliseconds(duration), PASS,
                "Resolved " + host + " to " + addresses.length
                        + " address(es). Lookup times vary with caching.");
    }

    /**
     * Makes four TCP handshakes with a 2.2 s timeout each and keeps only successful timings.
     * address(target) is evaluated after the clock starts, so resolving a hostname target would be
     * counted; the default target is an IP literal.
     */
    private static Result latency() {
        String target = tcpTarget();
        ArrayList<Long> samples = new ArrayList<>();
        int failures = 0;
        for (int i = 0; i < 4; i++) {
            try (Socket socket = new Socket()) {
                long started = System.nanoTime();
                socket.connect(address(target), 2200);
                samples.add(elapsed(started));
            } catch (Exception ignored) {
                failures++;
            }
        }
        if (samples.isEmpty()) {
            return new Result("TCP latency", "Probe blocked", CHECK,
                    "Four TCP connections to " + target + " failed. A workplace/router can block this endpoint. This does not prove internet or stream failure.");
        }
        Collections.sort(samples);
        // With an even count this takes the upper middle value: samples 20, 30, 40, 50 give index
        // 2, which is 40 ms.
        long median = samples.get(samples.size() / 2);
        long min = samples.get(0);
        long max = samples.get(samples.size() - 1);
        // PASS needs all of: median ≤ 160 ms, spread ≤ 120 ms and no failures. Samples 40, 45, 50,
        // 200 give median 50 but spread 160, so the status is CHECK.
        String status = median <= 160 && max - min <= 120 && failures <= 0 ? PASS : CHECK;
        return new Result("TCP latency", milliseconds(median), status,
                "Median TCP connection time. Range " + milliseconds(min) + "–"
                        + milliseconds(max) + ", failed attempts " + failures
                        + "/4. This is not ICMP ping, packet-loss or video-buffer measurement.");
    }

    /**
     * Makes ten one-second handshakes spaced 125 ms apart, with no pause after the last. The
     * interrupt flag is checked before each attempt so a cancelled scan stops early.
     */
    static Result stability() {
        final int attempts = 10;
        final String target = tcpTarget();
        final ArrayList<Long> samples = new ArrayList<>();
        int failures = 0;

        for (int i = 0; i < attempts; i++) {
            if (Thread.currentThread().isInterrupted()) {
                return new Result("Network stability", "Interrupted", INFO,
                        "Test was interrupted before completion.");
            }
            try (Socket socket = new Socket()) {
                long started = System.nanoTime();
                socket.connect(address(target), 1000);
                samples.add(elapsed(started));
            } catch (Exception e) {
                failures++;
            }

            if (i < attempts - 1) {
                try {
                    Thread.sleep(125);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, which catching InterruptedException cleared,
                    // then stops sampling and evaluates whatever was collected.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        if (samples.isEmpty()) {
            return new Result("Network stability", "No connections", CHECK,
                    "All TCP handshake attempts to " + target + " failed. Network policy or firewall may block the target; this does not prove packet loss.");
        }

        Collections.sort(samples);
        long median = samples.get(samples.size() / 2);
        long min = samples.get(0);
        long max = samples.get(samples.size() - 1);

        // Spread tolerance is 100 ms here against 120 ms in latency. Samples from 30 to 140 ms
        // (range 110) pass latency's spread check but count as unstable here.
        boolean unstable = failures > 0 || (max - min > 100) || median > 160;
        return new Result(
                "Network stability",
                failures + " failed / " + attempts,
                unstable ? CHECK : PASS,
                "Repeated TCP connection sample to " + target + ": median "
                        + median + " ms, range " + min + "–" + max + " ms, failed "
                        + failures + "/" + attempts + ". This measures endpoint connection consistency; it is NOT a packet-loss, Wi-Fi interference or video-buffer test."
        );
    }

    /**
     * The TCP probes' target as host:port; the system property streamdoctor.tcp.target points it
     * elsewhere.
     */
    private static String tcpTarget() {
        return System.getProperty("streamdoctor.tcp.target", "1.1.1.1:443");
    }

    private static InetSocketAddress address(String target) {
        int colon = target.lastIndexOf(':');
        return new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
    }

    /**
     * Builds advice text only from CHECK or FAIL results; a result with a null status is skipped.
     */
    static String recommendations(List<Result> results) {
        if (results == null || results.isEmpty()) return "Run diagnostics first to get measured findings and suggestions.";

        StringBuilder actions = new StringBuilder("DOCTOR'S NOTES\n");
        boolean flagged = false;
        for (Result result : results) {
            if (!CHECK.equals(result.status) && !FAIL.equals(result.status)) continue;
            // Set even when the title has no matching case, so an unmatched flagged result still
            // suppresses the "no problems" line.
            flagged = true;
            // Advice is appended once per flagged result, so a flagged "TCP latency" and "Network
            // stability" both add the same line.
            switch (result.title) {
                case "Connection":
                case "Internet access":
                    actions.append("• Verify Wi-Fi or Ethernet internet access; check for a captive portal.\n");
                    break;
                case "Wi-Fi signal":
                    actions.append("• Compare signal strength nearer the router, or try Ethernet.\n");
                    break;
                case "DNS lookup":
                    actions.append("• DNS needs review; retry on a different trusted network if possible.\n");
                    break;
                case "TCP latency":
                case "Network stability":
                    actions.append("• The connection probe is inconsistent or blocked. Retest and compare over Ethernet. Some networks filter TCP probes.\n");
                    break;
                case "Download throughput":
                    actions.append("• One small CDN download is not a guaranteed speed test; compare multiple runs and connections.\n");
                    break;
                case "Free storage":
                    actions.append("• Free internal storage using Android Settings; don't delete another app's files blindly.\n");
                    break;
                case "Available memory":
                    actions.append("• Android reports memory pressure; close unused apps and restart the TV if needed.\n");
                    break;
                // Only testStream produces this title, so callers can append its result to the
                // list to get a note.
                case "Stream URL":
                    actions.append("• This stream URL needs review; authentication, endpoint availability or provider restrictions may be involved.\n");
                    break;
                default:
                    break;
            }
        }
        if (!flagged) {
            actions.append("• No problems were flagged by these checks. If an app still buffers, compare that app's player settings and try a specific authorized stream.\n");
        }
        // Appended every time, after any advice or the no-problems line.
        actions.append("• These tests cannot establish the root cause of every IPTV issue or read other apps' private playback data.");
        return actions.toString();
    }

    /**
     * Requests exactly 3,000,000 bytes by appending that count to the base URL, so an overriding
     * property must end where a byte count can follow.
     */
    private static Result download() throws Exception {
        int expectedBytes = 3_000_000;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(System.getProperty("streamdoctor.download.url",
                    "https://speed.cloudflare.com/__down?bytes=") + expectedBytes).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(7000);
            connection.setUseCaches(false);
            // Asks for uncompressed bytes so the counted bytes match what actually crossed the
            // network.
            connection.setRequestProperty("Accept-Encoding", "identity");

            // The clock starts only after this returns, so connection setup and header time are
            // excluded and only body transfer is measured.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                return new Result("Download throughput", "HTTP " + code, CHECK,
                        "Cloudflare test endpoint did not return data.");
            }

            long started = System.nanoTime();
            byte[] buffer = new byte[32_768];
            long received = 0L;
            try (InputStream input = connection.getInputStream()) {
                // Each read is capped at the bytes still wanted, so counting stops at 3,000,000
                // even if the server sends more; an early end of stream just ends the loop.
                while (received < expectedBytes) {
                    int read = input.read(buffer, 0,
                            (int) Math.min(buffer.length, expectedBytes - received));
                    if (read == -1) break;
                    received += read;
                }
            }

            // The one-nanosecond floor keeps the division non-zero; nanoseconds become seconds.
            double seconds = Math.max(1, System.nanoTime() - started) / 1_000_000_000.0;
            // Under 80,000 bytes received is rejected as too small to estimate a rate.
            if (received < 80_000L) {
                return new Result("Download throughput", "Too little data", CHECK,
                        "Speed sample was not large enough to estimate throughput.");
            }
            // 3,000,000 bytes in 1.2 s: 24,000,000 bits ÷ 1,000,000 = 24 Mb, ÷ 1.2 = 20 Mbps,
            // which passes the 15 Mbps threshold.
            double mbps = received * 8.0 / 1_000_000.0 / seconds;
            String status = mbps >= 15.0 ? PASS : CHECK;
            return new Result("Download throughput",
                    String.format(Locale.US, "%.1f Mbps", mbps), status,
                    "Approximate speed from a " + (received / 1000)
                            + " KB Cloudflare HTTPS download. CDN routing and congestion affect results; not a guarantee of IPTV playback.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Measures the internal data partition; PASS needs at least 1 GiB (1,073,741,824 bytes)
     * available.
     */
    private static Result storage() {
        StatFs stats = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        long free = stats.getAvailableBytes();
        long total = stats.getTotalBytes();
        return new Result("Free storage", formatBytes(free),
                free >= 1024L * 1024L * 1024L ? PASS : CHECK,
                "Internal data partition: " + formatBytes(free) + " free of "
                        + formatBytes(total) + ". Very low space can affect app caching and updates.");
    }

    /**
     * Status comes only from Android's lowMemory flag, not from how much RAM is free.
     */
    private static Result memory(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return new Result("Available memory", "Unavailable", INFO, "Android memory service unavailable.");
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return new Result("Available memory", formatBytes(info.availMem),
                info.lowMemory ? CHECK : PASS,
                "Available RAM of " + formatBytes(info.totalMem)
                        + " total. Android low-memory status: " + (info.lowMemory ? "Yes" : "No") + ".");
    }

    /**
     * Always INFO, so device details never produce a doctor's note.
     */
    private static Result device() {
        String model = Build.MANUFACTURER + " " + Build.MODEL;
        return new Result("Device", model, INFO,
                "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT
                        + "). Model details are reported by the device firmware.");
    }

    /**
     * A blank value is reported as CHECK, but a malformed URL throws MalformedURLException to the
     * caller, since this is not wrapped by run.
     */
    static Result testStream(String value) throws Exception {
        if (value == null || value.trim().isEmpty()) {
            return new Result("Stream URL", "No URL", CHECK,
                    "Enter an authorized HTTP(S) media or playlist URL first.");
        }
        URL url = new URL(value.trim());
        String protocol = url.getProtocol();
        // Schemes such as ftp or file are rejected before any connection is opened.
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            return new Result("Stream URL", "Unsupported", CHECK,
                    "Only HTTP and HTTPS URLs are supported.");
        }

        HttpURLConnection connection = null;
        try {
            long started = System.nanoTime();
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            // Asks for only the first 2,048 bytes; both a 206 partial reply and a server that
            // ignores Range with 200 fall in the 2xx pass range.
            connection.setRequestProperty("Range", "bytes=0-2047");
            connection.setRequestProperty("User-Agent", "StreamDoctor/0.2.0");
            connection.setUseCaches(false);

            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Taken after the response code and content type are known, so it covers connection
            // plus response headers.
            long headerMilliseconds = elapsed(started);
            // -1 means no body was read (non-2xx), and the first-bytes part is then left out of
            // the detail text.
            long firstBytesMilliseconds = -1L;
            int sampled = 0;
            if (code >= 200 && code < 300) {
                try (InputStream input = connection.getInputStream()) {
                    // A single read may return fewer than 2,048 bytes; an immediate end of stream
                    // (-1) is recorded as 0 sampled.
                    int read = input.read(new byte[2048]);
                    firstBytesMilliseconds = elapsed(started);
                    sampled = Math.max(0, read);
                }
            }
            String detail = "HTTP " + code + ", content type " + (type == null ? "unknown" : type)
                    + ", headers in " + milliseconds(headerMilliseconds)
                    + (firstBytesMilliseconds >= 0
                    ? ", first bytes in " + milliseconds(firstBytesMilliseconds)
                    : "")
                    + ", sampled " + sampled
                    + " bytes. Checks URL reachability only—not actual player decoding, sustained bitrate, or stream legality."
                    + ("http".equalsIgnoreCase(protocol)
                    ? " WARNING: HTTP sends URL credentials unencrypted."
                    : "");
            return new Result("Stream URL",
                    code >= 200 && code < 300 ? "Reachable (" + code + ")" : "HTTP " + code,
                    code >= 200 && code < 300 ? PASS : CHECK,
                    detail);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Integer division truncates, so 1,999,999 ns gives 1 ms; the zero floor keeps results from
     * going negative.
     */
    private static long elapsed(long startedNanos) {
        return Math.max(0L, (System.nanoTime() - startedNanos) / 1_000_000L);
    }

    private static String milliseconds(long value) {
        return value + " ms";
    }

    /**
     * Uses binary units: 1,610,612,736 bytes gives "1.50 GB", and 524,288,000 bytes gives "500
     * MB", rounded to whole megabytes.
     */
    private static String formatBytes(long bytes) {
        if (bytes >= 1024L * 1024L * 1024L) {
            return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
        return String.format(Locale.US, "%.0f MB", bytes / (1024.0 * 1024.0));
    }
}
