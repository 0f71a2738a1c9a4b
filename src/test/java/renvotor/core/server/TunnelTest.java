/*
 * Walks once through the whole tunnel setup. With no saved secret it fetches the agent, gets a
 * claim code and URL, and opens the URL as the user would. It then exchanges the code for a
 * secret, saves it, prepares a tunnel and lists it. Next it starts the agent and polls the list
 * until the tunnel has a public address. Finally it checks that a wrong secret makes listing fail.
 * Each step uses the code or secret from the step before, so the order can't change.
 */
package renvotor.core.server;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Progress;
import renvotor.util.Http;
import renvotor.util.OS;
import stubs.Stubs;

/** The playit.gg setup of the server settings, then the agent beside a running server. */
class TunnelTest {

    @TempDir static Path root;

    @BeforeAll
    static void stubs() {
        // On Windows the class is skipped before anything is started or any root is set.
        assumeFalse(OS.WINDOWS, "the stand-in agent is a shell script");
        Stubs.start();
        Dirs.setRoot(root);
    }

    @Test
    void claimExchangePrepareStartAndList() throws Exception {
        assertEquals("", Tunnel.secret());
        Tunnel.ensureAgent(Progress.SILENT);
        String code = Tunnel.claimCode(Progress.SILENT);
        String url = Tunnel.claimUrl(Progress.SILENT, code, "RenvoTor");
        assertTrue(url.startsWith("https://playit.gg/claim/" + code), url);
        Http.get(url); // the user accepts the agent in the browser

        String secret = Tunnel.exchange(Progress.SILENT, code, 30);
        Tunnel.saveSecret(secret);
        assertEquals(secret, Tunnel.secret());
        Tunnel.prepare(Progress.SILENT, secret, "RenvoTor");
        List<Tunnel.Info> tunnels = Tunnel.list(Progress.SILENT, secret);
        assertEquals(1, tunnels.size());
        assertNull(tunnels.get(0).publicAddress()); // no agent has run yet

        List<String> log = new ArrayList<>();
        Process agent = Tunnel.start(secret, log::add);
        try {
            String address = null;
            // Polls at most 20 times, half a second apart, so about ten seconds in all, and stops
            // as soon as an address appears.
            for (int i = 0; i < 20 && address == null; i++) {
                Thread.sleep(500);
                address = Tunnel.list(Progress.SILENT, secret).get(0).publicAddress();
            }
            // On timeout the agent output collected through the callback becomes the failure
            // message.
            assertNotNull(address, String.join("\n", log));
            assertTrue(address.endsWith(".joinmc.link"), address);
            // Any user can list a process's arguments: the secret is not among them.
            assertFalse(agent.info().commandLine().orElseThrow().contains(secret));
        } finally {
            // The agent is destroyed even when an assertion fails, so its process doesn't outlive
            // the test.
            agent.destroy();
        }
        assertThrows(IOException.class, () -> Tunnel.list(Progress.SILENT, "wrong"));
    }
}
