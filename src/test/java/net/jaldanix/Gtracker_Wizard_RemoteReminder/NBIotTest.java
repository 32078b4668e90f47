/*
 * Checks how NBIot reads server replies, against either the test server set up for every test or a
 * scripted HttpServer that scriptedServer() starts and makes Common's host. The scripted handler
 * reads the reply field on each request, so a test sets reply before each call to shape the
 * {"result": ...} body.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import net.jaldanix.Gtracker_Wizard_RemoteReminder.API.NBIot;

import org.junit.After;
import org.junit.Test;

public class NBIotTest extends AppTestBase {
    static final String MAC = "A0B1C2D3E4F5";
    private HttpServer scriptedHttp;
    private String reply = "";

    /** Points the app at a server that answers every call with {"result": reply}, but get_user_device with no reply. */
    private NBIot scriptedServer() throws Exception {
        scriptedHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        scriptedHttp.createContext("/", exchange -> {
            byte[] body = ("{\"result\":\"" + reply + "\"}").getBytes(StandardCharsets.UTF_8);
            // Requests whose body names get_user_device are closed without any response.
            if (new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("get_user_device")) {
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        scriptedHttp.start();
        // Redirects Common.nbIot to the scripted server, and that instance is returned.
        Common.SetServerHost("127.0.0.1:" + scriptedHttp.getAddress().getPort());
        return Common.nbIot;
    }

    @After
    public void stopScripted() {
        if (scriptedHttp != null)
            scriptedHttp.stop(0);
    }

    @Test
    public void warnRepliesCountOnlyWithTheEventOfThatMacAndIdAnd5RD() throws Exception {
        NBIot nbIot = scriptedServer();
        // The reply names this MAC and id 3 and ends in 5RD, so set_warn succeeds for id 3 only;
        // another id or another MAC gives false.
        reply = "MB102_NDD1;EVENT;" + MAC + ";SCH,3,SET;5RD";
        assertTrue(nbIot.set_warn(PHONE_MAC, MAC, 3, "0730", "1", 1, 1, 5));
        assertFalse(nbIot.set_warn(PHONE_MAC, MAC, 4, "0730", "1", 1, 1, 5));
        assertFalse(nbIot.set_warn(PHONE_MAC, "A0B1C2D3E4F6", 3, "0730", "1", 1, 1, 5));

        reply = "MB102_NDD1;EVENT;" + MAC + ";SCH,3,DEL";
        // Without the trailing 5RD the same event gives false; with 5RD appended it gives true.
        assertFalse(nbIot.cancel_warn(PHONE_MAC, MAC, 3));
        reply += ";5RD";
        assertTrue(nbIot.cancel_warn(PHONE_MAC, MAC, 3));
    }

    @Test
    public void keepAliveHoldsOnlyWhileTheSessionAnswersHello2() throws Exception {
        // Before login_device there is no session to keep alive, so the call gives false; after
        // it, true.
        assertFalse(Common.nbIot.keep_alive(PHONE_MAC, MAC));
        Common.nbIot.login_device(PHONE_MAC, MAC);
        assertTrue(Common.nbIot.keep_alive(PHONE_MAC, MAC));

        reply = "MB102_NDD1;DATA;;HELLO2;" + MAC;
        // A scripted reply of this form in the result body gives false.
        assertFalse(scriptedServer().keep_alive(PHONE_MAC, MAC));
    }

    @Test
    public void creatingAnExistingDeviceFindsItsId() throws Exception {
        Common.szEmail = EMAIL;
        Common.szPwd = PASSWORD;
        // Creating a device with the same MAC again returns the same id, even after it is assigned
        // to the user and given a new name.
        String id = Common.nbIot.create_device_by_mac(MAC, "ExampleCorp", "Kitchen", 7);
        assertFalse(id.isEmpty());
        assertEquals(id, Common.nbIot.create_device_by_mac(MAC, "ExampleCorp", "Kitchen", 7));

        assertTrue(Common.nbIot.assign_device_to_user(MAC, id));
        assertEquals(id, Common.nbIot.create_device_by_mac(MAC, "ExampleCorp", "Hall", 7));

        reply = "Device Exists";
        // With a "Device Exists" reply and no answer to get_user_device, no id is found, so the
        // result is "".
        assertEquals("", scriptedServer().create_device_by_mac(MAC, "ExampleCorp", "Hall", 7));
    }
}
