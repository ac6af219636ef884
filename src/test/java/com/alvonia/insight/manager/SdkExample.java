/*
 * Runs a speed test, a TCP download of fixed size, an ICMP ping, an FTPS download and a UDP test
 * one after another against local servers. Each test gets a new Recorder, because ended looks only
 * at the latest status, and an END left over from the previous test would end the wait at once.
 * run starts a test on the given manager, waits for it, and returns the result for the caller to
 * cast. Both servers are stopped at the end.
 */
package com.alvonia.insight.manager;

import com.alvonia.insight.enums.MeasurementTypes;
import com.alvonia.insight.results.BandwidthResult;
import com.alvonia.insight.results.LatencyResult;
import com.alvonia.insight.results.SpeedtestResult;
import com.alvonia.insight.results.UdpThroughputResult;
import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;
import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestTCPDownloadSize;
import com.alvonia.insight.speedtest.common.test.ftp.TestFTPDownloadFilesize;
import com.alvonia.insight.speedtest.common.test.udp.TestUDPFixedTimeframe;
import com.alvonia.insight.speedtest.common.test.udp.UDPPackageDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.FtpTestServer;
import stubs.SpeedtestServer;

import static com.alvonia.insight.pokefit.TestUtils.await;

/**
 * The SDK as a caller uses it, against the server stand-ins on 127.0.0.1: a speed test, a TCP
 * download of fixed size, an ICMP ping, an FTPS download and a UDP test, each result's main
 * figures printed. Not part of the test suite: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    private static String mbits(long bytes, double ms) {
        // bytes * 8 / ms gives kilobits per second, and / 1000 gives megabits: 50,000,000 bytes in
        // 4000 ms print 100 Mbit/s.
        return String.format("%.0f Mbit/s", bytes * 8 / ms / 1000);
    }

    /**
     * Total bytes over all points, used where the result's own total is not read.
     */
    private static long bytes(MeasurementPointThroughput[] points) {
        long bytes = 0;
        for (MeasurementPointThroughput point : points) {
            bytes += point.BytesTransmitted;
        }
        return bytes;
    }

    private static Object run(BandwidthTestManager manager, Recorder recorder, TestInterface test, MeasurementTypes type) {
        manager.startTest(test, type);
        await(recorder::ended);
        // No status check: the result is returned whatever the run ended with.
        return manager.getResult();
    }

    @Test
    public void example() throws Exception {
        SpeedtestServer server = new SpeedtestServer(20000);
        // The port is read back with getPort for the FTPS test; files go under target/ftp.
        FtpTestServer ftp = new FtpTestServer(0, new File("target/ftp"), 20000000);

        Recorder recorder = new Recorder();
        SpeedtestManager speedtest = new SpeedtestManager(recorder, RuntimeEnvironment.getApplication());
        speedtest.startSpeedtest(false);
        await(recorder::ended);
        SpeedtestResult st = speedtest.getResult();
        // recorder.last() shows how the run ended, END or otherwise, since no assertion checks it
        // here.
        System.out.println("Speed test: " + recorder.last() + ", ping " + st.LatencyTest.RttAvg + " ms avg of "
                + st.LatencyTest.MeasurementPoints.length + ", download " + bytes(st.DownloadTest.MeasurementPoints) / 1000000 + " MB at "
                + mbits(bytes(st.DownloadTest.MeasurementPoints), st.DownloadTest.MeasurementPoints.length * 200) + ", upload "
                + bytes(st.UploadTest.MeasurementPoints) / 1000000 + " MB at "
                + mbits(bytes(st.UploadTest.MeasurementPoints), st.UploadTest.MeasurementPoints.length * 200) + ", ISP " + st.IspInfo.IspName);

        recorder = new Recorder();
        BandwidthTestManager manager = new BandwidthTestManager(recorder, RuntimeEnvironment.getApplication());
        TestTCPDownloadSize download = new TestTCPDownloadSize();
        download.payloadsize = 200000000;
        download.reportingInterval = 20;
        BandwidthResult tcp = (BandwidthResult) run(manager, recorder, download, MeasurementTypes.TCP20000);
        System.out.println("TCP download of 200 MB: " + recorder.last() + ", " + tcp.BytesTransmitted + " bytes in "
                + tcp.MeasurementDuration + " ms, " + mbits(tcp.BytesTransmitted, tcp.MeasurementDuration));

        recorder = new Recorder();
        manager = new BandwidthTestManager(recorder, RuntimeEnvironment.getApplication());
        // Uses the five-argument form, without the criteria flag that the test class passes.
        manager.startIcmpPingTest("127.0.0.1", 4, 200, 1000, 56);
        await(recorder::ended);
        LatencyResult icmp = (LatencyResult) manager.getResult();
        System.out.println("ICMP ping of " + icmp.Server + ": " + recorder.last() + ", " + icmp.SuccessfulPings + " of " + icmp.Pings
                + " replies, rtt min/avg/max " + icmp.RttMin + "/" + icmp.RttAvg + "/" + icmp.RttMax + " ms");

        recorder = new Recorder();
        manager = new BandwidthTestManager(recorder, RuntimeEnvironment.getApplication());
        TestFTPDownloadFilesize ftpDownload = new TestFTPDownloadFilesize();
        ftpDownload.port = ftp.getPort();
        ftpDownload.user = FtpTestServer.USER;
        ftpDownload.password = FtpTestServer.USER;
        // 50,000,000 bytes, which the FTPS_FD type below transfers with a protected data channel,
        // as FtpUdpTest checks.
        ftpDownload.fileSize = 50000000;
        ftpDownload.reportingInterval = 100;
        BandwidthResult ftps = (BandwidthResult) run(manager, recorder, ftpDownload, MeasurementTypes.FTPS_FD);
        System.out.println("FTPS download of 50 MB: " + recorder.last() + ", " + ftps.BytesTransmitted + " bytes in "
                + ftps.MeasurementDuration + " ms, " + mbits(ftps.BytesTransmitted, ftps.MeasurementDuration));

        recorder = new Recorder();
        manager = new BandwidthTestManager(recorder, RuntimeEnvironment.getApplication());
        TestUDPFixedTimeframe udp = new TestUDPFixedTimeframe();
        udp.pkgDown = new UDPPackageDefinition();
        udp.pkgUp = new UDPPackageDefinition();
        // Chained assignment sets both directions to the same interval, and the next line sets
        // both timeframes to 1000 ms; package sizes keep their defaults.
        udp.pkgDown.pkgInterval = udp.pkgUp.pkgInterval = 100;
        udp.timeframeDown = udp.timeframeUp = 1000;
        UdpThroughputResult u = (UdpThroughputResult) run(manager, recorder, udp, MeasurementTypes.UDP);
        System.out.println("UDP for 1 s each way: " + recorder.last() + ", client received " + u.OverallPackagesReceivedClient
                + String.format(" packages (jitter %.3f ms), server received %d (jitter %.3f ms), welcome package %d ms",
                u.ClientStats.JitterAvg, u.OverallPackagesReceivedServer, u.ServerStats.JitterAvg, u.WelcomePackageDelay));

        // Stopped only after all tests, since every test above runs against these servers.
        ftp.stop();
        server.stop();
    }
}
