/*
 * Loopback stand-in for the reachability probe target. UpdateLoader.UpdateTask.hasNetworkConnection
 * opens a TCP connection to AppState.probeHost:probePort (8.8.8.8:53 unless the ProbeHost/ProbePort
 * settings say otherwise) and only checks that the connect succeeds; point those at
 * getHost():getPort() of this listener. It accepts each connection and closes it at once.
 */
package stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ProbeListener {

    private ServerSocket socket;
    private Thread thread;
    private volatile int accepted;

    /** Binds to 127.0.0.1; port 0 picks a free port, see getPort(). */
    public synchronized void start(int port) throws IOException {
        if (socket != null) throw new IllegalStateException("already started on port " + getPort());
        final ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        socket = s;
        thread = new Thread("stub-probe-listener") {
            @Override
            public void run() {
                while (!s.isClosed()) {
                    try {
                        Socket c = s.accept();
                        accepted++;
                        c.close();
                    } catch (IOException e) {
                        // closed by stop(), or a failed accept: keep going until closed
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
        if (thread != null) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    /** The bound port, -1 when not started. */
    public synchronized int getPort() {
        return socket == null ? -1 : socket.getLocalPort();
    }

    /** "127.0.0.1". */
    public String getHost() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /** Connections accepted so far. */
    public int acceptedCount() {
        return accepted;
    }
}
