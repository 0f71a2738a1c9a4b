/*
 * Exercises PortMapper's UPnP open, query and close against the router stub, and checks the stub's
 * own mapping table through Upnp.mappings. The class is skipped unless a local interface holds the
 * stub gateway's address. Each test uses its own ports. The log collected through the callbacks
 * serves as the failure message.
 */
package renvotor.core.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import renvotor.core.Dirs;
import stubs.Stubs;
import stubs.Upnp;

/** Runs inside the network namespace (stubs/netns), where the router stand-in sits on 10.77.0.1. */
class PortMapperTest {

    @TempDir static Path root;

    @BeforeAll
    static void router() throws IOException {
        // assumeTrue skips the class, rather than failing it, when the gateway address is not
        // found on this host.
        assumeTrue(NetworkInterface.getByInetAddress(InetAddress.getByName(Stubs.GATEWAY_IP)) != null,
                "no router address " + Stubs.GATEWAY_IP + " here: run inside stubs/netns");
        Stubs.start();
        Dirs.setRoot(root);
    }

    @Test
    void opensReportsAndClosesThroughUpnp() throws IOException {
        List<String> log = new ArrayList<>();
        assertNotNull(PortMapper.gateway());
        // open returns the external address the router reports; the log lines become the failure
        // message.
        assertEquals(Stubs.EXTERNAL_IP, PortMapper.open(25571, "RenvoTor test", log::add), String.join("\n", log));
        assertTrue(PortMapper.isOpen(25571));
        // isOpen reflects PortMapper's own record while mapped asks the router stub, so both sides
        // are checked.
        assertTrue(mapped(25571));
        assertEquals(Stubs.EXTERNAL_IP, PortMapper.externalIp());

        PortMapper.close(25571, log::add);
        assertFalse(PortMapper.isOpen(25571));
        assertFalse(mapped(25571));
        PortMapper.close(25599, log::add); // never opened: nothing happens
    }

    @Test
    void closeAllUndoesEveryMapping() {
        List<String> log = new ArrayList<>();
        assertNotNull(PortMapper.open(25572, "RenvoTor a", log::add));
        assertNotNull(PortMapper.open(25573, "RenvoTor b", log::add));
        assertTrue(mapped(25572) && mapped(25573));

        // closeAll must clear both mappings from PortMapper's record and from the router's table.
        PortMapper.closeAll(log::add);
        assertFalse(PortMapper.isOpen(25572) || PortMapper.isOpen(25573));
        assertFalse(mapped(25572) || mapped(25573), String.join("\n", log));
    }

    private static boolean mapped(int port) {
        // A mapping counts only when it is TCP and has the given external port.
        return Upnp.mappings().stream().anyMatch(m -> m.externalPort() == port && m.protocol().equals("TCP"));
    }
}
