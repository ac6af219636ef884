/*
 * Stand-in for the speed-test engine, which can't be had: UDP packages from the server to the
 * client (pkgDown) and from the client to the server (pkgUp), a fixed number of them or for a
 * fixed time, paced at ten per package interval. Each side counts what it receives in slots of
 * one interval; the server sends its slots as they close and all of them at the end.
 */
package com.alvonia.engine.test.udp;

import com.alvonia.engine.SpeedtestEngine;
import com.alvonia.engine.state.TestReportState;
import com.alvonia.engine.test.EngineTest;
import com.alvonia.engine.test.udp.status.UdpTestStatus;
import com.alvonia.engine.test.udp.status.UdpTestStatusProvider;
import com.alvonia.insight.speedtest.common.progress.udp.ProgressUDPStatusSlot;
import com.alvonia.insight.speedtest.common.test.udp.TestUDPFixedGeneric;
import com.alvonia.insight.speedtest.common.test.udp.TestUDPFixedTimeframe;
import com.alvonia.insight.speedtest.common.test.udp.TestUDPGenericFixedData;
import com.alvonia.insight.speedtest.common.test.udp.UDPPackageDefinition;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Random;

public class UdpFixedEngineTest extends EngineTest implements UdpTestStatusProvider {

    /** ms to wait for packages still under way */
    private static final long GRACE_MS = 2000;

    private final TestUDPFixedGeneric test;
    private final UdpStatsListener listener;
    private int packageInterval = 1000;
    private volatile UdpTestStatus status = UdpTestStatus.UNKNOWN;

    public UdpFixedEngineTest(TestUDPFixedGeneric test, UdpStatsListener listener) {
        super(test);
        this.test = test;
        this.listener = listener;
    }

    /** ms; the interval of a side whose package definition has none */
    public void setPackageInterval(int interval) {
        packageInterval = interval;
    }

    @Override
    public UdpTestStatus getUdpTestStatus() {
        return status;
    }

    private int intervalOf(UDPPackageDefinition packages) {
        return packages != null && packages.pkgInterval > 0 ? packages.pkgInterval : packageInterval;
    }

    private static void send(DatagramSocket socket, String text) throws IOException {
        byte[] data = text.getBytes("UTF-8");
        socket.send(new DatagramPacket(data, data.length));
    }

