/*
 * Gives each Robolectric test a known device: no config file, a mounted temporary sdcard with 1000
 * MB free, and no service, daemon or Peer until the test creates one. Tests read and write the
 * config file directly through config and store, drive the screen and service through controllers,
 * and poll for results with await. Those polls idle the main looper between checks, because the
 * daemon's or Peer's replies arrive on other threads and are handled only when the looper runs.
 * tearDown destroys the service before stopping the daemon and closing Peer, so a final command
 * sent on destroy still finds the other end open.
 */
package com.android.ActivityNetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.Netdiag;

/** The device as each test finds it: an empty config, a mounted sdcard with 1000 MB free. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final File CONFIG = new File("/data/data/com.android.ActivityNetwork/files/NetworkingSetting");
    static final String COMMON_UI = "com.mediatek.syslogger.action";
    static final String START = "com.android.ActivityNetwork.APLogger_START";
    static final String STOP = "com.android.ActivityNetwork.APLogger_STOP";
    static final String START_FAIL = "com.android.ActivityNetwork.APLogger_START_FAIL";

    Application app;
    File sdcard;
    Netdiag daemon;
    Peer peer;
    ActivityController<ActivityNetwork> screen;
    ServiceController<ActivityNetwork_Service> service;

    @Before
    public void setUpDevice() throws IOException {
        // Deleting any config file left behind gives every test the empty-config start.
        CONFIG.delete();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // short, as the capture folder must fit a system property
        sdcard = Files.createTempDirectory("sd").toFile();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        freeSpaceMb(1000);
    }

    @After
    public void tearDownDevice() throws IOException {
        if (service != null) {
            service.destroy();
        }
        if (daemon != null) {
            daemon.stop();
        }
        if (peer != null) {
            peer.close();
        }
        try (Stream<Path> files = Files.walk(sdcard.toPath())) {
            // Reverse path order visits deeper entries first, so files are deleted before the
            // directories that hold them.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    void startDaemon(long lowSpaceMb) throws IOException {
        // The lowSpaceMb value is the daemon's low-space threshold; the data directory is placed
        // inside the sdcard so tearDown removes it too.
        daemon = new Netdiag(sdcard, new File(sdcard, "data"), lowSpaceMb);
        daemon.start();
    }

    void freeSpaceMb(int mb) {
        // ShadowStatFs counts 4096-byte blocks, so 256 blocks make one MB: 1000 MB registers
        // 256000 blocks as total, free and available.
        ShadowStatFs.registerStats(sdcard, mb * 256, mb * 256, mb * 256);
    }

    /**
     * A missing file gives empty Properties, so getProperty returns null rather than failing.
     */
    static Properties config() throws IOException {
        Properties prop = new Properties();
        if (CONFIG.exists()) {
            try (FileInputStream in = new FileInputStream(CONFIG)) {
                prop.load(in);
            }
        }
        return prop;
    }

    /**
     * Arguments are key, value pairs merged into the stored config; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static void store(String... keyValues) throws IOException {
        Properties prop = config();
        for (int i = 0; i < keyValues.length; i += 2) {
            prop.put(keyValues[i], keyValues[i + 1]);
        }
        CONFIG.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(CONFIG)) {
            prop.store(out, "");
        }
    }

    ActivityNetwork openScreen() {
        // setup runs create, start and resume, so the screen is resumed and its views exist when
        // this returns.
        screen = Robolectric.buildActivity(ActivityNetwork.class).setup();
        return screen.get();
    }

    Button button(int id) {
        return screen.get().findViewById(id);
    }

    /** Hands the intent that the screen started to the service the manifest names, as the system would. */
    ActivityNetwork_Service deliverStartedService() {
        Intent it = shadowOf(app).getNextStartedService();
        assertNotNull("no service was started", it);
        // Resolving through the package manager checks that the manifest routes the screen's
        // intent to this service class.
        assertEquals(ActivityNetwork_Service.class.getName(),
                app.getPackageManager().resolveService(it, 0).serviceInfo.name);
        return startService(it);
    }

    static Intent serviceIntent(String updateUi) {
        return new Intent(ActivityNetwork_Service.SERVICE_START_ACTION)
                .putExtra(ActivityNetwork_Service.EXTRA_Device_Bootup, "true")
                .putExtra(ActivityNetwork_Service.EXTRA_Update_UI, updateUi);
    }

    ActivityNetwork_Service startService(String updateUi) {
        return startService(serviceIntent(updateUi));
    }

    /** Creates the service on its first intent, as the system would, then hands it the intent. */
    ActivityNetwork_Service startService(Intent it) {
        if (service == null) {
            // The service is created only on its first intent; later calls reuse it, just as the
            // system keeps one running service.
            service = Robolectric.buildService(ActivityNetwork_Service.class, it).create();
        }
        // Every call, including the first, delivers the intent through onStartCommand with flags 0
        // and start id 1.
        service.withIntent(it).startCommand(0, 1);
        return service.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(String what, BooleanSupplier condition) {
        // Polls for up to 20 seconds, idling the main looper before each check and sleeping 20 ms
        // between tries.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static String status() {
        try {
            return config().getProperty("service_status");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    List<Intent> broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    boolean broadcast(String action, String ret) {
        return broadcasts(action).stream().anyMatch(i -> ret.equals(i.getStringExtra("Return")));
    }

    int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }

    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert was ever shown or the latest one has been dismissed.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    static List<ProcessHandle> children(String command) {
        // Searches every descendant of the test JVM, so processes started by the daemon are found
        // by a substring of their command line.
        return ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains(command))
                .collect(Collectors.toList());
    }

    /** A daemon end that records the commands it gets and sends the codes a test names. */
    static class Peer {
        final ServerSocket server;
        /**
         * Lines from every connection go into this one queue, in the order they arrive.
         */
        final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        /**
         * Volatile because the accept thread sets it while the test thread reads it; it always
         * holds the most recent connection.
         */
        volatile Socket client;

        Peer() throws IOException {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            // The listening port is published under this property for the code under test to find;
            // close clears it again.
            System.setProperty("localsocket.netdiag", String.valueOf(server.getLocalPort()));
            new Thread(() -> {
                try {
                    while (true) {
                        // Connections are served one at a time: a new accept happens only after
                        // the previous client's stream ends.
                        Socket s = server.accept();
                        client = s;
                        try {
                            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                            for (String line; (line = in.readLine()) != null; ) {
                                commands.add(line);
                            }
                        } catch (IOException e) {
                            // closed by the test
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
        }

        String next() throws InterruptedException {
            // Idles the main looper while polling, so commands that main-thread code sends can go
            // out; after 10 seconds it returns null, which the caller's assertEquals then reports.
            long end = System.currentTimeMillis() + 10000;
            String command = null;
            while (command == null && System.currentTimeMillis() < end) {
                idle();
                command = commands.poll(20, TimeUnit.MILLISECONDS);
            }
            return command;
        }

        void send(int code) throws IOException {
            // Replies go only to the latest client, written as a decimal line; before any
            // connection client is null and this throws NullPointerException.
            client.getOutputStream().write((code + "\n").getBytes());
        }

        void close() throws IOException {
            System.clearProperty("localsocket.netdiag");
            server.close();
            if (client != null) {
                client.close();
            }
        }
    }
}
