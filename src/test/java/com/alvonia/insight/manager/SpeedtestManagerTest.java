/*
 * Runs SpeedtestManager end to end under Robolectric against a local SpeedtestServer. It checks
 * the statuses a Recorder saw, the resulting SpeedtestResult and what was written to the upload
 * folder. Each test builds a manager with a Recorder as its listener, starts a run and blocks in
 * await until the recorder reports the end, so every assertion sees a finished run. The ICMP
 * server system property that one test sets is JVM-wide, so tearDown clears it after every test.
 */
package com.alvonia.insight.manager;

import android.content.Context;

import com.alvonia.insight.enums.PingTypes;
import com.alvonia.insight.enums.SpeedtestEndStates;
import com.alvonia.insight.results.SpeedtestResult;
import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;
import com.alvonia.insight.speedtest.SpeedtestEngineStatus;
import com.alvonia.insight.upload.UploadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import stubs.SpeedtestServer;

import static com.alvonia.insight.pokefit.TestUtils.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpeedtestManagerTest {

    private SpeedtestServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // A new server is created before each test and stopped in tearDown, so no test shares a
        // server with another; the constructor argument is passed as it stands.
        server = new SpeedtestServer(20000);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("insight.P3ST_ICMP_SERVER");
    }

    /**
     * Each point's rate must equal its bytes times 8 times 1000 divided by 200, which is bits per
     * second if the point spans 200 ms, capped at Integer.MAX_VALUE; for example 25,000 bytes give
     * 200,000 bits and so 1,000,000 bit/s.
     */
    private static void assertRatesFromBytes(MeasurementPointThroughput[] points) {
        // Without this check an empty array would pass the loop with nothing tested.
        assertTrue(points.length > 0);
        for (MeasurementPointThroughput point : points) {
            // bit/s in an int: loopback can go past it.
            assertEquals(Math.min(Integer.MAX_VALUE, point.BytesTransmitted * 8 * 1000 / 200), point.ThroughputRate);
        }
    }

    @Test
    public void speedTestWithTracerouteRunsEndToEndAndIsSaved() {
        Recorder recorder = new Recorder();
        SpeedtestManager manager = new SpeedtestManager(recorder, app);
        manager.enableTracerouteTest(true);
        // false takes the TCP ping path, as the TPing assertion below confirms.
        manager.startSpeedtest(false);
        // Returns once the recorder says the run ended, running main-looper work meanwhile; fails
        // after 60 seconds.
        await(recorder::ended);

        assertEquals(SpeedtestEngineStatus.END, recorder.last());
        // containsAll proves each phase was reported at least once; it says nothing about their
        // order or how often each came.
        assertTrue(recorder.statuses.containsAll(Arrays.asList(SpeedtestEngineStatus.CONNECT_CONTROL, SpeedtestEngineStatus.REQUEST,
                SpeedtestEngineStatus.PING, SpeedtestEngineStatus.DOWN, SpeedtestEngineStatus.UP)));
        SpeedtestResult result = manager.getResult();
        assertEquals(SpeedtestEndStates.Finish, result.SpeedtestEndState);
        assertEquals(4, result.LatencyTest.MeasurementPoints.length);
        assertEquals(PingTypes.TPing, result.LatencyTest.PingType);
        assertEquals("127.0.0.1", result.DownloadTest.Server);
        assertEquals(35, result.DownloadTest.MeasurementPoints.length);
        // What the server drained after the upload's end counts in its last interval.
        assertEquals(35, result.UploadTest.MeasurementPoints.length);
        assertRatesFromBytes(result.DownloadTest.MeasurementPoints);
        assertRatesFromBytes(result.UploadTest.MeasurementPoints);
        assertTrue(result.DownloadTest.ThroughputRateAvg > 0);
        assertTrue(result.UploadTest.ThroughputRateAvg > 0);
        assertTrue(result.IspInfo.SuccessfulIspLookup);
        // Loopback: the server is the first hop.
        assertEquals(1, result.TraceRoute.Route.length);
        assertEquals("127.0.0.1", result.TraceRoute.Route[0].Host);
        // Exactly one saved file with the ST- prefix must result from this single run.
        String[] saved = UploadManager.getUploadFolder(app).list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].startsWith("ST-"));
    }

    @Test
    public void icmpSpeedTestWithTracerouteRunsTheIcmpPingAlone() {
        Recorder recorder = new Recorder();
        SpeedtestManager manager = new SpeedtestManager(recorder, app);
        manager.enableTracerouteTest(true);
        manager.startSpeedtest(true);
        await(recorder::ended);

        assertEquals(SpeedtestEngineStatus.END, recorder.last());
        // A single PING status means no second, TCP ping ran besides the ICMP one, even with
        // traceroute enabled.
        assertEquals(1, Collections.frequency(recorder.statuses, SpeedtestEngineStatus.PING));
        SpeedtestResult result = manager.getResult();
        assertEquals(PingTypes.ICMP, result.LatencyTest.PingType);
        assertEquals(4, result.LatencyTest.MeasurementPoints.length);
        assertEquals(1, result.TraceRoute.Route.length);
    }

    @Test
    public void failingIcmpPingFallsBackToTcpPing() {
        // ping refuses the broadcast address at once, without sending anything.
        System.setProperty("insight.P3ST_ICMP_SERVER", "255.255.255.255");
        Recorder recorder = new Recorder();
        SpeedtestManager manager = new SpeedtestManager(recorder, app);
        manager.startSpeedtest(true);
        await(recorder::ended);

        assertEquals(SpeedtestEngineStatus.END, recorder.last());
        assertEquals(PingTypes.TPing, manager.getResult().LatencyTest.PingType);
        assertEquals(4, manager.getResult().LatencyTest.MeasurementPoints.length);
    }

    /**
     * Starts a run, waits until the given status has been reported, cancels, and requires ABORTED
     * as the last status; the recorder is returned so callers can check what it saw.
     */
    private Recorder cancelledDuring(boolean useICMP, SpeedtestEngineStatus status) {
        Recorder recorder = new Recorder();
        SpeedtestManager manager = new SpeedtestManager(recorder, app);
        manager.startSpeedtest(useICMP);
        await(() -> recorder.statuses.contains(status));

        manager.cancelSpeedtest();
        await(recorder::ended);
        assertEquals(SpeedtestEngineStatus.ABORTED, recorder.last());
        return recorder;
    }

    @Test
    public void cancelEndsInAbortedAndSavesNothing() {
        // Cancelled mid-download on the TCP path.
        cancelledDuring(false, SpeedtestEngineStatus.DOWN);
        // During the ICMP ping, before the engine started: the ping stops short of its 4 replies,
        // and download and upload never run.
        Recorder icmp = cancelledDuring(true, SpeedtestEngineStatus.PING);
        assertTrue(icmp.pings.get() < 4);
        assertFalse(icmp.statuses.contains(SpeedtestEngineStatus.DOWN));
        // Neither cancelled run may have left a file in the upload folder.
        assertEquals(0, UploadManager.getUploadFolder(app).list().length);
    }
}