    @Override
    public void run(SpeedtestEngine engine) throws IOException {
        UDPPackageDefinition down = test.pkgDown;
        UDPPackageDefinition up = test.pkgUp;
        boolean fixedData = test instanceof TestUDPGenericFixedData;
        int downCount = fixedData ? ((TestUDPGenericFixedData) test).packageCntDown : -1;
        int upCount = fixedData ? ((TestUDPGenericFixedData) test).packageCntUp : -1;
        long downFrame = fixedData ? -1 : ((TestUDPFixedTimeframe) test).timeframeDown;
        long upFrame = fixedData ? -1 : ((TestUDPFixedTimeframe) test).timeframeUp;
        int downInterval = intervalOf(down);
        int upInterval = intervalOf(up);
        long testId = new Random().nextLong() & Long.MAX_VALUE;

        state(engine, TestReportState.CONNECT);
        DatagramSocket socket = new DatagramSocket();
        engine.register(socket);
        try {
            socket.connect(new InetSocketAddress(server(), engine.getPort()));
            socket.setSoTimeout(engine.getConfig().timeout);
            state(engine, TestReportState.REGISTER);
            long welcome = System.nanoTime();
            send(socket, "HELLO " + testId + " " + (down == null ? 0 : down.pkgSize) + " " + (down == null ? 0 : downCount) + " "
                    + (down == null ? 0 : downFrame) + " " + downInterval + " " + (up == null ? 0 : upInterval) + " " + upFrame);
            byte[] buffer = new byte[65536];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            do {
                socket.receive(packet);
            } while (!new String(buffer, 0, packet.getLength(), "UTF-8").equals("WELCOME " + testId));
            listener.reportUDPWelcomePackageDelays(test, Math.round((System.nanoTime() - welcome) / 1e6));
            state(engine, TestReportState.SETUP_SOCKETS);
            state(engine, TestReportState.RUNNING);
            status = UdpTestStatus.RUNNING;
            long start = System.nanoTime();
            UdpSlots local = new UdpSlots(start, downInterval);

            Thread sender = new Thread(() -> {
                if (up != null) {
                    UdpSlots.sendPaced(socket, socket.getRemoteSocketAddress(), testId, up.pkgSize, upCount, upFrame, upInterval, start, engine::isCancelled);
                }
            }, "UdpFixedEngineTest");
            sender.start();

            long downEnd = down == null ? start
                    : start + 1000000L * (downFrame >= 0 ? downFrame : downCount * (downInterval / 10L)) + GRACE_MS * 1000000L;
            // A timeframe has one slot per interval of it, however long the grace time.
            int downSlots = downFrame >= 0 ? intervals(downFrame, downInterval) : Integer.MAX_VALUE;
            int reported = 0;
            socket.setSoTimeout(20);
            while (!engine.isCancelled()) {
                long now = System.nanoTime();
                boolean downDone = down == null || (downCount >= 0 && local.overall.pkgsReceived >= downCount) || now > downEnd;
                if (downDone && !sender.isAlive()) {
                    break;
                }
                for (; down != null && reported < Math.min(local.indexAt(now), downSlots); reported++) {
                    listener.reportUDPLocalStats(test, this, UdpSlots.copy(local.overall), reported,
                            new ProgressUDPStatusSlot[] {UdpSlots.copy(local.slot(reported))});
                }
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (UdpSlots.isData(buffer, packet.getLength())) {
                    if (UdpSlots.testIdOf(buffer) == testId) {
                        local.received(buffer, System.nanoTime());
                    }
                } else {
                    remote(new String(buffer, 0, packet.getLength(), "UTF-8"), testId, false);
                }
            }
            if (engine.isCancelled()) {
                throw new IOException("cancelled");
            }
            status = down != null && downCount >= 0 && local.overall.pkgsReceived < downCount ? UdpTestStatus.TIMEOUT : UdpTestStatus.FINISHED;
            for (; down != null && reported < Math.min(local.count(), downSlots); reported++) {
                listener.reportUDPLocalStats(test, this, UdpSlots.copy(local.overall), reported,
                        new ProgressUDPStatusSlot[] {UdpSlots.copy(local.slot(reported))});
            }
            // The server's slots, all of them.
            socket.setSoTimeout(engine.getConfig().timeout / 4);
            boolean closed = false;
            for (int attempt = 0; attempt < 4 && !closed; attempt++) {
                send(socket, "BYE " + testId);
                try {
                    while (!closed) {
                        socket.receive(packet);
                        closed = !UdpSlots.isData(buffer, packet.getLength())
                                && remote(new String(buffer, 0, packet.getLength(), "UTF-8"), testId, true);
                    }
                } catch (SocketTimeoutException e) {
                    // asked again
                }
            }
            if (!closed) {
                throw new SocketTimeoutException("no final report of the server");
            }
            state(engine, TestReportState.FINISHED);
        } finally {
            engine.release(socket);
        }
    }

    /**
     * "STATS id index slot overall" as a slot closes, "FINAL id overall n slot..." at the end.
     * True for the final report.
     */
    private boolean remote(String message, long testId, boolean finalOnly) {
        String[] parts = message.split(" ");
        if (parts.length < 2 || !parts[1].equals("" + testId)) {
            return false;
        }
        if (parts[0].equals("STATS") && !finalOnly && test.pkgUp != null) {
            listener.reportUDPRemoteStats(test, this, UdpSlots.decode(parts, 8), Integer.parseInt(parts[2]),
                    new ProgressUDPStatusSlot[] {UdpSlots.decode(parts, 3)});
        } else if (parts[0].equals("FINAL")) {
            ProgressUDPStatusSlot[] slots = new ProgressUDPStatusSlot[Integer.parseInt(parts[7])];
            for (int i = 0; i < slots.length; i++) {
                slots[i] = UdpSlots.decode(parts, 8 + 5 * i);
            }
            if (test.pkgUp != null) {
                listener.reportUDPRemoteStats(test, this, UdpSlots.decode(parts, 2), 0, slots);
            }
            return true;
        }
        return false;
    }
}
