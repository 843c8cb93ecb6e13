/*
 * Drives the capture service end to end, against either the Netdiag daemon, which spawns real
 * tcpdump child processes under the temporary sdcard, or a Peer socket that records each command
 * and replies with chosen codes. Each test starts the service through the shared startService
 * helpers, then waits with await for the stored service_status, the posted notifications, the
 * broadcast results or the child processes to reach the expected state. Tests that use Peer check
 * the exact command strings, so they pin the command format: a medium word, an action, and for
 * start the log size in MB.
 */
package com.android.ActivityNetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.storage.StorageVolume;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ActivityNetworkServiceTest extends AppTestBase {

    File[] captureFolders() {
        File[] folders = new File(sdcard, "mtklog/netlog").listFiles();
        return folders == null ? new File[0] : folders;
    }

    void startCapture() throws Exception {
        // The daemon gets a low-space threshold of 50 MB, well under the 1000 MB free that the
        // base setup registers.
        startDaemon(50);
        startService("true");
        // The status alone is not enough: the capture counts as started only once exactly one
        // tcpdump child exists.
        await("capture started", () -> "service_running".equals(status()) && children("tcpdump").size() == 1);
    }

    void awaitCaptureEnded() {
        await("capture ended", () -> children("tcpdump").isEmpty());
    }

    void startFromTheScreen() throws Exception {
        startDaemon(50);
        openScreen();
        button(R.id.start).performClick();
        // The click only queues a start intent; the service runs only when the test hands that
        // intent over, as the system would.
        deliverStartedService();
        await("capture started", () -> !button(R.id.start).isEnabled());
        assertTrue(button(R.id.stop).isEnabled());
    }

    @Test
    public void startCaptureFromTheScreen() throws Exception {
        startFromTheScreen();
        assertEquals("service_running", status());
        assertEquals(1, notifications());
        assertEquals(1, children("tcpdump").size());
        assertEquals(1, captureFolders().length);
        assertTrue(new File(captureFolders()[0], "capture.pcap").exists());
    }

    @Test
    public void stopCaptureFromTheScreen() throws Exception {
        startFromTheScreen();
        button(R.id.stop).performClick();
        deliverStartedService();
        await("capture stopped", () -> button(R.id.start).isEnabled());
        assertFalse(button(R.id.stop).isEnabled());
        assertEquals("service_stopped", status());
        assertEquals(0, notifications());
        assertTrue(broadcast(STOP, "Normal"));
        assertTrue(children("tcpdump").isEmpty());
    }

    @Test
    public void logSizeFallsBackTo200UnlessAllDigits() throws Exception {
        peer = new Peer();
        // Each pair is stored input and expected MB: "abc" and "0" both give 200, while "500" is
        // kept as 500.
        String[][] cases = {{"abc", "200"}, {"0", "200"}, {"500", "500"}};
        for (String[] c : cases) {
            store("input_log_size", c[0]);
            startService("true");
            assertEquals("tcpdump_sdcard_start_" + c[1], peer.next());
        }
    }

    @Test
    public void startNeedsMoreThan50MbAndMoreThanTheLogSize() throws Exception {
        peer = new Peer();
        // Pairs are free MB and log size. 50/10 fails because 50 is not more than 50, and 200/200
        // fails because 200 is not more than 200; only 201/200 passes both checks and starts with
        // 200.
        int[][] cases = {{50, 10}, {200, 200}, {201, 200}};
        for (int[] c : cases) {
            freeSpaceMb(c[0]);
            store("input_log_size", String.valueOf(c[1]));
            startService("true");
            if (c[0] == 201) {
                assertEquals("tcpdump_sdcard_start_200", peer.next());
            } else {
                assertEquals("tcpdump_sdcard_check", peer.next());
                assertTrue(broadcast(START_FAIL, "SDCardFull"));
                assertTrue(broadcast(COMMON_UI, "SDCardFull"));
                // Clears the recorded broadcasts so the next case's broadcast checks cannot match
                // this case's failure.
                shadowOf(app).clearBroadcastIntents();
            }
            // Drains anything that arrives within 300 ms, so the next case's peer.next() cannot
            // return a command left over from this one.
            while (peer.commands.poll(300, TimeUnit.MILLISECONDS) != null) {
                // the failed start's further check-stops
            }
        }
    }

    @Test
    public void logPathChoosesTheCommandsAndTheVolume() throws Exception {
        peer = new Peer();
        ShadowSystemProperties.override("persist.radio.log2sd.path", "/data");
        // 256000 blocks of 4096 bytes is 1000 MB free, so the /data start passes the space check.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 256000, 256000, 256000);
        startService("true");
        assertEquals("tcpdump_data_start_200", peer.next());
        startService("false");
        assertEquals("tcpdump_data_stop", peer.next());
        // Setting the property back to the sdcard path switches the command word back from data to
        // sdcard.
        ShadowSystemProperties.override("persist.radio.log2sd.path", sdcard.getPath());
        startService("true");
        assertEquals("tcpdump_sdcard_start_200", peer.next());
    }

    @Test
    public void unmountedVolumeFailsTheStart() throws Exception {
        peer = new Peer();
        // With the sdcard unmounted the start fails with ConfigFile, and a check command is sent
        // instead of a start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        startService("true");
        assertTrue(broadcast(START, "ConfigFile"));
        assertEquals("tcpdump_sdcard_check", peer.next());
    }

    @Test
    public void daemonDownReportsDaemonUnableAndStopsLocally() throws Exception {
        // Neither a daemon nor a Peer is listening, so the connection fails even though the stored
        // status says running.
        store("service_status", "service_running", "service_boot_option", "true");
        startService("true");
        assertTrue(broadcast(COMMON_UI, "DaemonUnable"));
        assertEquals(1, broadcasts(START_FAIL).size());
        // The stop is carried out locally, without a daemon, and still broadcasts Normal and
        // stores service_stopped.
        startService("false");
        idle();
        assertTrue(broadcast(STOP, "Normal"));
        assertEquals("service_stopped", status());
    }

    @Test
    public void volumeRemovalStopsAndRemountResumes() throws Exception {
        startCapture();
        assertTrue(broadcasts(COMMON_UI).stream().anyMatch(i -> "Start".equals(i.getStringExtra("Command"))
                && "Normal".equals(i.getStringExtra("Return"))));
        // The removal and mount intents carry this volume and the sdcard URI, the way the system
        // reports a volume change.
        StorageVolume volume = new StorageVolume("sd", new File("/mnt/sdcard"), new File("/mnt/sdcard"), "sd",
                true, true, false, false, false, 0, UserHandle.CURRENT, UUID.randomUUID(), "sd", "mounted");
        Uri data = Uri.parse("file:///mnt/sdcard");
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, data).putExtra("storage_volume", volume));
        awaitCaptureEnded();
        assertTrue(broadcast(START, "NoSDCard"));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, data).putExtra("storage_volume", volume));
        await("capture resumed", () -> children("tcpdump").size() == 1);
        // A remount starts a fresh capture folder, so the folder count goes from one to two.
        assertEquals(2, captureFolders().length);
    }

    @Test
    public void lowStorageAndLogFolderDeleteEndTheCapture() throws Exception {
        startCapture();
        app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        awaitCaptureEnded();
        await("notification cancelled", () -> notifications() == 0);

        // Count the START broadcasts before restarting, so the wait below sees a new one and not
        // the first capture's.
        int starts = broadcasts(START).size();
        startService("true");
        await("capture restarted", () -> broadcasts(START).size() > starts && children("tcpdump").size() == 1);
        // The delete broadcast names the netlog folder, and it ends the running capture just as
        // low storage does.
        app.sendBroadcast(new Intent(ActivityNetwork_Service.FILE_DELETE,
                Uri.parse("file:///mnt/sdcard/mtklog/netlog/NTLog")));
        awaitCaptureEnded();
        assertEquals("service_stopped", status());
        assertTrue(broadcast(STOP, "Normal"));
    }

    @Test
    public void engMonitorEndsCaptureWhenItsFolderVanishes() throws Exception {
        ShadowSystemProperties.override("ro.build.type", "eng");
        startCapture();
        // 2500 ms lets at least one tick of the eng-build monitor pass while the folder still
        // exists, showing that a tick alone does not stop the capture.
        Thread.sleep(2500); // a tick of the monitor, while the folder stands
        idle();
        assertEquals("service_running", status());
        // The running capture's folder is read from the persist.radio.writtingpath property; it
        // has to be emptied before File.delete can remove the directory.
        File folder = new File(SystemProperties.get("persist.radio.writtingpath"));
        for (File f : folder.listFiles()) {
            f.delete();
        }
        assertTrue(folder.delete());
        awaitCaptureEnded();
        await("stopped stored", () -> "service_stopped".equals(status()));
        assertTrue(broadcast(STOP, "Normal"));
    }

    @Test
    public void exceptionBroadcastTagsTheRunningLog() throws Exception {
        startCapture();
        app.sendBroadcast(new Intent(ActivityNetwork_Service.FILE_TAG));
        // Only a new file whose name starts with tag, inside the running capture folder, counts as
        // the tag.
        await("tag written", () -> captureFolders()[0].list((dir, name) -> name.startsWith("tag")).length == 1);
    }

    @Test
    public void daemonEventsAndReplies() throws Exception {
        peer = new Peer();
        startService("true");
        assertEquals("tcpdump_sdcard_start_200", peer.next());
        // Each code sent is followed by an await whose label names the service state the code
        // should produce.
        peer.send(9);
        await("alive", () -> "service_running".equals(status()) && notifications() == 1);
        peer.send(5);
        await("connection failure", () -> "service_stopped".equals(status()) && broadcasts(START_FAIL).size() == 1);
        assertEquals(0, notifications());
        peer.send(0x84);
        await("started", () -> "service_running".equals(status()) && broadcast(START, "Normal"));
        peer.send(11);
        await("low storage", () -> !broadcasts(ActivityNetwork_Service.LOW_STORAGE).isEmpty());
        assertEquals("service_stopped", status());
        // Handling the low-storage code also sends a stop command back to the daemon.
        assertEquals("tcpdump_sdcard_stop", peer.next());
        peer.send(0xC0);
        await("check-stop", () -> {
            try {
                return "no".equals(config().getProperty("UI_prop_sync")) && notifications() == 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // Failures are counted first, so the wait below needs a new START_FAIL rather than the
        // earlier one.
        int failures = broadcasts(START_FAIL).size();
        peer.send(0x104);
        await("start failure", () -> broadcasts(START_FAIL).size() > failures);

        // Closing the Peer's end drops the connection; the next start must open a new one, which
        // Peer records as a different client socket.
        Socket first = peer.client;
        first.close();
        Thread.sleep(300);
        idle();
        startService("true");
        assertEquals("tcpdump_sdcard_start_200", peer.next());
        assertTrue(peer.client != first);
    }

    @Test
    public void destroySendsCheckStopAndCancelsTheNotification() throws Exception {
        peer = new Peer();
        startService("true");
        assertEquals("tcpdump_sdcard_start_200", peer.next());
        peer.send(0x84);
        await("started", () -> notifications() == 1);
        // Destroying the service sends a check command and cancels the notification; service is
        // set to null so tearDown does not destroy it again.
        service.destroy();
        service = null;
        assertEquals("tcpdump_sdcard_check", peer.next());
        assertEquals(0, notifications());
    }
}
