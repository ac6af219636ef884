/*
 * Runs BandwidthTestManager tests against a local SpeedtestServer under Robolectric and checks the
 * results. run starts a test, waits through the Recorder until a final status arrives, and
 * requires END and a successful result. assertPoints then checks that the measurement points add
 * up and that each point's rate matches its bytes over its length. The ICMP cases steer the choice
 * of server through the insight.ICMP_PING_SERVERS and insight.LTR_CRITERIA_TYPE system properties,
 * which tearDown clears, and through the counters stored in the insight settings.
 */
package com.alvonia.insight.manager;

import android.content.Context;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.enums.MeasurementDirections;
import com.alvonia.insight.enums.MeasurementTypes;
import com.alvonia.insight.json.LtrCriteria;
import com.alvonia.insight.results.BandwidthResult;
import com.alvonia.insight.results.LatencyResult;
import com.alvonia.insight.results.P3TestResult;
import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;
import com.alvonia.insight.speedtest.SpeedtestEngineStatus;
import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestTCPDownload;
import com.alvonia.insight.speedtest.common.test.TestTCPDownloadSize;
import com.alvonia.insight.speedtest.common.test.TestTCPGeneric;
import com.alvonia.insight.speedtest.common.test.TestTCPPing;
import com.alvonia.insight.speedtest.common.test.TestTCPUpload;
import com.alvonia.insight.speedtest.common.test.TestTCPUploadSize;
import com.alvonia.insight.upload.UploadManager;
import com.alvonia.insight.utils.JsonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import stubs.SpeedtestServer;

