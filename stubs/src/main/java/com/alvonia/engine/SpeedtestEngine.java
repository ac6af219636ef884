/*
 * Stand-in for the speed-test engine, which can't be had. On its own thread it asks the control
 * server for the test server, asks its listener whether to run the foreground tests, runs them in
 * order and the background tests beside them, and reports each state. The control and test
 * servers speak the line protocol of the speed-test server stand-in (stubs/SpeedtestServer).
 */
package com.alvonia.engine;

import com.alvonia.engine.state.EngineDetailedState;
import com.alvonia.engine.state.EngineState;
import com.alvonia.engine.test.EngineTest;
import com.alvonia.insight.speedtest.common.test.AbstractTest;
import com.alvonia.insight.speedtest.common.test.TestServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SpeedtestEngine {

    public static final int DEFAULT_PORT = 20000;

    private final EngineConfig config;
    private final EngineListener listener;
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private volatile boolean cancelled;

    public SpeedtestEngine(EngineConfig config, EngineListener listener) {
        this.config = config;
        this.listener = listener;
    }

    /** An engine cancelled before it starts reports ABORTED and connects to nothing. */
    public void start() {
        if (cancelled) {
            listener.engineStateChanged(EngineState.ABORTED);
            return;
        }
        new Thread(this::run, "SpeedtestEngine").start();
    }

    /** Stops the tests; the run ends in ABORTED. */
    public void cancel() {
        cancelled = true;
        for (Closeable closeable : open) {
            close(closeable);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public EngineListener getListener() {
        return listener;
    }

    public EngineConfig getConfig() {
        return config;
    }

    public int getPort() {
        return config.tcpPort > 0 ? config.tcpPort : DEFAULT_PORT;
    }

    /** A socket to the host at the engine's port, closed by cancel. */
    public Socket connect(String host) throws IOException {
        Socket socket = new Socket();
        register(socket);
        socket.connect(new InetSocketAddress(host, getPort()), config.timeout);
        socket.setSoTimeout(config.timeout);
        return socket;
    }

    /** Sends a line and returns the answer's line. */
    public static String request(Socket socket, String line) throws IOException {
        socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
        socket.getOutputStream().flush();
        return readLine(socket);
    }

    public static String readLine(Socket socket) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c; (c = socket.getInputStream().read()) != '\n'; ) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            text.append((char) c);
        }
        return text.toString();
    }

    public void register(Closeable closeable) throws IOException {
        open.add(closeable);
        if (cancelled) {
            close(closeable);
            throw new IOException("cancelled");
        }
    }

    public void release(Closeable closeable) {
        open.remove(closeable);
        close(closeable);
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static EngineError errorOf(IOException e) {
        if (e instanceof ConnectException) {
            return EngineError.TEST_SERVER_UNREACHABLE;
        }
        return e instanceof SocketTimeoutException ? EngineError.TIMEOUT : EngineError.TEST_FAILED;
    }

    private void run() {
        listener.engineStateChanged(EngineState.INIT_TEST);
        listener.engineReportDetailedState(EngineDetailedState.CONTROL_CONNECTING);
        String testServer;
        try {
            Socket control = connect(config.controlServer);
            listener.engineReportDetailedState(EngineDetailedState.CONTROL_REQUEST);
            String answer = request(control, "HELLO");
            release(control);
            if (!answer.startsWith("SERVER ")) {
                throw new IOException("control server: " + answer);
            }
            testServer = answer.substring("SERVER ".length());
        } catch (IOException e) {
            if (!cancelled) {
                listener.engineReportMessage(EngineError.CONTROL_SERVER_UNREACHABLE, e.getMessage());
            }
            listener.engineStateChanged(cancelled ? EngineState.ABORTED : EngineState.ERROR);
            return;
        }
        listener.engineUpdateConfig(config);
        for (EngineTest[] tests : new EngineTest[][] {config.foregroundTests, config.backgroundTests}) {
            for (EngineTest test : tests == null ? new EngineTest[0] : tests) {
                TestServer server = test.getTest().getTestServer();
                if (server == null || server.ips == null || server.ips.length == 0) {
                    server = new TestServer();
                    server.ips = new String[] {testServer};
                    setServer(test, server);
                }
            }
        }
        EngineTest[] foreground = config.foregroundTests == null ? new EngineTest[0] : config.foregroundTests;
        if (!listener.runForegroundTests(foreground)) {
            listener.engineStateChanged(EngineState.END);
            return;
        }
        List<Thread> background = new ArrayList<>();
        for (final EngineTest test : config.backgroundTests == null ? new EngineTest[0] : config.backgroundTests) {
            Thread thread = new Thread(() -> {
                try {
                    test.run(this);
                } catch (IOException e) {
                    // A background test does not decide the run.
                }
            }, "SpeedtestEngine-background");
            thread.start();
            background.add(thread);
        }
        boolean failed = false;
        for (EngineTest test : foreground) {
            if (cancelled) {
                break;
            }
            try {
                test.run(this);
            } catch (IOException e) {
                if (!cancelled) {
                    failed = true;
                    listener.testReportError(test.getTest(), errorOf(e), e.getMessage());
                    listener.engineReportMessage(errorOf(e), e.getMessage());
                }
                break;
            }
        }
        if (failed) {
            cancel();
        }
        for (Thread thread : background) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        listener.engineStateChanged(failed ? EngineState.ERROR : cancelled ? EngineState.ABORTED : EngineState.END);
    }

    private static void setServer(EngineTest test, TestServer server) {
        if (test.getTest() instanceof AbstractTest) {
            ((AbstractTest) test.getTest()).server = server;
        }
    }
}
