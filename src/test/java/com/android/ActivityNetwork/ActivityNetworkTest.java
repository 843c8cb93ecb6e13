/*
 * Exercises the ActivityNetwork screen with Robolectric. It checks the button states drawn from
 * the stored config, the config keys written as the user types or clicks, the alerts shown for
 * refused actions and daemon error replies, and the progress dialog that waits for either a
 * service broadcast or a daemon reply. Some tests run the Netdiag daemon so commands really take
 * effect on the temporary sdcard. Others use Peer, which records the exact command line and sends
 * the reply code the test picks. Start and stop are seen only as queued service intents, which
 * these tests read but never deliver.
 */
package com.android.ActivityNetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;

public class ActivityNetworkTest extends AppTestBase {

    TextView view(int id) {
        // The screen from the latest openScreen call; each call to openScreen replaces it.
        return screen.get().findViewById(id);
    }

    static boolean progressShowing() {
        // Only the most recent dialog is checked, so an alert opened after the progress dialog
        // makes this return false.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    @Test
    public void opensWithControlsAndStoredState() throws Exception {
        // A stored running status is what leaves Start disabled and Stop enabled when the screen
        // opens.
        store("service_status", "service_running", "service_boot_option", "true", "input_shell_command", "ls");
        openScreen();
        for (int id : new int[] {R.id.start, R.id.stop, R.id.run_command, R.id.cancle_command, R.id.clear_log,
                R.id.shellcommand, R.id.log_size}) {
            assertTrue(view(id).isShown());
        }
        assertFalse(button(R.id.start).isEnabled());
        assertTrue(button(R.id.stop).isEnabled());
        assertEquals("ls", view(R.id.shellcommand).getText().toString());
        // log_size shows 200 even though none was stored, and opening the screen writes that
        // default into the config.
        assertEquals("200", view(R.id.log_size).getText().toString());
        assertEquals("200", config().getProperty("input_log_size"));
        assertTrue(view(R.id.shellcommand).isEnabled());
    }

    @Test
    public void unsavableConfigShowsTheStoppedLayout() {
        // A directory made at the config file's path makes every save fail; the screen must then
        // fall back to the stopped layout.
        CONFIG.getParentFile().mkdirs();
        CONFIG.mkdir();
        try {
            openScreen();
            assertTrue(button(R.id.start).isEnabled());
            assertFalse(button(R.id.stop).isEnabled());
        } finally {
            // Removes the directory so later config() and store() calls work on a plain file
            // again.
            CONFIG.delete();
        }
    }

    @Test
    public void userBuildDisablesTheShellCommand() {
        ShadowSystemProperties.override("ro.build.type", "user");
        openScreen();
        assertFalse(view(R.id.shellcommand).isEnabled());
        assertFalse(button(R.id.run_command).isEnabled());
        assertFalse(button(R.id.cancle_command).isEnabled());
        assertTrue(view(R.id.log_size).isEnabled());
        // Clicking the disabled Run button must not open an alert.
        button(R.id.run_command).performClick();
        assertNull(alert());
    }

    @Test
    public void typingStoresEachChange() throws Exception {
        openScreen();
        view(R.id.shellcommand).setText("ls -l");
        // Each text change is saved at once, with no button press in between.
        assertEquals("ls -l", config().getProperty("input_shell_command"));
        view(R.id.log_size).setText("300");
        assertEquals("300", config().getProperty("input_log_size"));
    }

    @Test
    public void startStoresLogPathAndStartsTheService() throws Exception {
        openScreen();
        button(R.id.start).performClick();
        assertEquals("/sdcard/mtklog/network", config().getProperty("log_path"));
        assertTrue(progressShowing());
        Intent it = shadowOf(app).getNextStartedService();
        assertEquals("com.android.ActivityNetwork.ActivityNetwork_Service", it.getAction());
        // Both extras are the string "true", not a boolean.
        assertEquals("true", it.getStringExtra(ActivityNetwork_Service.EXTRA_Device_Bootup));
        assertEquals("true", it.getStringExtra(ActivityNetwork_Service.EXTRA_Update_UI));
    }

    @Test
    public void startRefusedWhenSdcardUnmounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        openScreen();
        button(R.id.start).performClick();
        // The alert is shown through the main looper, so it must be idled before the check.
        idle();
        assertEquals("No SD Card", alert());
        assertFalse(progressShowing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void logPathComesFromPropertyThenConfigFile() throws Exception {
        // The sdcard is unmounted here on purpose: a start to /data is still allowed, which shows
        // the mount check applies only to the sdcard path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        openScreen();
        ShadowSystemProperties.override("persist.radio.log2sd.path", "/data");
        button(R.id.start).performClick();
        assertEquals("/data/mtklog/network", config().getProperty("log_path"));
        assertTrue(shadowOf(app).getNextStartedService() != null);

        // With the property empty, the path is read from the prop file under /system/etc, which
        // this test writes itself.
        ShadowSystemProperties.override("persist.radio.log2sd.path", "");
        File system = new File("/system");
        // The /system directories are removed afterwards only if this test created them.
        boolean hadSystem = system.exists();
        File prop = new File("/system/etc/mtklog-config.prop");
        prop.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(prop)) {
            out.write("persist.radio.log2sd.path=/data\n");
        }
        try {
            // A stale stored log_path must be overwritten by the value from the prop file.
            store("log_path", "none");
            button(R.id.start).performClick();
            assertEquals("/data/mtklog/network", config().getProperty("log_path"));
            assertTrue(shadowOf(app).getNextStartedService() != null);
        } finally {
            prop.delete();
            if (!hadSystem) {
                prop.getParentFile().delete();
                system.delete();
            }
        }
    }

    @Test
    public void stopStartsTheServiceOnlyWhileRunning() throws Exception {
        openScreen();
        button(R.id.stop).performClick();
        // When the service is not running, Stop only alerts and queues no service intent.
        assertTrue(alert().startsWith("No tcpdump starting"));
        assertNull(shadowOf(app).getNextStartedService());

        store("service_status", "service_running", "service_boot_option", "true");
        openScreen();
        button(R.id.stop).performClick();
        assertTrue(progressShowing());
        // The stop intent carries Update_UI set to false, unlike the start intent, which carries
        // true.
        assertEquals("false", shadowOf(app).getNextStartedService()
                .getStringExtra(ActivityNetwork_Service.EXTRA_Update_UI));
    }

    @Test
    public void clearLogDeletesTheLogFolder() throws Exception {
        startDaemon(50);
        File netlog = new File(sdcard, "mtklog/netlog/old");
        netlog.mkdirs();
        openScreen();
        button(R.id.clear_log).performClick();
        // The button stays disabled from the click until the daemon replies.
        assertFalse(button(R.id.clear_log).isEnabled());
        await("clear log reply", () -> button(R.id.clear_log).isEnabled());
        // The whole netlog folder is gone, not just the old subfolder inside it.
        assertFalse(netlog.getParentFile().exists());
        assertFalse(progressShowing());
    }

    @Test
    public void clearLogRefusedWhileRunning() throws Exception {
        store("service_status", "service_running", "service_boot_option", "true");
        openScreen();
        button(R.id.clear_log).performClick();
        assertEquals("You must stop first, then clear log is permitted!", alert());
        assertTrue(button(R.id.clear_log).isEnabled());
    }

    @Test
    public void runCommandRunsItAndReenablesRun() throws Exception {
        startDaemon(50);
        File out = new File(sdcard, "out");
        openScreen();
        view(R.id.shellcommand).setText("echo hi > " + out);
        button(R.id.run_command).performClick();
        // Running a command stores runshell_status true and stop_runshell_status false before any
        // reply arrives.
        assertEquals("true", config().getProperty("runshell_status"));
        assertEquals("false", config().getProperty("stop_runshell_status"));
        assertFalse(button(R.id.run_command).isEnabled());
        await("run command reply", () -> button(R.id.run_command).isEnabled());
        // The daemon runs the text through a shell, so the redirection writes "hi" and a newline
        // into the file.
        assertEquals("hi\n", new String(Files.readAllBytes(out.toPath())));
        assertNull(alert());
    }

    @Test
    public void blankCommandIsRefused() {
        openScreen();
        view(R.id.shellcommand).setText("  ");
        button(R.id.run_command).performClick();
        assertEquals("There is no shell command,please write!", alert());
    }

    @Test
    public void cancelCommandEndsTheRunningCommand() throws Exception {
        startDaemon(50);
        openScreen();
        view(R.id.shellcommand).setText("sleep 30");
        button(R.id.run_command).performClick();
        // Waits until the sleep process exists, so the cancel really has a running command to end.
        await("sleep running", () -> !children("sleep 30").isEmpty());
        button(R.id.cancle_command).performClick();
        await("cancel reply", () -> button(R.id.run_command).isEnabled() && button(R.id.cancle_command).isEnabled());
        assertTrue(children("sleep 30").isEmpty());
        assertNull(alert());
    }

    @Test
    public void failedRepliesShowTheirCommandAndError() throws Exception {
        peer = new Peer();
        openScreen();
        button(R.id.clear_log).performClick();
        // clear_sdcard_start is the exact command line the Clear button sends.
        assertEquals("clear_sdcard_start", peer.next());
        peer.send(0x101);
        await("clear reply", () -> button(R.id.clear_log).isEnabled());
        assertEquals("Clear log:some error has happened!", alert());

        view(R.id.shellcommand).setText("ls");
        button(R.id.run_command).performClick();
        assertEquals("runshell_command_start_ls", peer.next());
        peer.send(0x202);
        await("run reply", () -> button(R.id.run_command).isEnabled());
        assertEquals("Run command:there is no deamon pid running!", alert());

        button(R.id.cancle_command).performClick();
        // Cancel sends the stop command with nothing after the final underscore.
        assertEquals("runshell_command_stop_", peer.next());
        peer.send(0x210);
        // The cancel reply leaves no button state to poll, so the wait is on the alert text
        // itself.
        await("cancel reply", () -> "Stop command:there is no deamon pid running!".equals(alert()));
    }

    @Test
    public void clearLogWithoutReplyReenablesTheButton() throws Exception {
        openScreen();
        long clicked = System.currentTimeMillis();
        button(R.id.clear_log).performClick();
        // Connecting to a missing daemon must not block the click: it has to return within 2
        // seconds while the connect attempts go on elsewhere.
        assertTrue("the click waits for the daemon", System.currentTimeMillis() - clicked < 2000);
        assertTrue(progressShowing());
        await("connect attempts end", () -> !progressShowing());
        assertTrue(button(R.id.clear_log).isEnabled());

        peer = new Peer();
        button(R.id.clear_log).performClick();
        assertEquals("clear_sdcard_start", peer.next());
        // The daemon never replies; advancing the looper clock by 10 seconds runs the timeout that
        // closes the dialog and re-enables Clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(progressShowing());
        assertTrue(button(R.id.clear_log).isEnabled());
    }

    @Test
    public void serviceResultsEndTheDialogAndAreForwarded() throws Exception {
        openScreen();
        button(R.id.start).performClick();
        // The service's START result with Normal closes the progress dialog, marks the screen
        // running and is forwarded on the common action.
        app.sendBroadcast(new Intent(START).putExtra("Return", "Normal"));
        idle();
        assertFalse(progressShowing());
        assertFalse(button(R.id.start).isEnabled());
        assertEquals("service_running", status());
        Intent forwarded = broadcasts(COMMON_UI).get(0);
        assertEquals("Start", forwarded.getStringExtra("Command"));
        assertEquals("Normal", forwarded.getStringExtra("Return"));

        // A STOP result with NandFull, like one with Normal, restores the stopped layout and is
        // forwarded with its Return value.
        app.sendBroadcast(new Intent(STOP).putExtra("Return", "NandFull"));
        idle();
        assertTrue(button(R.id.start).isEnabled());
        assertFalse(button(R.id.stop).isEnabled());
        assertEquals("NandFull", broadcasts(COMMON_UI).get(1).getStringExtra("Return"));

        app.sendBroadcast(new Intent(ActivityNetwork_Service.SDCARD_DAMAGE).putExtra("msg", "bad card"));
        idle();
        assertEquals("bad card", ShadowToast.getTextOfLatestToast());
        // After pause, the low-storage message shows no toast, so the latest toast is still "bad
        // card".
        screen.pause();
        app.sendBroadcast(new Intent(ActivityNetwork_Service.LOW_STORAGE).putExtra("msg", "low"));
        idle();
        assertEquals("bad card", ShadowToast.getTextOfLatestToast());
    }
}
