/*
 * Checks that a BOOT_COMPLETED broadcast resets the stored test statuses. It seeds the config,
 * sends the broadcast, and after idle reads the config back, expecting every status stopped and
 * other keys kept.
 */
package com.android.ActivityNetwork;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

import java.util.Properties;

public class NetworkBroadcastReceiverTest extends AppTestBase {

    @Test
    public void bootStopsTheFiveTestsAndKeepsOtherKeys() throws Exception {
        // Only tcpdump and ping start out running, while fulltest, tcpdump_end and address are
        // absent, so their stopped values must be written fresh and input_log_size must survive.
        store("tcpdump_status", "tcpdump_running", "ping_status", "ping_running", "input_log_size", "300");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Properties prop = config();
        assertEquals("fulltest_stopped", prop.getProperty("fulltest_status"));
        assertEquals("tcpdump_stopped", prop.getProperty("tcpdump_status"));
        assertEquals("tcpdump_end_stopped", prop.getProperty("tcpdump_end_status"));
        assertEquals("ping_stopped", prop.getProperty("ping_status"));
        assertEquals("address_stopped", prop.getProperty("address_status"));
        assertEquals("300", prop.getProperty("input_log_size"));
    }
}
