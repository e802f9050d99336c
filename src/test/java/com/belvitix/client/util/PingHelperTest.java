/*
 * Drives the shared PingHelper with five servers: three requests run at once while the rest queue,
 * one queued request is withdrawn, and only hosts that answered reach the listener or hold a
 * value.
 */
package com.belvitix.client.util;

import static org.junit.Assert.*;

import com.belvitix.client.AppTest;
import com.belvitix.client.core.Server;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PingHelperTest extends AppTest {
    private static Server server(String name) {
        // Only the name varies, filling two argument positions; the empty name is what makes that
        // server's ping fail.
        return new Server(0, name, 0, null, null, null, name, 0, true, 0, 0, new String[0], false, null, null, null, true, true);
    }

    @Test
    public void pingsRunThreeAtOnceAndFailuresStoreNothing() throws Exception {
        PingHelper pingHelper = PingHelper.getPingHelper();
        List<String> available = new ArrayList<>();
        PingHelper.PingAvailableListener listener = available::add;
        pingHelper.addPingAvailableListener(listener);
        // "" is no host, so its ping fails at once
        Server[] servers = {server("127.0.0.41"), server(""), server("127.0.0.42"), server("127.0.0.43"), server("127.0.0.44")};
        for (Server server : servers)
            pingHelper.requestPing(server);
        // With three running, two requests wait in the queue, so servers[4], removed next, is
        // never pinged.
        assertEquals(3, pingHelper.mHostsInExecution.size());
        assertEquals(2, pingHelper.mHostQueue.size());
        pingHelper.removeRequestPing(servers[4]);

        waitFor(() -> pingHelper.mHostsInExecution.isEmpty());
        pingHelper.removePingAvailableListener(listener);
        assertEquals(List.of("127.0.0.41", "127.0.0.42", "127.0.0.43"), available.stream().sorted().toList());
        assertTrue(pingHelper.getPingValue(servers[0]) >= 0);
        assertEquals(-1, pingHelper.getPingValue(servers[1]), 0);
        assertEquals(-1, pingHelper.getPingValue(servers[4]), 0);
        // A direct ping of the empty host yields Integer.MAX_VALUE, whereas a failed queued ping
        // leaves the stored value at -1.
        assertEquals(Integer.MAX_VALUE, pingHelper.pingNow(""), 0);
    }
}
