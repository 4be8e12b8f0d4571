/*
 * Tests LockNetworkClient against KeyServerStandIn and a local HttpServer. They check that a
 * signed GET and POST return the same keys, and which endpoint and method an API id maps to.
 * Non-JSON bodies, incomplete JSON, truncated bodies and refused connections all come back as code
 * -1. The failure test points the client at its servers through the lock.server.url system
 * property and leaves that property set afterwards.
 */
package com.ctrip.liblock.core.impl.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ctrip.liblock.core.api.network.LockApiResponse;
import com.ctrip.liblock.core.impl.LockConnectionImpl;
import com.ctrip.lock.example.ExampleApplication;
import com.ctrip.standin.KeyServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class LockNetworkClientTest {
    /**
     * The client gets its own new LockConnectionImpl, not the manager's connection.
     */
    private final LockNetworkClient client = new LockNetworkClient(new LockConnectionImpl());

    private static ApiRequest keyRequest(int apiId, String lockId) {
        ApiRequest request = new ApiRequest();
        request.setApiId(apiId);
        request.addParam("lockId", lockId);
        // The check-in is in the minute format HexEncoder.formatDate produces.
        request.addParam("checkIn", "2026-12-18 09:00");
        request.addParam("appId", "lock-sdk-app");
        return request;
    }

    @Test
    public void signedGetAndPostReturnTheLockKeys() throws Exception {
        KeyServerStandIn server = KeyServerStandIn.start();
        try {
            // The same request sent by GET and by POST must return identical keys.
            for (LockApiResponse response : new LockApiResponse[]{
                    client.getRequest(keyRequest(4, "1002")), client.postRequest(keyRequest(4, "1002"))}) {
                assertEquals(200, response.getCode());
                JSONObject body = new JSONObject(response.getBody());
                assertEquals("1B7E44D0A9C3F2685E90", body.getString("btKey"));
                assertEquals("C4:BE:84:19:37:D9", body.getString("mac"));
            }
            // API id 3 for the same lock gets 404.
            assertEquals(404, client.getRequest(keyRequest(3, "1002")).getCode());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failuresBecomeTheStatus() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/getlockkey", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // lockId 1001 gets a non-JSON body, and 1002 gets JSON with only btKey; both are
            // expected to give "data parse error".
            byte[] body = (query.contains("lockId=1001") ? "oops" : "{\"btKey\":\"x\"}").getBytes();
            // 1003 is cut short: fewer bytes than its declared length before the connection closes
            exchange.sendResponseHeaders(200, query.contains("lockId=1003") ? 100 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("lock.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
            for (String lockId : new String[]{"1001", "1002"}) {
                LockApiResponse response = client.getRequest(keyRequest(4, lockId));
                assertEquals(-1, response.getCode());
                assertEquals("data parse error", response.getValue());
            }
            assertEquals(-1, client.getRequest(keyRequest(4, "1003")).getCode());
        } finally {
            server.stop(0);
        }
        // A loopback port with no listener, so the connection fails and the code is -1.
        System.setProperty("lock.server.url", "http://127.0.0.1:1");
        assertEquals(-1, client.getRequest(keyRequest(4, "1001")).getCode());

        try {
            // An unknown API id throws when the URL is built, with the id in the message.
            keyRequest(99, "1001").getUrl();
            fail("no exception");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("99"));
        }
        // API id 12 maps to /gettmplockkey with method "get".
        assertTrue(keyRequest(12, "1001").getUrl().endsWith("/gettmplockkey"));
        assertEquals("get", keyRequest(12, "1001").getMethod());
    }
}
