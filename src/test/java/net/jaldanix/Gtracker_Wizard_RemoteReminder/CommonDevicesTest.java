/*
 * Checks Common's helpers against stored preferences: device records are counted from the devices
 * store, type names and codes are mapped both ways, numeric strings are recognized, and warn
 * descriptions are looked up by MAC and id in a set of "id:text" entries. Each test writes its
 * data with commit() before calling Common, so the values are stored when Common reads them.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Set;

import org.junit.Test;

public class CommonDevicesTest extends AppTestBase {

    @Test
    public void onlyRecordsWhoseFirstFieldIs0CountAsDevices() {
        // The first fields are 0, 1, 10 and 0, so only Kitchen and Study count, giving 2; the
        // record starting with 10 shows that a field merely containing a 0 does not count.
        devices().edit()
                .putString("QRCodeData1", "0,Device Type:ASIO-025-RR,Type Code:7,MAC:A0B1C2D3E4F5,DeviceName:Kitchen")
                .putString("QRCodeData2", "1,Device Type:ASIO-025-RR,Type Code:7,MAC:A0B1C2D3E4F6,DeviceName:Hall")
                .putString("QRCodeData3", "10,Device Type:ASIO-025-RR,Type Code:7,MAC:A0B1C2D3E4F7,DeviceName:Attic")
                .putString("QRCodeData4", "0,Device Type:ASIO-025-RR,Type Code:7,MAC:A0B1C2D3E4F8,DeviceName:Study")
                .commit();
        assertEquals(2, Common.CheckDeviceCount());
    }

    @Test
    public void typeNamesCodesAndNumbers() {
        assertEquals(7, Common.GetTypeCode("ASIO-025-RR"));
        // The lower-case name still gives 7, so the name match ignores case; an unknown name gives
        // 0, and an unknown code such as 8 gives an empty string.
        assertEquals(7, Common.GetTypeCode("asio-025-rr"));
        assertEquals(0, Common.GetTypeCode("HomeWiFi"));
        assertEquals("ASIO-025-RR", Common.GetDeviceType(7));
        assertEquals("", Common.GetDeviceType(8));
        // A leading minus is accepted, while trailing letters and the empty string are rejected.
        assertTrue(Common.IsNumber("7"));
        assertTrue(Common.IsNumber("-12"));
        assertFalse(Common.IsNumber("7a"));
        assertFalse(Common.IsNumber(""));
    }

    @Test
    public void theWarnDescriptionIsTheEntryForThatId() {
        // Ids 10, 1 and 11 share a leading digit, so looking up 1 must match the whole id before
        // the colon; an absent id (2) or another MAC gives "".
        app.getSharedPreferences("WarnDesc", Context.MODE_PRIVATE).edit()
                .putStringSet("A0B1C2D3E4F5", Set.of("10:Walk", "1:Pills", "11:Water")).commit();

        assertEquals("Pills", Common.ReadWarnDesc("A0B1C2D3E4F5", 1));
        assertEquals("Walk", Common.ReadWarnDesc("A0B1C2D3E4F5", 10));
        assertEquals("", Common.ReadWarnDesc("A0B1C2D3E4F5", 2));
        assertEquals("", Common.ReadWarnDesc("A0B1C2D3E4F6", 1));
    }
}