import static com.alvonia.insight.pokefit.TestUtils.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BandwidthTestManagerTest {

    private SpeedtestServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = new SpeedtestServer(20000);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        // Both properties are set only by the ICMP test; clearing them keeps later tests on the
        // defaults.
        System.clearProperty("insight.ICMP_PING_SERVERS");
        System.clearProperty("insight.LTR_CRITERIA_TYPE");
    }

    private P3TestResult run(TestInterface test) {
        Recorder recorder = new Recorder();
        BandwidthTestManager manager = new BandwidthTestManager(recorder, app);
        manager.startTest(test, MeasurementTypes.TCP20000);
        // ended also accepts ERROR and ABORTED, so a failed run is caught by the assertion below
        // rather than left waiting.
        await(recorder::ended);
        assertEquals(SpeedtestEngineStatus.END, recorder.last());
        assertTrue(manager.getResult().Success);
        return manager.getResult();
    }

    private static <T extends TestTCPGeneric> T sockets(T test, long interval) {
        // Two sockets for every TCP test built here.
        test.testSockets = 2;
        test.reportingInterval = interval;
        return test;
    }

    private static long rate(long bytes, double seconds) {
        // Bits per second, capped at Integer.MAX_VALUE: 1,000,000 bytes in 0.5 s give 16,000,000.
        return Math.min(Integer.MAX_VALUE, (long) (bytes * 8 / seconds));
    }

    /** Points one interval apart; the last one covers only what was left of the length. */
    private static void assertPoints(BandwidthResult result, int count, long interval, long length, double lastSeconds) {
        MeasurementPointThroughput[] points = result.MeasurementPoints;
        assertEquals(count, points.length);
        long bytes = 0;
        for (int i = 0; i < points.length; i++) {
            bytes += points[i].BytesTransmitted;
            double seconds = i < points.length - 1 ? interval / 1000.0 : lastSeconds;
            // A tolerance of 1 allows for the truncation to long in rate.
            assertEquals(rate(points[i].BytesTransmitted, seconds), points[i].ThroughputRate, 1);
        }
        // The last point's Delta is the full length in ms, and the bytes of all points must add up
        // to the total.
        assertEquals(length, points[points.length - 1].Delta);
        assertEquals(bytes, result.BytesTransmitted);
    }

    @Test
    public void durationTestsCorrectTheirLastPoint() {
        TestTCPDownload download = sockets(new TestTCPDownload(), 500);
        download.measureLength = 1100;
        BandwidthResult downloaded = (BandwidthResult) run(download);
        assertEquals(MeasurementDirections.Downlink, downloaded.MeasurementDirection);
        // 1100 ms at 500 ms intervals give points ending at 500, 1000 and 1100, so the last one
        // covers 0.1 s.
        assertPoints(downloaded, 3, 500, 1100, 0.1);

        TestTCPUpload upload = sockets(new TestTCPUpload(), 500);
        upload.measureLength = 1100;
        BandwidthResult uploaded = (BandwidthResult) run(upload);
        assertEquals(MeasurementDirections.Uplink, uploaded.MeasurementDirection);
        // The server's counts: 0-500, 500-1000 and the rest.
        assertPoints(uploaded, 3, 500, 1100, 0.1);
    }

    @Test
    public void sizeTestsMoveThePayloadAndCorrectTheirLastPoint() {
        // Loopback moves 300 MB in some 100 ms: reports every 10 ms.
        TestTCPDownloadSize download = sockets(new TestTCPDownloadSize(), 10);
        // 300,000,000 bytes, which the result must report exactly.
        download.payloadsize = 300000000;
        BandwidthResult downloaded = (BandwidthResult) run(download);
        assertEquals(300000000, downloaded.BytesTransmitted);
        int n = downloaded.MeasurementPoints.length;
        // The last point covers the duration minus the full intervals before it: a 103 ms run with
        // 11 points leaves 103 - 100 = 3 ms.
        assertPoints(downloaded, n, 10, downloaded.MeasurementDuration, (downloaded.MeasurementDuration - (n - 1) * 10) / 1000.0);

        TestTCPUploadSize upload = sockets(new TestTCPUploadSize(), 10);
        upload.payloadsize = 300000000;
        BandwidthResult uploaded = (BandwidthResult) run(upload);
        assertEquals(300000000, uploaded.BytesTransmitted);
        assertTrue(uploaded.MeasurementDuration > 0);
        n = uploaded.MeasurementPoints.length;
        assertPoints(uploaded, n, 10, uploaded.MeasurementDuration, (uploaded.MeasurementDuration - (n - 1) * 10) / 1000.0);
    }

    @Test
    public void tcpPingIsSaved() {
        TestTCPPing ping = new TestTCPPing();
        ping.count = 5;
        ping.sleep = 100;
        LatencyResult result = (LatencyResult) run(ping);
        assertEquals(5, result.MeasurementPoints.length);
        assertEquals(5, result.Pings);
        assertTrue(result.RttMin >= 0 && result.RttMax >= result.RttMin);
        assertEquals(0, result.MeasurementPoints[0].Delta);
        // A finished ping run leaves a file whose name starts with LTR- in the upload folder; only
        // the first listed name is checked.
        assertTrue(UploadManager.getUploadFolder(app).list()[0].startsWith("LTR-"));
    }

    /**
     * Maps each stored criteria JSON to its address, so a test can read the counters of one
     * server.
     */
    private static Map<String, LtrCriteria> stored() {
        Map<String, LtrCriteria> stored = new HashMap<>();
        for (String json : InsightCore.getInsightSettings().getLtrCriteriaSet()) {
            LtrCriteria criteria = JsonUtils.fromJson(json, LtrCriteria.class);
            stored.put(criteria.address, criteria);
        }
        return stored;
    }

    private String icmpServerTried(String criteriaType, boolean useCriteria) {
        // Sets the criteria type for this run; tearDown clears it.
        System.setProperty("insight.LTR_CRITERIA_TYPE", criteriaType);
        Recorder recorder = new Recorder();
        BandwidthTestManager manager = new BandwidthTestManager(recorder, app);
        manager.startIcmpPingTest("127.0.0.3", 2, 200, 1000, 56, useCriteria);
        await(recorder::ended);
        assertEquals(SpeedtestEngineStatus.END, recorder.last());
        assertTrue(manager.getResult().Success);
        // The server the run actually pinged, which the test compares with the expected choice.
        return manager.getResult().Server;
    }

    @Test
    public void icmpServersAreTriedInTheOrderOfTheCriteria() {
        System.setProperty("insight.ICMP_PING_SERVERS", "127.0.0.1,127.0.0.2,127.0.0.3");
        Set<String> counters = new HashSet<>();
        // Each counter is stored as JSON with the address and two counts; the settings hold them
        // as a set of strings.
        counters.add("{\"address\":\"127.0.0.1\",\"totalTests\":4,\"successfulTests\":4}");
        counters.add("{\"address\":\"127.0.0.2\",\"totalTests\":1,\"successfulTests\":0}");
        counters.add("{\"address\":\"127.0.0.3\",\"totalTests\":3,\"successfulTests\":1}");
        InsightCore.getInsightSettings().setLtrCriteriaSet(counters);

        assertEquals("127.0.0.2", icmpServerTried("TotalTests", true));
        assertEquals(2, stored().get("127.0.0.2").totalTests);
        assertEquals(1, stored().get("127.0.0.2").successfulTests);
        // Successes now 4, 1 and 1: the first of the fewest.
        assertEquals("127.0.0.2", icmpServerTried("FullSuccessful", true));
        // NoChange takes the first listed server whatever its counters, and its total rises from 4
        // to 5.
        assertEquals("127.0.0.1", icmpServerTried("NoChange", true));
        assertEquals(5, stored().get("127.0.0.1").totalTests);
        // Only the given server, and the counters stay.
        assertEquals("127.0.0.3", icmpServerTried("CTItem", true));
        assertEquals(3, stored().get("127.0.0.3").totalTests);
        // Without criteria the same, whatever the settings say.
        Set<String> before = new HashSet<>(InsightCore.getInsightSettings().getLtrCriteriaSet());
        assertEquals("127.0.0.3", icmpServerTried("NoChange", false));
        assertEquals(before, InsightCore.getInsightSettings().getLtrCriteriaSet());
    }
}
