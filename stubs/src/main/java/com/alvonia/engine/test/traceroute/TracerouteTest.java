/*
 * Stand-in for the speed-test engine, which can't be had: the hops to the server, found with the
 * system's ping and a growing time to live, as on Android, which has no traceroute.
 */
package com.alvonia.engine.test.traceroute;

import com.alvonia.engine.SpeedtestEngine;
import com.alvonia.engine.results.TracerouteHop;
import com.alvonia.engine.results.TracerouteResult;
import com.alvonia.engine.state.TestReportState;
import com.alvonia.engine.test.EngineTest;
import com.alvonia.insight.speedtest.common.test.traceroute.TestTraceroute;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TracerouteTest extends EngineTest {

    /** "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.045 ms" or "From 10.0.0.1 icmp_seq=1 Time to live exceeded" */
    private static final Pattern REPLY = Pattern.compile("^(?:\\d+ bytes from|From) ([^ :]+).*?(time=([0-9.]+))?( ms)?$");

    private final TestTraceroute test;
    private final TracerouteListener listener;

    public TracerouteTest(TestTraceroute test, TracerouteListener listener) {
        super(test);
        this.test = test;
        this.listener = listener;
    }

    @Override
    public void run(SpeedtestEngine engine) throws IOException {
        String server = server();
        state(engine, TestReportState.RUNNING);
        for (int ttl = 1; ttl <= test.maxHops && !engine.isCancelled(); ttl++) {
            long start = System.nanoTime();
            final Process ping = new ProcessBuilder("ping", "-n", "-c", "1", "-W", "1", "-t", "" + ttl, server).redirectErrorStream(true).start();
            Closeable stop = ping::destroy;
            engine.register(stop);
            TracerouteResult result = new TracerouteResult();
            result.entry.hopNumber = ttl;
            TracerouteHop hop = null;
            boolean reached = false;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(ping.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null && hop == null; ) {
                    Matcher reply = REPLY.matcher(line);
                    if (reply.find()) {
                        hop = new TracerouteHop();
                        hop.host = reply.group(1);
                        hop.latency = reply.group(3) != null ? Double.parseDouble(reply.group(3)) : (System.nanoTime() - start) / 1e6;
                        reached = line.contains("bytes from");
                    }
                }
            } finally {
                engine.release(stop);
            }
            result.entry.replies.add(hop);
            listener.reportTracerouteResult(test, result);
            if (reached) {
                break;
            }
        }
        state(engine, TestReportState.FINISHED);
    }
}
