/*
 * Stand-in for the speed-test servers (control, test and GeoIP), which can't be had. TCP and UDP
 * on 127.0.0.1, one port (20000 by default). A TCP connection begins with one command line:
 *
 *   HELLO               control request: "SERVER <address of the test server>", here its own
 *   GEOIP               {"SuccessfulIspLookup":true,"Ip":...,"IspName":...} for the requester's
 *                       address: the kind of network that address belongs to
 *   ECHO                "OK", then each line sent back (TCP ping)
 *   DOWNLOAD <bytes>    that many random bytes, or with -1 until the client closes
 *   UPLOAD <ms> <from>  takes bytes until the client shuts its side, then answers
 *                       "RESULT <last byte ms> <bytes of each interval of ms>",
 *                       the intervals counted from the time <from> that all sockets share
 *
 * UDP (see com.alvonia.engine.test.udp.UdpFixedEngineTest): "HELLO id size count timeframe
 * downInterval upInterval upTimeframe" starts a test: "WELCOME id", then the packages to the
 * client, ten per downInterval, count of them or for timeframe ms. The client's packages are
 * counted in slots of upInterval; "STATS id index slot overall" as each slot closes, up to the
 * end of upTimeframe (-1: no end), "FINAL id overall n slots..." on "BYE id".
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=stubs.SpeedtestServer [-Dexec.args=PORT]
 */
package stubs;

import com.alvonia.engine.test.udp.UdpSlots;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class SpeedtestServer {

    private static final byte[] PAYLOAD = new byte[64 * 1024];

    static {
        new Random().nextBytes(PAYLOAD);
    }

    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final Map<Long, UdpTest> udpTests = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    public SpeedtestServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(port, 50, loopback);
        udp = new DatagramSocket(new InetSocketAddress(loopback, tcp.getLocalPort()));
        start(this::acceptTcp);
        start(this::receiveUdp);
    }

    public int getPort() {
        return tcp.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            tcp.close();
        } catch (IOException e) {
            // closed
        }
        udp.close();
    }

    private static void start(Runnable work) {
        Thread thread = new Thread(work, "SpeedtestServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptTcp() {
        while (running) {
            try {
                Socket socket = tcp.accept();
                start(() -> serve(socket));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) {
                throw new IOException("closed");
            }
            line.append((char) c);
        }
        return line.toString();
    }

    private static void write(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes("UTF-8"));
        out.flush();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] command = readLine(in).split(" ");
            switch (command[0]) {
                case "HELLO":
                    write(out, "SERVER " + s.getLocalAddress().getHostAddress());
                    break;
                case "GEOIP":
                    InetAddress requester = s.getInetAddress();
                    String network = requester.isLoopbackAddress() ? "Loopback network"
                            : requester.isSiteLocalAddress() ? "Private network" : "Public network";
                    write(out, "{\"SuccessfulIspLookup\":true,\"Ip\":\"" + requester.getHostAddress() + "\",\"IspName\":\"" + network + "\"}");
                    break;
                case "ECHO":
                    write(out, "OK");
                    while (true) {
                        write(out, readLine(in));
                    }
                case "DOWNLOAD":
                    for (long left = Long.parseLong(command[1]); left != 0; ) {
                        int n = left < 0 ? PAYLOAD.length : (int) Math.min(left, PAYLOAD.length);
                        out.write(PAYLOAD, 0, n);
                        left = left < 0 ? left : left - n;
                    }
                    break;
                case "UPLOAD":
                    long interval = Long.parseLong(command[1]);
                    long from = Long.parseLong(command[2]);
                    List<Long> counts = new ArrayList<>();
                    byte[] buffer = new byte[64 * 1024];
                    long last = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        last = System.currentTimeMillis();
                        int index = (int) ((last - from) / interval);
                        while (counts.size() <= index) {
                            counts.add(0L);
                        }
                        counts.set(index, counts.get(index) + n);
                    }
                    StringBuilder result = new StringBuilder("RESULT " + last);
                    for (long count : counts) {
                        result.append(' ').append(count);
                    }
                    write(out, result.toString());
                    break;
                default:
                    write(out, "ERROR unknown command");
            }
        } catch (IOException | RuntimeException e) {
            // The client went away.
        }
    }

    /** One UDP test: its client, what it sends there and what arrives from there. */
    private class UdpTest {
        long id;
        SocketAddress client;
        UdpSlots received;
        volatile boolean done;
    }

    private void receiveUdp() {
        byte[] buffer = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (running) {
            try {
                udp.receive(packet);
                if (UdpSlots.isData(buffer, packet.getLength())) {
                    UdpTest test = udpTests.get(UdpSlots.testIdOf(buffer));
                    if (test != null) {
                        test.received.received(buffer, System.nanoTime());
                    }
                    continue;
                }
                String[] message = new String(buffer, 0, packet.getLength(), "UTF-8").split(" ");
                if (message[0].equals("HELLO") && message.length == 8) {
                    hello(message, packet.getSocketAddress());
                } else if (message[0].equals("BYE") && message.length == 2) {
                    UdpTest test = udpTests.get(Long.parseLong(message[1]));
                    if (test != null) {
                        test.done = true;
                        StringBuilder text = new StringBuilder("FINAL " + test.id + " " + UdpSlots.encode(test.received.overall) + " " + test.received.count());
                        for (int i = 0; i < test.received.count(); i++) {
                            text.append(' ').append(UdpSlots.encode(test.received.slot(i)));
                        }
                        send(test, text.toString());
                    }
                }
            } catch (IOException | RuntimeException e) {
                // closed, or a message that is not ours
            }
        }
    }

    private void send(UdpTest test, String text) throws IOException {
        byte[] data = text.getBytes("UTF-8");
        udp.send(new DatagramPacket(data, data.length, test.client));
    }

    private void hello(String[] message, SocketAddress client) throws IOException {
        long id = Long.parseLong(message[1]);
        if (udpTests.containsKey(id)) {
            return;
        }
        int size = Integer.parseInt(message[2]);
        int count = Integer.parseInt(message[3]);
        long timeframe = Long.parseLong(message[4]);
        int downInterval = Integer.parseInt(message[5]);
        int upInterval = Integer.parseInt(message[6]);
        long upTimeframe = Long.parseLong(message[7]);
        UdpTest test = new UdpTest();
        test.id = id;
        test.client = client;
        long start = System.nanoTime();
        test.received = new UdpSlots(start, Math.max(1, upInterval));
        udpTests.put(id, test);
        send(test, "WELCOME " + id);
        if (size > 0) {
            start(() -> UdpSlots.sendPaced(udp, client, id, size, count, timeframe, downInterval, start, () -> test.done || !running));
        }
        if (upInterval > 0) {
            start(() -> {
                for (int slot = 0; !test.done && running && (upTimeframe < 0 || (long) slot * upInterval < upTimeframe); slot++) {
                    try {
                        Thread.sleep(Math.max(0, (start + (slot + 1) * upInterval * 1000000L - System.nanoTime()) / 1000000));
                        if (!test.done) {
                            send(test, "STATS " + id + " " + slot + " " + UdpSlots.encode(test.received.slot(slot)) + " " + UdpSlots.encode(test.received.overall));
                        }
                    } catch (IOException | InterruptedException e) {
                        return;
                    }
                }
            });
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        SpeedtestServer server = new SpeedtestServer(args.length > 0 ? Integer.parseInt(args[0]) : 20000);
        System.out.println("Speed-test server stand-in on 127.0.0.1:" + server.getPort() + " (TCP and UDP)");
        Thread.currentThread().join();
    }
}
