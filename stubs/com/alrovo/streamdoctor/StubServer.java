/*
 * Stand-in server on this machine for the public endpoints that DiagnosticEngine probes (an HTTP
 * 204 check, a CDN download endpoint and the TCP target) and for a user's stream server. Plain
 * HTTP on 127.0.0.1, written on the JDK's com.sun.net.httpserver.
 */
package com.alrovo.streamdoctor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StubServer implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");
    private final HttpServer server;
    private final Path root;

    /**
     * Answers GET /generate_204 with 204, GET /__down?bytes=N with N bytes, and any other path
     * with the file of that name under root; port 0 takes a free one.
     */
    StubServer(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Points DiagnosticEngine's probe settings at this server. */
    StubServer useForProbes() {
        System.setProperty("streamdoctor.internet.url", url("/generate_204"));
        System.setProperty("streamdoctor.download.url", url("/__down?bytes="));
        System.setProperty("streamdoctor.dns.host", "localhost");
        System.setProperty("streamdoctor.tcp.target", "127.0.0.1:" + server.getAddress().getPort());
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/generate_204")) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        if (path.equals("/__down")) {
            long bytes = Long.parseLong(exchange.getRequestURI().getQuery().replaceFirst(".*bytes=(\\d+).*", "$1"));
            exchange.sendResponseHeaders(200, bytes);
            byte[] block = new byte[65_536];
            OutputStream out = exchange.getResponseBody();
            for (long left = bytes; left > 0; left -= block.length) out.write(block, 0, (int) Math.min(block.length, left));
            return;
        }
        Path file = root.resolve(path.substring(1)).normalize();
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        int from = 0, to = body.length - 1, code = 200;
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (range.matches()) {
            from = Integer.parseInt(range.group(1));
            to = Math.min(to, Integer.parseInt(range.group(2)));
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".m3u8")
                ? "application/vnd.apple.mpegurl" : "application/octet-stream");
        exchange.sendResponseHeaders(code, to - from + 1);
        exchange.getResponseBody().write(body, from, to - from + 1);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
