/*
 * Opens a loopback listener on a free port and checks that Ports.listeners maps that port to this
 * process's id.
 */
package renvotor.core.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class PortsTest {

    @Test
    void findsThisProcessListening() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            assertEquals(ProcessHandle.current().pid(), Ports.listeners().get(socket.getLocalPort()));
        }
    }
}
