/*
 * Stand-in for the key server, which cannot be reached from here: a small HTTP server on
 * 127.0.0.1 (a free port) holding the locks of stubs/locks.tsv. /getlockkey, by GET query or POST
 * form, checks the "signature" header against the MD5 of the parameter values in key order, looks
 * the lock up by lockId and answers its keys and MAC, or a non-200 result.code with a message.
 * start() points ApiRequest's "lock.server.url" setting at it.
 */
package com.ctrip.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KeyServerStandIn {
    private final HttpServer server;

    private KeyServerStandIn(HttpServer server) {
        this.server = server;
    }

    /**
     * Rows of stubs/locks.tsv: lockId, MAC, Bluetooth key, keyboard key.
     */
    public static List<String[]> readLocks() throws IOException {
        List<String[]> locks = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get("stubs/locks.tsv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                locks.add(line.split("\t"));
            }
        }
        return locks;
    }

    public static KeyServerStandIn start() throws IOException {
        final List<String[]> locks = readLocks();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/getlockkey", exchange -> answer(exchange, locks));
        server.start();
        System.setProperty("lock.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        return new KeyServerStandIn(server);
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, List<String[]> locks) throws IOException {
        String form = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new TreeMap<String, String>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        StringBuilder signSource = new StringBuilder();
        for (String value : params.values()) {
            signSource.append(value);
        }
        String body = "{\"result\":{\"code\":404},\"message\":\"unknown lock\"}";
        if (!md5(signSource.toString()).equals(exchange.getRequestHeaders().getFirst("signature"))) {
            body = "{\"result\":{\"code\":401},\"message\":\"bad signature\"}";
        } else {
            for (String[] lock : locks) {
                if (lock[0].equals(params.get("lockId"))) {
                    body = "{\"result\":{\"code\":200},\"btKey\":\"" + lock[2] + "\",\"kbKey\":\"" + lock[3]
                            + "\",\"mac\":\"" + lock[1] + "\"}";
                }
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
