/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine.test.ping;

import com.alvonia.engine.SpeedtestEngine;
import com.alvonia.engine.state.TestReportState;
import com.alvonia.engine.test.EngineTest;
import com.alvonia.insight.speedtest.common.test.TestTCPPing;

import java.io.IOException;
import java.net.Socket;

/** count lines echoed by the test server over one connection, sleep ms apart. */
public class TcpPingEngineTest extends EngineTest {

    private final TestTCPPing test;
    private final TcpPingListener listener;

    public TcpPingEngineTest(TestTCPPing test, TcpPingListener listener) {
        super(test);
        this.test = test;
        this.listener = listener;
    }

    @Override
    public void run(SpeedtestEngine engine) throws IOException {
        state(engine, TestReportState.CONNECT);
        Socket socket = engine.connect(server());
        try {
            state(engine, TestReportState.REGISTER);
            if (!"OK".equals(SpeedtestEngine.request(socket, "ECHO"))) {
                throw new IOException("echo refused");
            }
            state(engine, TestReportState.SETUP_SOCKETS);
            state(engine, TestReportState.RUNNING);
            for (int n = 0; n < test.count; n++) {
                long start = System.nanoTime();
                SpeedtestEngine.request(socket, "ping " + n);
                listener.reportPingTime(test, n, Math.round((System.nanoTime() - start) / 1e6));
                if (n < test.count - 1) {
                    Thread.sleep(test.sleep);
                }
            }
        } catch (InterruptedException e) {
            throw new IOException("interrupted");
        } finally {
            engine.release(socket);
        }
        state(engine, TestReportState.FINISHED);
    }
}
