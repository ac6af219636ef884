/*
 * Runs FTP, FTPS and UDP tests through BandwidthTestManager against a local FtpTestServer and
 * SpeedtestServer, and checks byte, point and package counts. run waits through the Recorder for a
 * final status, requires END, and hands back the result for each test to cast. login points an FTP
 * test at the local server and sets a 100 ms reporting interval, which is why runs of 1000 ms
 * yield 10 points. The UDP cases build package definitions with packages and count the packages
 * received on each side with received.
 */
package com.alvonia.insight.manager;

import android.content.Context;

import com.alvonia.insight.enums.MeasurementDirections;
import com.alvonia.insight.enums.MeasurementTypes;
import com.alvonia.insight.results.BandwidthResult;
import com.alvonia.insight.results.P3TestResult;
import com.alvonia.insight.results.UdpThroughputResult;
import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;
import com.alvonia.insight.results.speedtest.MeasurementPointUdpThroughput;
import com.alvonia.insight.speedtest.SpeedtestEngineStatus;
import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.ftp.TestFTPDownloadFilesize;
import com.alvonia.insight.speedtest.common.test.ftp.TestFTPDownloadPeriod;
import com.alvonia.insight.speedtest.common.test.ftp.TestFTPGeneric;
import com.alvonia.insight.speedtest.common.test.ftp.TestFTPUploadPeriod;
import com.alvonia.insight.speedtest.common.test.udp.TestUDPFixedReceiveData;
import com.alvonia.insight.speedtest.common.test.udp.TestUDPFixedSendData;
import com.alvonia.insight.speedtest.common.test.udp.TestUDPFixedTimeframe;
import com.alvonia.insight.speedtest.common.test.udp.UDPPackageDefinition;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FtpTestServer;
import stubs.SpeedtestServer;

