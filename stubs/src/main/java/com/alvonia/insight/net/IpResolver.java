/*
 * Stand-in for the InsightCore SDK's resolver, which can't be had.
 */
package com.alvonia.insight.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class IpResolver {

    /** The host's address as text, resolved within timeoutMs. */
    public String resolve(String host, int timeoutMs) throws UnknownHostException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<InetAddress> address = executor.submit(() -> InetAddress.getByName(host));
            return address.get(timeoutMs, TimeUnit.MILLISECONDS).getHostAddress();
        } catch (Exception e) {
            throw new UnknownHostException(host + ": " + e.getMessage());
        } finally {
            executor.shutdownNow();
        }
    }
}
