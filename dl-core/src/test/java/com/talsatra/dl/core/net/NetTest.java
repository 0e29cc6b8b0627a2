/*
 * Tests local-address detection and the conversion of a host and port to a socket address.
 */
package com.talsatra.dl.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.net.HostAndPort;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class NetTest {
    @Test
    public void loopbackIsMine() {
        assertTrue(IsMyInetAddress.isMyInetAddress(InetAddress.getLoopbackAddress()));
        assertFalse(IsMyInetAddress.instance().apply(InetAddresses.forString("192.0.2.1")));
    }

    @Test
    public void hostAndPortToAddress() {
        // A literal IP needs no lookup, and the address and port carry over unchanged.
        InetSocketAddress a = ToInetSocketAddress.INSTANCE.apply(HostAndPort.fromString("127.0.0.1:9300"));
        assertEquals(InetAddresses.forString("127.0.0.1"), a.getAddress());
        assertEquals(9300, a.getPort());
    }
}
