/*
 * Checks JsonHttpClient against a local com.sun HttpServer whose single handler records each
 * request's method and body and answers with the status held in the status field. The handler
 * reads that field on every request, so a test sets it before each call to script the reply. The
 * tests show getStatus() giving 0 after a 200, 1 after any other answered status, and 3 when no
 * connection is made.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.jaldanix.Gtracker_Wizard_RemoteReminder.API.JsonHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonHttpClientTest {
    private HttpServer http;
    private final List<String> received = new ArrayList<>();
    private int status = 200;

    /** Answers every request with the chosen status and a body naming the request. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which client() reads back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = ("{\"got\":\"" + exchange.getRequestMethod() + "\"}").getBytes(StandardCharsets.UTF_8);
            // For 204 a length of -1 sends no body, and no body is written.
            exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
            if (status != 204)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    @After
    public void stopServer() {
        http.stop(0);
    }

    private JsonHttpClient client() {
        return new JsonHttpClient("http://127.0.0.1:" + http.getAddress().getPort());
    }

    @Test
    public void anOkReplyGivesStatus0AndAnyOtherStatus1WithItsBody() {
        JsonHttpClient client = client();
        // A non-200 reply still returns its body; only the status changes to 1.
        assertEquals("{\"got\":\"POST\"}", client.post("/x", "{\"a\":1}"));
        assertEquals(0, client.getStatus());

        status = 500;
        assertEquals("{\"got\":\"POST\"}", client.post("/x", "{\"a\":1}"));
        assertEquals(1, client.getStatus());
        status = 404;
        assertEquals("{\"got\":\"GET\"}", client.get("/x"));
        assertEquals(1, client.getStatus());

        status = 200;
        assertEquals("{\"got\":\"GET\"}", client.get("/x"));
        assertEquals(0, client.getStatus());
        // GET requests carry no body, so they are recorded as "GET ".
        assertEquals(List.of("POST {\"a\":1}", "POST {\"a\":1}", "GET ", "GET "), received);
    }

    @Test
    public void getTextPlainAndDeleteResetTheStatusAndANoContentDeleteGivesAnEmptyBody() {
        JsonHttpClient client = client();
        // Each 500 first sets the status to 1, so a 0 afterwards proves that getTextPlain and
        // delete reset it.
        status = 500;
        client.get("/x");
        status = 200;
        assertEquals("{\"got\":\"GET\"}", client.getTextPlain("/x"));
        assertEquals(0, client.getStatus());

        status = 500;
        client.get("/x");
        status = 200;
        assertEquals("{\"got\":\"DELETE\"}", client.delete("/x"));
        assertEquals(0, client.getStatus());

        status = 204;
        // An answered 204 gives an empty string, not null.
        assertEquals("", client.delete("/x"));
    }

    @Test
    public void aClosedPortGivesStatus3AndNoBody() {
        JsonHttpClient client = client();
        // Stopping the server before the calls makes every connection fail, giving null and status
        // 3.
        http.stop(0);

        assertNull(client.post("/x", "{}"));
        assertEquals(3, client.getStatus());
        assertNull(client.get("/x"));
        assertEquals(3, client.getStatus());
    }

    @Test
    public void nullOrBlankDataSendsNothing() {
        JsonHttpClient client = client();

        // Null or whitespace-only data returns null without sending a request, and the status
        // stays 0.
        assertNull(client.post("/x", null));
        assertNull(client.post("/x", " \n"));
        assertEquals(0, client.getStatus());
        assertTrue(received.isEmpty());
    }
}