import static com.alvonia.insight.pokefit.TestUtils.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FtpUdpTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SpeedtestServer server;
    private FtpTestServer ftp;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = new SpeedtestServer(20000);
        // The port is read back with getPort in login rather than fixed here, and files go to a
        // temporary folder that the rule deletes after each test.
        ftp = new FtpTestServer(0, folder.getRoot(), 3000000);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        ftp.stop();
    }

    private P3TestResult run(TestInterface test, MeasurementTypes type) {
        Recorder recorder = new Recorder();
        BandwidthTestManager manager = new BandwidthTestManager(recorder, app);
        manager.startTest(test, type);
        await(recorder::ended);
        // The message shows the recorded error; + "" turns a null error into the text null.
        assertEquals(recorder.error + "", SpeedtestEngineStatus.END, recorder.last());
        return manager.getResult();
    }

    private <T extends TestFTPGeneric> T login(T test) {
        test.port = ftp.getPort();
        test.user = FtpTestServer.USER;
        // The server's user name also serves as the password.
        test.password = FtpTestServer.USER;
        test.path = FtpTestServer.FILE;
        test.reportingInterval = 100;
        return test;
    }

    private static long sum(MeasurementPointThroughput[] points) {
        long bytes = 0;
        for (MeasurementPointThroughput point : points) {
            bytes += point.BytesTransmitted;
        }
        return bytes;
    }

    @Test
    public void ftpDownloadByFileSizeOverFtps() {
        TestFTPDownloadFilesize download = login(new TestFTPDownloadFilesize());
        download.fileSize = 50000000;
        BandwidthResult result = (BandwidthResult) run(download, MeasurementTypes.FTPS_FD);

        // Checks that running as FTPS_FD set the test's data channel to PRIVATE protection.
        assertEquals(TestFTPGeneric.FtpDataChannelProtectionLevel.PRIVATE, download.dataEncryption);
        assertEquals(MeasurementDirections.Downlink, result.MeasurementDirection);
        assertEquals(50000000, result.BytesTransmitted);
        assertEquals(50000000, sum(result.MeasurementPoints));
        // The last point's Delta equals the whole duration, so the points cover the run to its
        // end.
        assertEquals(result.MeasurementDuration, result.MeasurementPoints[result.MeasurementPoints.length - 1].Delta);
    }

    @Test
    public void ftpDownloadByPeriodFetchesTheFileAgain() {
        TestFTPDownloadPeriod download = login(new TestFTPDownloadPeriod());
        download.duration = 1000;
        BandwidthResult result = (BandwidthResult) run(download, MeasurementTypes.FTP_FD);

        // More than 3,000,000 bytes, the size given to the server, shows that the file was fetched
        // more than once in the period.
        assertTrue(result.BytesTransmitted > 3000000);
        // A 1000 ms period at 100 ms reporting gives 10 points.
        assertEquals(10, result.MeasurementPoints.length);
        assertEquals(result.BytesTransmitted, sum(result.MeasurementPoints));
    }

    @Test
    public void ftpUploadByPeriodCountsWhatTheServerStored() {
        TestFTPUploadPeriod upload = login(new TestFTPUploadPeriod());
        upload.duration = 1000;
        // An upload for a period uses the same FTP_FD type as the download.
        BandwidthResult result = (BandwidthResult) run(upload, MeasurementTypes.FTP_FD);

        assertEquals(MeasurementDirections.Uplink, result.MeasurementDirection);
        // What the server stored after the period's end counts in its last interval.
        assertEquals(10, result.MeasurementPoints.length);
        assertTrue(result.BytesTransmitted > 0);
        assertEquals(result.BytesTransmitted, sum(result.MeasurementPoints));
        // The first point closes one reporting interval after the start.
        assertEquals(100, result.MeasurementPoints[0].Delta);
    }

    private static UDPPackageDefinition packages(int size, int interval) {
        UDPPackageDefinition packages = new UDPPackageDefinition();
        packages.pkgSize = size;
        packages.pkgInterval = interval;
        return packages;
    }

    /**
     * Adds up the packages of every point on one side, to compare with the overall count.
     */
    private static int received(UdpThroughputResult.SideStats side) {
        int packages = 0;
        for (MeasurementPointUdpThroughput point : side.MeasurementPoints) {
            packages += point.PackagesReceived;
        }
        return packages;
    }

    @Test
    public void udpFixedSendDataReachesTheServer() {
        TestUDPFixedSendData test = new TestUDPFixedSendData();
        test.pkgUp = packages(500, 100);
        test.packageCntUp = 30;
        UdpThroughputResult result = (UdpThroughputResult) run(test, MeasurementTypes.UDP);

        assertEquals(MeasurementDirections.Uplink, result.MeasurementDirection);
        assertEquals(30, result.OverallPackagesReceivedServer);
        // 29 jitter samples, one fewer than the 30 packages received.
        assertEquals(29, result.OverallJitterPackagesCountServer);
        assertEquals(30, received(result.ServerStats));
        // The delta of 0 makes the loss comparison exact.
        assertEquals(0, result.ServerStats.PackageLoss, 0);
        // A send-only test leaves the client side without points.
        assertEquals(0, result.ClientStats.MeasurementPoints.length);
    }

    @Test
    public void udpFixedReceiveDataReachesTheClient() {
        TestUDPFixedReceiveData test = new TestUDPFixedReceiveData();
        test.pkgDown = packages(1000, 100);
        test.packageCntDown = 30;
        UdpThroughputResult result = (UdpThroughputResult) run(test, MeasurementTypes.UDP);

        assertEquals(MeasurementDirections.Downlink, result.MeasurementDirection);
        assertEquals(30, result.OverallPackagesReceivedClient);
        assertEquals(30, received(result.ClientStats));
        // At least three client points, so the packages were reported over several intervals.
        assertTrue(result.ClientStats.MeasurementPoints.length >= 3);
        assertTrue(result.ClientStats.ThroughputRateAvg > 0);
        assertTrue(result.WelcomePackageDelay >= 0);
    }

    @Test
    public void udpFixedTimeframeRunsBothWays() {
        TestUDPFixedTimeframe test = new TestUDPFixedTimeframe();
        test.pkgDown = packages(800, 100);
        test.pkgUp = packages(400, 100);
        test.timeframeDown = 800;
        test.timeframeUp = 500;
        UdpThroughputResult result = (UdpThroughputResult) run(test, MeasurementTypes.UDP);

        assertEquals(MeasurementDirections.Simultaneous, result.MeasurementDirection);
        // The counts follow the timeframes: 80 for the 800 ms downlink and 50 for the 500 ms
        // uplink.
        assertEquals(80, result.OverallPackagesReceivedClient);
        assertEquals(50, result.OverallPackagesReceivedServer);
        assertEquals(800, result.MeasurementLengthClient);
        // One slot per interval of each timeframe, none for the grace time after it.
        assertEquals(8, result.ClientStats.MeasurementPoints.length);
        assertEquals(5, result.ServerStats.MeasurementPoints.length);
        assertEquals(100, result.ClientStats.MeasurementPoints[0].Delta);
    }
}
