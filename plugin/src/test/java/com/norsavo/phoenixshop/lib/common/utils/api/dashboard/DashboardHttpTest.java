package com.norsavo.phoenixshop.lib.common.utils.api.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Against a dashboard API on this machine. */
class DashboardHttpTest {

    @Test
    void answersAndErrorStatuses() throws Exception {
        Map<String, String> signatures = new HashMap<>();
        HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        api.createContext("/v4/events", exchange -> {
            signatures.put("events", exchange.getRequestHeaders().getFirst("X-Signature"));
            reply(exchange, 200, "{\"linked\":true}");
        });
        api.createContext("/v4/register", exchange -> {
            signatures.put("register", exchange.getRequestHeaders().getFirst("X-Signature"));
            reply(exchange, 404, "{\"error\":\"unknown server\"}");
        });
        api.start();
        try {
            DashboardHttp http = new DashboardHttp("http://127.0.0.1:" + api.getAddress().getPort() + "/v4/", "Test-Dashboard");

            JsonObject answer = http.post("/events", new JsonObject(), "server", "secret");
            assertTrue(answer.get("linked").getAsBoolean());
            DashboardHttp.Failure failure = assertThrows(DashboardHttp.Failure.class, () -> http.post("/register", new JsonObject(), "server", null));
            assertEquals(404, failure.getStatus());
            assertEquals("The dashboard API answered 404: unknown server", failure.getMessage());
            // Only requests made with the secret are signed (HMAC-SHA256, 64 hex digits).
            assertEquals(64, signatures.get("events").length());
            assertNull(signatures.get("register"));
        } finally {
            api.stop(0);
        }
    }

    @Test
    void hexIsLowerCaseTwoDigitsPerByte() {
        assertEquals("00ff7f", DashboardHttp.hex(new byte[]{0, (byte) 0xFF, 0x7F}));
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
