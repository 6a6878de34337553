/*
 * Runs a JDK HttpServer that answers each request with the status and body named in its query,
 * written as "status_body", and checks the error string ServerConnection puts into its Response
 * for each kind of reply.
 */
package com.telnolix.sdk.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.telnolix.sdk.auth.TelnolixAuthentication;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class ServerConnectionErrorTest {

    @Test
    void errorRepliesReachTheCallerAsResponseErrors() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getQuery() is already decoded; the text after the first "=" is split at its first
            // "_", so a reply must contain no "=" while the body may hold further underscores.
            String[] reply = exchange.getRequestURI().getQuery().split("=")[1].split("_", 2);
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        TelnolixAuthentication auth = new TelnolixAuthentication();
        auth.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            assertEquals("no_access", errorFor(auth, "403_{\"error\":\"no_access\"}"));
            // An error field that holds a JSON array inside a string yields the array's first
            // element.
            assertEquals("first", errorFor(auth, "422_{\"error\":\"[\\\"first\\\",\\\"second\\\"]\"}"));
            // Without an error field, the whole 422 body is the error.
            assertEquals("{\"email\":\"taken\"}", errorFor(auth, "422_{\"email\":\"taken\"}"));
            // 5xx replies give server_error whatever their body.
            assertEquals("server_error", errorFor(auth, "500_{\"other\":1}"));
            assertEquals("server_error", errorFor(auth, "502_down"));
            assertEquals("kept", errorFor(auth, "200_{\"error\":\"kept\"}"));
            // a 401 that comes again on the retry is an error reply too
            assertEquals("expired", errorFor(auth, "401_{\"error\":\"expired\"}"));
            // upload takes no query object, so the reply is URL-encoded into the URL by hand.
            assertEquals("expired", new ServerConnection(auth).upload(auth.getUrl("reply?r="
                    + URLEncoder.encode("401_{\"error\":\"expired\"}", StandardCharsets.UTF_8)), "POST", new byte[] {1}, 1, 0).error);
        } finally {
            server.stop(0);
        }
    }

    private static String errorFor(TelnolixAuthentication auth, String reply) {
        return new ServerConnection(auth).request(auth.getUrl("reply"), "GET",
                new org.json.JSONObject().put("r", reply)).error;
    }
}
