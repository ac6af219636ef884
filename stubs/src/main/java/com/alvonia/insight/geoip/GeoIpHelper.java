/*
 * Stand-in for the InsightCore SDK's GeoIP lookup, which can't be had. It asks the GeoIP service
 * at GEOIP_SERVER of insightconfig (host:port; the speed-test server stand-in answers it) for the
 * ISP of the address that the request comes from, and caches the answer per network.
 */
package com.alvonia.insight.geoip;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.data.IspInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.utils.JsonUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class GeoIpHelper {

    private static final GeoIpHelper INSTANCE = new GeoIpHelper();
    private final Map<String, IspInfo> cache = new HashMap<>();

    public static GeoIpHelper i() {
        return INSTANCE;
    }

    public IspInfo getCachedIspInfo(WifiInfo wifi, boolean allowCached) {
        return lookup("wifi:" + wifi.WifiBSSID, allowCached);
    }

    /** With async the lookup runs in the background and what is cached now is returned. */
    public IspInfo getCachedMobileIspInfo(final boolean allowCached, boolean async) {
        if (async) {
            new Thread(() -> lookup("mobile", allowCached)).start();
            IspInfo cached = cached("mobile");
            return cached == null ? new IspInfo() : cached;
        }
        return lookup("mobile", allowCached);
    }

    private synchronized IspInfo cached(String network) {
        return cache.get(network);
    }

    private IspInfo lookup(String network, boolean allowCached) {
        IspInfo cached = cached(network);
        if (allowCached && cached != null) {
            return cached;
        }
        IspInfo info = new IspInfo();
        String[] server = InsightCore.getInsightConfig().GEOIP_SERVER().split(":");
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server[0], Integer.parseInt(server[1])), 5000);
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write("GEOIP\n".getBytes("UTF-8"));
            out.flush();
            IspInfo answer = JsonUtils.fromJson(new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine(), IspInfo.class);
            if (answer != null) {
                info = answer;
            }
        } catch (Exception e) {
            // No answer: SuccessfulIspLookup stays false.
        }
        if (info.SuccessfulIspLookup) {
            synchronized (this) {
                cache.put(network, info);
            }
        }
        return info;
    }
}
