/*
 * Stand-in for the speed-test engine, which can't be had: a TCP download or upload over
 * testSockets connections, for measureLength ms or payloadsize bytes.
 */
package com.alvonia.engine.test.tcp;

import com.alvonia.engine.SpeedtestEngine;
import com.alvonia.engine.state.TestReportState;
import com.alvonia.engine.test.EngineTest;
import com.alvonia.insight.speedtest.common.test.TestEnum;
import com.alvonia.insight.speedtest.common.test.TestTCPGeneric;
import com.alvonia.insight.speedtest.common.test.TestTCPGenericFixedDuration;
import com.alvonia.insight.speedtest.common.test.TestTCPGenericFixedSize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class TcpEngineTest extends EngineTest {

    private static final byte[] PAYLOAD = new byte[64 * 1024];

    static {
        new Random().nextBytes(PAYLOAD);
    }

    private final TestTCPGeneric test;
    private final TcpStatsListener listener;

    public TcpEngineTest(TestTCPGeneric test, TcpStatsListener listener) {
        super(test);
        this.test = test;
        this.listener = listener;
    }

    @Override
    public void run(SpeedtestEngine engine) throws IOException {
        boolean upload = test.getTestType() == TestEnum.TEST_TCPUPLOAD || test.getTestType() == TestEnum.TEST_TCPUPLOAD_SIZE;
        long size = test instanceof TestTCPGenericFixedSize ? ((TestTCPGenericFixedSize) test).payloadsize : -1;
        long length = test instanceof TestTCPGenericFixedDuration ? ((TestTCPGenericFixedDuration) test).measureLength : -1;
        long interval = Math.max(1, test.reportingInterval);
        int count = Math.max(1, test.testSockets);
        List<Socket> sockets = new ArrayList<>();
        try {
            state(engine, TestReportState.CONNECT);
            sockets.add(engine.connect(server()));
            state(engine, TestReportState.REGISTER);
            state(engine, TestReportState.SETUP_SOCKETS);
            while (sockets.size() < count) {
                sockets.add(engine.connect(server()));
            }
            // The server counts every socket's intervals from this one time.
            long from = System.currentTimeMillis();
            for (int i = 0; i < count; i++) {
                String command = upload ? "UPLOAD " + interval + " " + from : "DOWNLOAD " + (size < 0 ? -1 : share(size, count, i));
                sockets.get(i).getOutputStream().write((command + "\n").getBytes("UTF-8"));
            }
            state(engine, TestReportState.RUNNING);
            long start = System.currentTimeMillis();
            long end = length < 0 ? Long.MAX_VALUE : start + length;
            listener.reportTcpStarttime(test, start);
            AtomicLong moved = new AtomicLong();
            AtomicReference<IOException> failure = new AtomicReference<>();
            List<Thread> transfers = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Socket socket = sockets.get(i);
                long share = size < 0 ? Long.MAX_VALUE : share(size, count, i);
                Thread transfer = new Thread(() -> {
                    try {
                        if (upload) {
                            send(socket, share, end, moved);
                        } else {
                            receive(socket, end, moved);
                        }
                    } catch (IOException e) {
                        if (!engine.isCancelled() && System.currentTimeMillis() < end) {
                            failure.compareAndSet(null, e);
                        }
                    }
                }, "TcpEngineTest");
                transfer.start();
                transfers.add(transfer);
            }
            // One report a reporting interval; a duration's last one covers what is left of it,
            // a size's last one the time up to the last byte.
            for (int n = 0; ; n++) {
                long next = Math.min(start + (n + 1) * interval, end);
                boolean running = waitUntil(transfers, next);
                if (engine.isCancelled()) {
                    throw new IOException("cancelled");
                }
                listener.reportTcpLocalStats(test, n, moved.getAndSet(0));
                if (!running || next >= end) {
                    break;
                }
            }
            if (!upload) {
                for (Socket socket : sockets) {
                    engine.release(socket);
                }
            }
            waitUntil(transfers, Long.MAX_VALUE);
            if (failure.get() != null) {
                throw failure.get();
            }
            listener.reportTcpEndtime(test, System.currentTimeMillis());
            if (upload) {
                reportRemote(sockets, length < 0 ? Integer.MAX_VALUE : intervals(length, interval), from);
            }
            state(engine, TestReportState.FINISHED);
        } catch (InterruptedException e) {
            throw new IOException("interrupted");
        } finally {
            for (Socket socket : sockets) {
                engine.release(socket);
            }
        }
    }

    private static long share(long size, int count, int i) {
        return size / count + (i == 0 ? size % count : 0);
    }

    private static void send(Socket socket, long bytes, long end, AtomicLong moved) throws IOException {
        OutputStream out = socket.getOutputStream();
        while (bytes > 0 && System.currentTimeMillis() < end) {
            int n = (int) Math.min(bytes, PAYLOAD.length);
            out.write(PAYLOAD, 0, n);
            moved.addAndGet(n);
            bytes -= n;
        }
        out.flush();
        socket.shutdownOutput();
    }

    private static void receive(Socket socket, long end, AtomicLong moved) throws IOException {
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[64 * 1024];
        for (int n; System.currentTimeMillis() < end && (n = in.read(buffer)) != -1; ) {
            moved.addAndGet(n);
        }
    }

    /** Waits until the time or until every transfer ended; true while one still runs. */
    private static boolean waitUntil(List<Thread> transfers, long until) throws InterruptedException {
        for (Thread transfer : transfers) {
            long wait = until - System.currentTimeMillis();
            if (until == Long.MAX_VALUE) {
                transfer.join();
            } else if (wait > 0) {
                transfer.join(wait);
            }
        }
        for (Thread transfer : transfers) {
            if (transfer.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the server's counts per interval over the sockets: "RESULT endMs c0 c1 ...".
     * What the server drained after the last of the test's intervals counts in that interval.
     * The intervals start at from, so the span from there to the last byte ends in the last one.
     */
    private void reportRemote(List<Socket> sockets, int intervals, long from) throws IOException {
        long end = 0;
        List<Long> sums = new ArrayList<>();
        for (Socket socket : sockets) {
            String[] result = SpeedtestEngine.readLine(socket).split(" ");
            if (!"RESULT".equals(result[0])) {
                throw new IOException("upload result: " + result[0]);
            }
            end = Math.max(end, Long.parseLong(result[1]));
            for (int i = 2; i < result.length; i++) {
                int index = Math.min(i - 2, intervals - 1);
                if (sums.size() <= index) {
                    sums.add(0L);
                }
                sums.set(index, sums.get(index) + Long.parseLong(result[i]));
            }
        }
        long[] counts = new long[sums.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = sums.get(i);
        }
        listener.reportTcpRemoteStats(test, sockets.size(), from, end, counts);
    }
}
