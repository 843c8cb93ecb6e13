/*
 * Connects to a named socket in the reserved local namespace, writes newline-terminated commands
 * to it, and turns each line read back into an empty Handler message whose what is the parsed
 * integer. connect starts one reader thread per connection. stop clears the public socket field
 * before closing the socket, and the reader posts MSG_DIE at end of stream only while that field
 * still holds its own socket, so a deliberate stop reports no death while a daemon hang-up does.
 * sendCmd needs a successful connect first.
 */
package com.android.ActivityNetwork;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Client of the capture daemon's reserved local socket. Each line the daemon writes is a decimal
 * message code, handed to the handler as Message.what; 3 (MSG_DIE) when the daemon closes the
 * connection. socket is null while not connected.
 */
public class NlConnection {

    private static final String TAG = "NlConnection";
    private static final int MSG_DIE = 3;

    public LocalSocket socket = null;
    private final String mName;
    private final Handler mHandler;
    private Thread mReader;

    public NlConnection(String name, Handler handler) {
        mName = name;
        mHandler = handler;
    }

    public boolean connect() {
        // A new socket is made on every call; if connecting fails, connect returns false and
        // leaves socket and mReader as they were.
        final LocalSocket s = new LocalSocket();
        try {
            s.connect(new LocalSocketAddress(mName, LocalSocketAddress.Namespace.RESERVED));
        } catch (IOException e) {
            Log.e(TAG, "connect " + mName + " " + e);
            return false;
        }
        socket = s;
        mReader = new Thread() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        try {
                            // A line such as " 4 " parses after trimming; a non-number is logged
                            // and skipped, and the loop goes on reading.
                            mHandler.sendEmptyMessage(Integer.parseInt(line.trim()));
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "bad reply " + line);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "read " + e);
                }
                if (socket == s) {
                    mHandler.sendEmptyMessage(MSG_DIE);
                }
            }
        };
        mReader.start();
        return true;
    }

    public void sendCmd(String command) throws IOException {
        // socket is dereferenced directly, so calling this before connect succeeds, or after stop,
        // throws NullPointerException.
        OutputStream out = socket.getOutputStream();
        out.write((command + "\n").getBytes());
        out.flush();
    }

    public void stop() throws InterruptedException {
        LocalSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.e(TAG, "close " + e);
            }
        }
        // Closing the socket above ends the reader's readLine, so this join returns. The join is
        // skipped when stop runs on the reader thread itself, because a thread joining itself
        // would wait forever.
        if (mReader != null && mReader != Thread.currentThread()) {
            mReader.join();
        }
    }
}
