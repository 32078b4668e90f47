/*
 * Checks that four runs of the CheckAlermMessage timer task open a server session for each saved
 * device, as the server's online list then shows.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.testing.TestWorkerBuilder;

import java.util.Set;
import java.util.concurrent.Executors;

import org.junit.Test;

public class CheckAlermMessageTest extends AppTestBase {

    @Test
    public void itsTimerTaskOpensTheSavedDevicesSessions() {
        devices().edit()
                .putString("QRCodeData1", "0,Device Type:ASIO-025-RR,Type Code:7,MAC:A0B1C2D3E4F5,DeviceName:Kitchen,DeviceID:d1,userid:" + EMAIL)
                .putString("QRCodeData2", "0,Device Type:ASIO-025-RR,Type Code:7,MAC:A0B1C2D3E4F6,DeviceName:Hall,DeviceID:d2,userid:" + EMAIL)
                .commit();
        // The worker is built only to act as the task's owner, which holds the run count.
        CheckAlermMessage worker = TestWorkerBuilder.from(app, CheckAlermMessage.class, Executors.newSingleThreadExecutor()).build();
        CheckAlermMessageTask task = new CheckAlermMessageTask(worker);

        // Only the fourth run pushes the count past 3 and opens the sessions.
        for (int tick = 0; tick < 4; tick++) // at 0, 10, 20 and 30 minutes
            task.run();

        String online = Common.nbIot.query_online(PHONE_MAC);
        assertTrue(online, online.startsWith("MB102_NDD1;ONLINE;"));
        // Skips the 18-character "MB102_NDD1;ONLINE;" prefix and compares the MACs as a set, so
        // their order does not matter.
        assertEquals(Set.of("A0B1C2D3E4F5", "A0B1C2D3E4F6"), Set.of(online.substring(18).split(",")));
    }
}
