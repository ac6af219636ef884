/*
 * Stand-in for the speed-test engine, which can't be had: the accounting of received UDP packages
 * in slots of one interval from a start time, shared by the engine and the speed-test server
 * stand-in, and the packages' wire form.
 */
package com.alvonia.engine.test.udp;

import com.alvonia.insight.speedtest.common.progress.udp.ProgressUDPStatusSlot;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class UdpSlots {

    /** A data package starts with 0, then test id, sequence number and send time (ns). */
    public static byte[] dataPackage(long testId, int seq, int size) {
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(21, size));
        buffer.put((byte) 0).putLong(testId).putInt(seq).putLong(System.nanoTime());
        return buffer.array();
    }

    /**
     * Sends data packages of size bytes to the address, paced at ten per interval from start
     * (ns): count of them (-1: no limit) or for timeframe ms (-1: no limit), until stopped.
     */
    public static void sendPaced(DatagramSocket socket, SocketAddress to, long testId, int size, int count, long timeframe,
                                 int interval, long start, BooleanSupplier stopped) {
        long pace = interval * 100000L;
        for (int seq = 0; (count < 0 || seq < count) && !stopped.getAsBoolean(); seq++) {
            long due = start + seq * pace;
            if (timeframe >= 0 && due - start >= timeframe * 1000000L) {
                break;
            }
            try {
                long wait = due - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                }
                byte[] data = dataPackage(testId, seq, size);
                socket.send(new DatagramPacket(data, data.length, to));
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    public static boolean isData(byte[] data, int length) {
        return length >= 21 && data[0] == 0;
    }

    public static long testIdOf(byte[] data) {
        return ByteBuffer.wrap(data, 1, 8).getLong();
    }

    public static long sendTimeOf(byte[] data) {
        return ByteBuffer.wrap(data, 13, 8).getLong();
    }

    private final long startNanos;
    private final long intervalNanos;
    public final ProgressUDPStatusSlot overall = new ProgressUDPStatusSlot();
    private final List<ProgressUDPStatusSlot> slots = new ArrayList<>();
    private long lastTransit;

    public UdpSlots(long startNanos, int intervalMs) {
        this.startNanos = startNanos;
        this.intervalNanos = Math.max(1, intervalMs) * 1000000L;
    }

    /** Jitter is the difference in transit time to the package received before. */
    public synchronized void received(byte[] data, long receivedNanos) {
        long transit = receivedNanos - sendTimeOf(data);
        boolean first = overall.pkgsReceived == 0;
        ProgressUDPStatusSlot slot = slot((int) Math.max(0, (receivedNanos - startNanos) / intervalNanos));
        for (ProgressUDPStatusSlot s : new ProgressUDPStatusSlot[] {slot, overall}) {
            if (s.pkgsReceived == 0) {
                s.firstPkgTime = receivedNanos;
            }
            s.lastPkgTime = receivedNanos;
            s.pkgsReceived++;
            if (!first) {
                s.jitterSum += Math.abs(transit - lastTransit);
                s.jitterPkgCnt++;
            }
        }
        lastTransit = transit;
    }

    /** Slot i, empty if nothing arrived in it. */
    public synchronized ProgressUDPStatusSlot slot(int i) {
        while (slots.size() <= i) {
            slots.add(new ProgressUDPStatusSlot());
        }
        return slots.get(i);
    }

    public synchronized int count() {
        return slots.size();
    }

    /** The slot index that a time falls in. */
    public int indexAt(long nanos) {
        return (int) Math.max(0, (nanos - startNanos) / intervalNanos);
    }

    public static String encode(ProgressUDPStatusSlot slot) {
        return slot.firstPkgTime + " " + slot.lastPkgTime + " " + slot.pkgsReceived + " " + slot.jitterSum + " " + slot.jitterPkgCnt;
    }

    public static ProgressUDPStatusSlot decode(String[] parts, int from) {
        ProgressUDPStatusSlot slot = new ProgressUDPStatusSlot();
        slot.firstPkgTime = Long.parseLong(parts[from]);
        slot.lastPkgTime = Long.parseLong(parts[from + 1]);
        slot.pkgsReceived = Integer.parseInt(parts[from + 2]);
        slot.jitterSum = Long.parseLong(parts[from + 3]);
        slot.jitterPkgCnt = Integer.parseInt(parts[from + 4]);
        return slot;
    }

    /** A copy, as a report must not change under its reader. */
    public static ProgressUDPStatusSlot copy(ProgressUDPStatusSlot slot) {
        return decode(encode(slot).split(" "), 0);
    }
}
