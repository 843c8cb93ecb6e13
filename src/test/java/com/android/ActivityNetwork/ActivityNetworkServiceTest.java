package com.android.ActivityNetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class ActivityNetworkServiceTest extends AppTestBase {

    @Test
    public void startCaptureFromTheScreen() throws Exception {
        startDaemon(50);
        openScreen();
        button(R.id.start).performClick();
        deliverStartedService();
        await("capture started", () -> !button(R.id.start).isEnabled());
        assertTrue(button(R.id.stop).isEnabled());
        assertEquals("service_running", status());
        assertEquals(1, notifications());
        assertEquals(1, children("tcpdump").size());
        File[] folders = new File(sdcard, "mtklog/netlog").listFiles();
        assertEquals(1, folders.length);
        assertTrue(new File(folders[0], "capture.pcap").exists());
    }
}
