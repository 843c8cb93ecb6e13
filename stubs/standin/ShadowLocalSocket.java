/*
 * Stand-in for Android's local sockets, which Robolectric lacks: a Robolectric shadow of
 * android.net.LocalSocket, registered in robolectric.properties. connect() carries the socket's
 * name to the loopback port set in the Java system property localsocket.<name> (Netdiag sets it).
 */
package standin;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    private Socket socket;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // Only the address's name is used and its namespace is ignored; on Android the namespace
        // decides where the name is looked up: abstract, reserved or filesystem.
        String port = System.getProperty("localsocket." + endpoint.getName());
        if (port == null) {
            throw new IOException("No local socket " + endpoint.getName());
        }
        socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return connected().getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return connected().getOutputStream();
    }

    @Implementation
    protected void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    private Socket connected() throws IOException {
        if (socket == null) {
            throw new IOException("not connected");
        }
        return socket;
    }
}
