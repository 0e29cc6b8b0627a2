/*
 * Tests whether an address belongs to this host. Wildcard and loopback addresses are accepted
 * immediately. Any other address is accepted only if some local network interface has it bound.
 * The single stateless instance is shared through instance() and the static helper.
 */
package com.talsatra.dl.core.net;

import com.google.common.base.Predicate;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

import javax.annotation.concurrent.Immutable;

/**
 * {@code Predicate<InetAddress>} function for testing whether an address associated with the current host.
 * The implementation is thread-safe and stateless.
 */
@Immutable
public final class IsMyInetAddress implements Predicate<InetAddress> {
    private static final IsMyInetAddress INSTANCE = new IsMyInetAddress();

    public static IsMyInetAddress instance() {
        return INSTANCE;
    }

    private IsMyInetAddress() {
    }

    @Override
    public boolean apply(InetAddress addr) {
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
            return true;
        }

        try {
            // getByInetAddress returns null when no local interface holds the address, which maps
            // to false.
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    public static boolean isMyInetAddress(InetAddress addr) {
        return INSTANCE.apply(addr);
    }
}
