/*
 * Stand-in for the device's capture daemon "netdiag", which can't be had here. It runs in-process,
 * listens on a loopback port of its own choosing, published as the Java system property
 * localsocket.netdiag for ShadowLocalSocket, and does the daemon's work for real: Debian's tcpdump
 * for the capture, /bin/sh for shell commands, real deletes for clear log. Each command is a line;
 * each reply or event is a decimal message code on a line.
 */
package standin;

import android.os.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Netdiag {

    public static final String NAME = "netdiag";
    private static final long MB = 1024 * 1024;

    private final File mSdcardRoot;
    private final File mDataRoot;
    private final long mLowSpaceMb;
    private ServerSocket mServer;
    private final List<Client> mClients = new ArrayList<>();

    private Process mCapture;
    private File mCaptureDir;
    private Client mOwner;
    private Process mShell;
    private int mFolders;

    /** Roots of the sdcard and data volumes; events 11 come when free space falls under lowSpaceMb. */
    public Netdiag(File sdcardRoot, File dataRoot, long lowSpaceMb) {
        mSdcardRoot = sdcardRoot;
        mDataRoot = dataRoot;
        mLowSpaceMb = lowSpaceMb;
    }

    public void start() throws IOException {
        mServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("localsocket." + NAME, String.valueOf(mServer.getLocalPort()));
        background(() -> {
            try {
                while (true) {
                    Client client = new Client(mServer.accept());
                    synchronized (this) {
                        mClients.add(client);
                        if (mCapture != null) {
                            client.send(9);
                            if (mOwner.closed) {
                                mOwner = client;
                            }
                        }
                    }
                    background(client::serve);
                }
            } catch (IOException e) {
                // the server was closed
            }
        });
    }

    /** Closes the port and the connections, and ends any capture or shell command. */
    public synchronized void stop() throws IOException {
        System.clearProperty("localsocket." + NAME);
        mServer.close();
        for (Client client : mClients) {
            client.socket.close();
        }
        stopCapture();
        stopShell();
    }

    private int command(Client client, String line) {
        if (line.startsWith("tcpdump_sdcard_start_")) {
            return startCapture(client, mSdcardRoot, line.substring("tcpdump_sdcard_start_".length()));
        } else if (line.startsWith("tcpdump_data_start_")) {
            return startCapture(client, mDataRoot, line.substring("tcpdump_data_start_".length()));
        } else if (line.equals("tcpdump_sdcard_stop") || line.equals("tcpdump_data_stop")) {
            return stopCapture() ? 0x88 : 0x208;
        } else if (line.equals("tcpdump_sdcard_check")) {
            stopCapture();
            return 0xC0;
        } else if (line.equals("tcpdump_sdcard_tag")) {
            return tag() ? 0xA0 : 0x220;
        } else if (line.equals("clear_sdcard_start")) {
            return clear() ? 0x81 : 0x101;
        } else if (line.startsWith("runshell_command_start_")) {
            runShell(client, line.substring("runshell_command_start_".length()));
            return 0;
        } else if (line.equals("runshell_command_stop_")) {
            return stopShell() ? 0x90 : 0x210;
        }
        return 0;
    }

    private synchronized int startCapture(Client client, File root, String size) {
        if (mCapture != null) {
            return 0x104;
        }
        File dir = new File(root, "mtklog/netlog/NTLog_" + System.currentTimeMillis() + "_" + (mFolders++));
        if (!dir.mkdirs()) {
            return 0x104;
        }
        Process p;
        try {
            SystemProperties.set("persist.radio.writtingpath", dir.getPath());
            p = new ProcessBuilder("tcpdump", "-i", "any", "-Z", "root", "-U", "-C", size,
                    "-w", new File(dir, "capture.pcap").getPath()).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.contains("listening on")) {
            }
            if (line == null) {
                p.waitFor();
                return 0x104;
            }
            background(() -> {
                try {
                    while (out.readLine() != null) {
                    }
                    p.waitFor();
                } catch (IOException | InterruptedException e) {
                    // ended
                }
                synchronized (this) {
                    if (mCapture == p) {
                        mCapture = null;
                        mOwner.send(5);
                    }
                }
            });
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            return 0x104;
        }
        mCapture = p;
        mCaptureDir = dir;
        mOwner = client;
        background(() -> watchSpace(p, root));
        return 0x84;
    }

    private void watchSpace(Process p, File root) {
        try {
            while (p.isAlive()) {
                if (root.getUsableSpace() / MB < mLowSpaceMb) {
                    synchronized (this) {
                        if (mCapture == p) {
                            mOwner.send(11);
                        }
                    }
                    return;
                }
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            // ended
        }
    }

    private synchronized boolean stopCapture() {
        if (mCapture == null) {
            return false;
        }
        Process p = mCapture;
        mCapture = null;
        end(p);
        return true;
    }

    private synchronized boolean tag() {
        if (mCapture == null) {
            return false;
        }
        try {
            java.nio.file.Files.write(new File(mCaptureDir, "tag_" + System.currentTimeMillis()).toPath(),
                    "exception happened\n".getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private synchronized boolean clear() {
        return mCapture == null && delete(new File(mSdcardRoot, "mtklog/netlog"));
    }

    private static boolean delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return f.delete() || !f.exists();
    }

    private void runShell(Client client, String command) {
        Process p;
        try {
            p = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            client.send(0x102);
            return;
        }
        synchronized (this) {
            mShell = p;
        }
        background(() -> {
            try {
                int exit = p.waitFor();
                synchronized (this) {
                    if (mShell != p) {
                        return; // cancelled
                    }
                    mShell = null;
                }
                client.send(exit == 0 ? 0x82 : 0x102);
            } catch (InterruptedException e) {
                // ended
            }
        });
    }

    private synchronized boolean stopShell() {
        if (mShell == null) {
            return false;
        }
        Process p = mShell;
        mShell = null;
        end(p);
        return true;
    }

    private static void end(Process p) {
        p.descendants().forEach(ProcessHandle::destroy);
        p.destroy();
        try {
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly().waitFor();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void background(Runnable r) {
        Thread t = new Thread(r, NAME);
        t.setDaemon(true);
        t.start();
    }

    private class Client {
        final Socket socket;
        volatile boolean closed;

        Client(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    int reply = command(this, line);
                    if (reply != 0) {
                        send(reply);
                    }
                }
            } catch (IOException e) {
                // the client went away
            }
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        synchronized void send(int code) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((code + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                closed = true;
            }
        }
    }
}
