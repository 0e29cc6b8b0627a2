/*
 * Converts a HostAndPort into an InetSocketAddress. A literal IP is parsed directly, so no name
 * lookup happens. Any other host string goes to the InetSocketAddress constructor, which attempts
 * to resolve it. A single shared instance is exposed as INSTANCE.
 */
package com.talsatra.dl.core.net;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.annotation.concurrent.Immutable;

/**
 * {@code Function<HostAndPort, InetSocketAddress>}; very lenient with input values; any IP or hostname is acceptable.
 * The implementation is thread-safe and stateless.
 */
@Immutable
public final class ToInetSocketAddress implements Function<HostAndPort, InetSocketAddress> {
    public static final ToInetSocketAddress INSTANCE = new ToInetSocketAddress();

    private ToInetSocketAddress() {
    }

    @Override
    public InetSocketAddress apply(HostAndPort hostAndPort) {
        String ipOrHostname = Preconditions.checkNotNull(hostAndPort).getHost();
        // HostAndPort.getPort throws IllegalStateException when the input has no port. A port
        // outside 0 to 65535 is rejected by InetSocketAddress.
        int port = hostAndPort.getPort();
        if (InetAddresses.isInetAddress(ipOrHostname)) {
            InetAddress ip = InetAddresses.forString(ipOrHostname);
            return new InetSocketAddress(ip, port);
        }
        // A name such as example.com is resolved here. If resolution fails, the address comes back
        // unresolved instead of throwing.
        return new InetSocketAddress(ipOrHostname, port);
    }
}
