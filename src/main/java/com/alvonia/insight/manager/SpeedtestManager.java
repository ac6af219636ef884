/*
 * Runs a latency, download and upload network test and builds one SpeedtestResult from it, acting
 * as the listener for the engine, ping, TCP statistics, traceroute and ICMP-status callbacks it
 * receives. startSpeedtest resets the per-run state, takes the start snapshots and builds a
 * SpeedtestEngine; it then starts the engine directly, or first runs an ICMP ping through a
 * BandwidthTestManager whose END status starts the engine. Sample callbacks append measurement
 * points and radio-technology counters to shared fields, and state callbacks stamp each phase's
 * start and end info. A phase's statistics are computed when the next phase registers, and upload
 * statistics when the server's upload rates arrive. On the engine's END or ERROR the end fields
 * are filled, the result is saved and location listening stops; every listener call is posted to
 * the main thread.
 */
package com.alvonia.insight.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.alvonia.engine.EngineConfig;
import com.alvonia.engine.EngineError;
import com.alvonia.engine.EngineListener;
import com.alvonia.engine.SpeedtestEngine;
import com.alvonia.engine.state.EngineDetailedState;
import com.alvonia.engine.state.EngineState;
import com.alvonia.engine.state.TestReportState;
import com.alvonia.engine.test.EngineTest;
import com.alvonia.engine.test.ping.TcpPingEngineTest;
import com.alvonia.engine.test.ping.TcpPingListener;
import com.alvonia.engine.test.tcp.TcpEngineTest;
import com.alvonia.engine.test.tcp.TcpStatsListener;
import com.alvonia.engine.test.traceroute.TracerouteListener;
import com.alvonia.engine.test.traceroute.TracerouteTest;
import com.alvonia.engine.results.TracerouteHop;
import com.alvonia.engine.results.TracerouteResult;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.InsightSettings;
import com.alvonia.insight.controller.BatteryController;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.controller.LocationController;
import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.data.QuestionAnswerPair;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.IpVersions;
import com.alvonia.insight.enums.MeasurementTypes;
import com.alvonia.insight.enums.NetworkGenerations;
import com.alvonia.insight.enums.PingTypes;
import com.alvonia.insight.enums.SpeedtestEndStates;
import com.alvonia.insight.geoip.GeoIpHelper;
import com.alvonia.insight.net.IpResolver;
import com.alvonia.insight.results.LatencyResult;
import com.alvonia.insight.results.SpeedtestResult;
import com.alvonia.insight.results.speedtest.MeasurementPointLatency;
import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;
import com.alvonia.insight.results.speedtest.RouteElement;
import com.alvonia.insight.speedtest.ISpeedtestListener;
import com.alvonia.insight.speedtest.SpeedtestEngineError;
import com.alvonia.insight.speedtest.SpeedtestEngineStatus;
import com.alvonia.insight.speedtest.SpeedtestResultFactory;
import com.alvonia.insight.speedtest.common.test.TestEnum;
import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestServer;
import com.alvonia.insight.speedtest.common.test.TestTCPDownload;
import com.alvonia.insight.speedtest.common.test.TestTCPGeneric;
import com.alvonia.insight.speedtest.common.test.TestTCPGenericFixedDuration;
import com.alvonia.insight.speedtest.common.test.TestTCPPing;
import com.alvonia.insight.speedtest.common.test.TestTCPUpload;
import com.alvonia.insight.speedtest.common.test.traceroute.TestTraceroute;
import com.alvonia.insight.timeserver.TimeServer;
import com.alvonia.insight.utils.StringUtils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * One instance serves one run at a time: startSpeedtest replaces the shared lists, counters and
 * result object, so starting again discards whatever the earlier run had gathered.
 */
public class SpeedtestManager implements EngineListener, TcpPingListener, TcpStatsListener, TracerouteListener, ISpeedtestListener {
    public static final String TAG = BandwidthTestManager.class.getSimpleName();

    //Variables
    private SpeedtestEngine testEngine;
    private Context context;
    /**
     * Supplies the location snapshots for the start and end fields of the whole result and of each
     * phase; startListening and stopListening turn its updates on and off.
     */
    private LocationController locationController;
    private BatteryController batteryController;

    private String questionnaireName;
    /**
     * Answers are numbered from 1 in the order addAnswer is called. startSpeedtest replaces this
     * list with an empty one, so only answers added after the start reach saveResults.
     */
    private ArrayList<QuestionAnswerPair> questionAnswers;

    /**
     * Set by startSpeedtest and cleared on END, ERROR or ABORTED; startListening does nothing
     * while it is false.
     */
    private boolean running;

    /**
     * Filled by onPingSample from either TCP or ICMP ping samples; turned into LatencyTest
     * statistics when the download test registers.
     */
    private ArrayList<MeasurementPointLatency> latencyPoints;
    /**
     * Filled only by reportTcpLocalStats, and only with download samples that fall within the
     * expected sample count; the upload test's REGISTER turns it into DownloadTest statistics.
     */
    private ArrayList<MeasurementPointThroughput> downloadPoints;
    /**
     * Built in one pass in reportTcpRemoteStats from the per-interval rates the server reports,
     * not from local reports.
     */
    private ArrayList<MeasurementPointThroughput> uploadPoints;
    /**
     * Radio and Wi-Fi snapshots taken by SampleCollectorThread every reportingInterval during
     * upload; reportTcpRemoteStats later looks them up by time offset to tag each upload point.
     */
    private ArrayList<RadioInfo> radioInfos;
    private ArrayList<WifiInfo> wifiInfos;
    /**
     * Hops appended by reportTracerouteResult; copied into the result's TraceRoute when the engine
     * reaches END or ERROR.
     */
    private ArrayList<RouteElement> routeElements;

    /**
     * Counts local throughput reports within one phase and serves as the progress numerator. Any
     * FINISHED state resets it to 0, so download and upload progress each start from zero.
     */
    private int progressCounter;
    /**
     * Started when upload runs and joined in reportTcpRemoteStats before its snapshots are read.
     */
    private SampleCollectorThread uploadSampler;

    //Statist Collector
    private long totalDuration;
    /**
     * Expected sample count for the current phase and the progress denominator: the ping count (4)
     * during latency, then measureLength / reportingInterval = 7000 / 200 = 35 for download and
     * for upload. It also bounds the sampler loop.
     */
    private int sampleTotal;
    /**
     * Milliseconds between throughput reports. It stays 0 until a SETUP_SOCKETS state copies it
     * from the download or upload test (200).
     */
    private int reportingInterval;
    /**
     * Ping sleep copied from the ping test; onPingSample adds it between latency points to space
     * them on the timeline.
     */
    private int pingSleep;

    /**
     * When non-empty, used instead of the configured control server by createTestEngine and
     * applyServerInfo; set through updateControlServer before a run starts.
     */
    private String controlServer;

    private AsyncTask<Void, Void, LatencyResult> pingTask;

    /**
     * Timeline position of the next measurement point. It restarts at 0 when each throughput phase
     * sets up sockets, and onPingSample derives it from the first ping sample.
     */
    private long elapsedOffset;


    //Results
    private SpeedtestResult speedtestResult;
    private String projectId;

    /**
     * Provides the session id stamped on each new SpeedtestResult.
     */
    private InsightSettings sessionIds;

    //Listener
    private ISpeedtestListener listener;
    /**
     * Listener callbacks are posted here so the listener always runs on the main thread, whichever
     * engine or worker thread produced the event.
     */
    private Handler mainHandler;
    /**
     * Cleared by testReportError; at END it decides between reporting ERROR and marking the result
     * Finish. startSpeedtest sets it back to true.
     */
    private boolean testSucceeded = true;
    /**
     * Error passed to the listener with an ERROR status; filled by testReportError and
     * engineReportMessage.
     */
    private SpeedtestEngineError lastError;
    /**
     * Third argument of most status callbacks; the running phases (PING, DOWN, UP) pass
     * totalDuration instead.
     */
    private long updateInterval = 1000;
    /**
     * Address family of the control server, set by applyServerInfo; pickServerAddress picks test
     * server addresses of the same family.
     */
    private IpVersions ipVersion = IpVersions.Unknown;

    /**
     * The three tests of the current run, kept so SETUP_SOCKETS can read measureLength and
     * reportingInterval from the download and upload tests.
     */
    private TestInterface pingTest;
    private TestInterface downloadTest;
    private TestInterface uploadTest;

    /**
     * Servers set by updateSpeedTestServer; they apply to the tests built by the next
     * startSpeedtest, and each stays null until it is given a non-empty list.
     */
    private TestServer pingServer;
    private TestServer downloadServer;
    private TestServer uploadServer;

    /**
     * True when the latency phase runs as an ICMP ping outside the engine; it selects the two-test
     * layout in applyServerInfo and the ICMP ping type.
     */
    private boolean icmpMode;
    /**
     * Starts as the configured ICMP host, is replaced by its resolved address in runIcmpPing, then
     * by the server named in the BandwidthTestManager result once the ping ends.
     */
    private String icmpServer;

    /**
     * Created on the first ICMP run and reused; it reports back through onTestStatusChanged and
     * onPingProgress because this class is passed in as its ISpeedtestListener.
     */
    private BandwidthTestManager bandwidthManager;

    /**
     * Per-phase radio-technology tally: sampleCount counts every sample and the others split them
     * by Wi-Fi or network generation. applyRatShares turns them into fractions and resets them to
     * 0.
     */
    private int sampleCount;
    private int unknownRatSamples;
    private int gen2SampleCount;
    private int gen3SampleCount;
    private int gen4SampleCount;
    private int gen5SampleCount;
    private int wifiSampleCount;

    /**
     * Read only in startSpeedtest and createTestEngine, so it must be set before a run starts to
     * take effect.
     */
    private boolean tracerouteEnabled;

    /**
     * Makes onPingSample compute the timeline start from the first sample; startSpeedtest sets it
     * back to true.
     */
    private boolean firstPingSample = true;

    //Constructor
    public SpeedtestManager(ISpeedtestListener listener, Context context) {
        // The listener is required because every status update goes to it; a null context is not
        // checked here.
        if(listener == null) {
            throw new IllegalArgumentException("ISpeedtestListener is NULL");
        }
        this.listener = listener;
        this.context = context;

        //Can be get already now
        this.projectId = InsightCore.getInsightConfig().PROJECT_ID();
        // Session ids are read from these settings each time a result object is created.
        sessionIds = new InsightSettings(this.context);

        // Controllers, containers and the main-thread handler must exist before any run, because
        // startSpeedtest and the callbacks use them directly.
        initControllers();
    }

    //Get Result Method
    public SpeedtestResult getResult() {
        // Hands out speedtestResult.clone() so the caller gets a separate object; if the class
        // refuses cloning, the live result object is returned instead.
        try {
            return (SpeedtestResult)speedtestResult.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return speedtestResult;
    }

    /**
     * Runs once per instance. Later runs replace the lists in startSpeedtest but keep these
     * controllers and the handler.
     */
    private void initControllers() {
        //More general controllers
        locationController = new LocationController(context);
        batteryController = new BatteryController(context);

        //Measurement Containers
        questionAnswers = new ArrayList<>();
        latencyPoints = new ArrayList<>();
        downloadPoints = new ArrayList<>();
        uploadPoints = new ArrayList<>();
        radioInfos = new ArrayList<>();
        wifiInfos = new ArrayList<>();
        routeElements = new ArrayList<>();

        //Initialize a handler on the main thread
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Called on END, ERROR and ABORTED; it may also be called from outside, for example when the
     * host screen goes away.
     */
    public void stopListening() {
        if(locationController != null) {
            locationController.stopListening();
        }
    }

    /**
     * Public so a caller can resume location updates, but it only has an effect while a run is in
     * progress.
     */
    public void startListening() {
        //Only start the listeners if we are running.
        if(!running) {
            return;
        }

        if(locationController != null) {
            // Uses the RailNet provider mode when the current Wi-Fi SSID equals one fixed network
            // name, and GPS plus network providers otherwise.
            if(InsightCore.getWifiController().getWifiInfo().WifiSSID.equals("Telekom_ICE")) {
                locationController.startListening(LocationController.ProviderMode.RailNet);
            } else {
                locationController.startListening(LocationController.ProviderMode.GpsAndNetwork);
            }
        }
    }

    public void setSpeedtestName(String name) {
        this.questionnaireName = name;
    }

    /**
     * The index is the list size plus one, so the first answer gets 1 and the third gets 3.
     */
    public void addAnswer(String answer) {
        questionAnswers.add(new QuestionAnswerPair(questionAnswers.size() + 1, answer));
    }

    /**
     * Uses the configured ICMP setting to choose how latency is measured.
     */
    public void startSpeedtest() {
        startSpeedtest(InsightCore.getInsightConfig().P3ST_USE_ICMP_PING());
    }

    /**
     * Builds the ping, download and upload tests, resets all per-run state, creates a new result
     * with the start snapshots, then either runs the ICMP ping first or starts the engine right
     * away.
     */
    public void startSpeedtest(boolean useICMP) {
         // Both throughput tests open the same number of parallel sockets, taken from the config.
         int numberSockets  = InsightCore.getInsightConfig().P3ST_NUMBER_OF_SOCKETS();
         icmpServer = InsightCore.getInsightConfig().P3ST_ICMP_SERVER();
        icmpMode = useICMP;
        TestTCPPing pingTest = new TestTCPPing();
        // Four ping samples; with ICMP the sleep is 200, with TCP ping it is 50, so totalDuration
        // below is 4 × 200 = 800 or 4 × 50 = 200.
        pingTest.count = 4;
        if(useICMP) {
            pingTest.sleep = 200;
        } else{
            pingTest.sleep = 50;
        }

        TestTCPDownload downloadTest = new TestTCPDownload();
        downloadTest.testSockets = numberSockets;
        // Each throughput phase measures 7000 ms with a report every 200 ms, giving 35 expected
        // samples once SETUP_SOCKETS divides the two.
        downloadTest.measureLength = 7000; // 7 s
        downloadTest.reportingInterval = 200;
        TestTCPUpload uploadTest = new TestTCPUpload();
        uploadTest.testSockets = numberSockets;
        uploadTest.measureLength = 7000; //7s
        uploadTest.reportingInterval = 200;
        TestInterface[] tests;
        // Servers from updateSpeedTestServer override the tests' default servers; when none was
        // set, each test keeps its own default.
        if(pingServer != null) {
            pingTest.server = pingServer;
        }
        if(uploadServer != null) {
            uploadTest.server = uploadServer;
        }
        if(downloadServer != null) {
            downloadTest.server = downloadServer;
        }
        // In ICMP mode the ping stays out of the engine because runIcmpPing runs it separately.
        // The array length (2 or 3) is what createTestEngine and applyServerInfo use to tell each
        // test's position.
        if(tracerouteEnabled && !useICMP) {
            // The traceroute runs as the engine's background test (createTestEngine), not here.
             tests = new TestInterface[]{pingTest, downloadTest, uploadTest};
        } else if(useICMP){
            tests = new TestInterface[]{downloadTest, uploadTest};
        } else {
            tests = new TestInterface[]{pingTest, downloadTest, uploadTest};
        }


        //Save for later
        this.pingTest = pingTest;
        // Kept for later phase handling; the casts below rely on pingTest being a TestTCPPing even
        // in ICMP mode, where only its count and sleep are used.
        this.downloadTest = downloadTest;
        this.uploadTest = uploadTest;

        //Clear Lists
        this.downloadPoints = new ArrayList<>();
        // New lists rather than cleared ones, so points from an earlier run are not mixed into
        // this one.
        this.latencyPoints = new ArrayList<>();
        this.uploadPoints = new ArrayList<>();
        this.routeElements = new ArrayList<>();
        radioInfos = new ArrayList<>();
        wifiInfos = new ArrayList<>();

        // Every counter and flag that sample callbacks read is reset here, before the engine or
        // ICMP ping can deliver the first sample.
        testSucceeded = true;
        firstPingSample = true;
        elapsedOffset = 0;
        sampleCount = 0;
        unknownRatSamples = 0;
        gen2SampleCount = 0;
        gen3SampleCount = 0;
        gen4SampleCount = 0;
        gen5SampleCount = 0;
        wifiSampleCount = 0;

        // During latency, progress is measured against the ping count and the PING status carries
        // count × sleep as its duration.
        this.totalDuration = ((TestTCPPing) this.pingTest).count * ((TestTCPPing) this.pingTest).sleep;
        this.sampleTotal = ((TestTCPPing) this.pingTest).count;
        this.pingSleep = ((TestTCPPing) this.pingTest).sleep;
        // Both are clamped to at least 1 so progress divisions never divide by zero, even if the
        // ping count or sleep is configured as 0.
        if(totalDuration < 1) {
            totalDuration = 1;
        }

        if(sampleTotal < 1) {
            sampleTotal = 1;
        }

        //Reset container
        this.questionAnswers = new ArrayList<>();

        // Must be set before startListening, which returns at once while running is false.
        this.running = true;
        startListening();

        //Create and init Result Object
        speedtestResult = new SpeedtestResult(projectId, sessionIds.getSessionId());

        //Start Collecting Info
        speedtestResult.TimeInfoOnStart = TimeServer.getTimeInfo();
        // The run's timestamp is taken from the same time info that becomes TimeInfoOnStart.
        speedtestResult.TestTimestamp = speedtestResult.TimeInfoOnStart.TimestampTableau;
        speedtestResult.DeviceInfo = DeviceController.getDeviceInfo(context);
        speedtestResult.StorageInfo = DeviceController.getStorageInfo(context);
        speedtestResult.BatteryInfoOnStart = batteryController.getBatteryInfo();
        speedtestResult.LocationInfoOnStart = locationController.getLastLocationInfo();
        speedtestResult.MemoryInfoOnStart = DeviceController.getMemoryInfo(context);
        speedtestResult.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
        speedtestResult.TrafficInfoOnStart = DeviceController.getTrafficInfo();
        speedtestResult.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();

        //Get some Info, if possible
        if(speedtestResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.WiFi) {
            // On Wi-Fi the ISP info is fetched now. On mobile, when enabled, the lookup only
            // primes the cache and its return value is dropped; the END and ERROR handlers read it
            // later.
            speedtestResult.IspInfo = GeoIpHelper.i().getCachedIspInfo(speedtestResult.WifiInfoOnStart, true);
        } else if(InsightCore.getInsightConfig().GEOIP_MOBILE_ENABLED() && speedtestResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.Mobile) {
            //Get Mobile ISP on start
            GeoIpHelper.i().getCachedMobileIspInfo(true, true);
        }

        // Download and upload are labelled HTTP unless the custom TCP port is 20000;
        // engineUpdateConfig may change this label back to HTTP if the engine reports port 80.
        MeasurementTypes mt = MeasurementTypes.HTTP;
        if (InsightCore.getInsightConfig().P3ST_CUSTOM_TCP_PORT() == 20000){
            mt =  MeasurementTypes.TCP20000;
        }

        speedtestResult.DownloadTest.MeasurementType = mt;
        speedtestResult.UploadTest.MeasurementType = mt;
        // The latency label follows the mode chosen for this run, not the configured default.
        if(useICMP) {
            speedtestResult.LatencyTest.MeasurementType = MeasurementTypes.IPING;
        } else {
            speedtestResult.LatencyTest.MeasurementType = MeasurementTypes.TPING;
        }

        //Set End State
        speedtestResult.SpeedtestEndState = SpeedtestEndStates.ConnectingToControlServer;

        //Create engine
        testEngine = createTestEngine(tests, this);

        // The engine is created in both modes; in ICMP mode it is started only after the ICMP ping
        // succeeds, in onTestStatusChanged.
        if(useICMP) {
            runIcmpPing(pingTest);

        } else if(testEngine != null){
            //Start engine
            testEngine.start();
        }

    }

    /**
     * Resolves the ICMP host on a background thread, because a DNS lookup may block for up to the
     * 10000 ms passed in, then starts the ping from the main thread.
     */
    private void runIcmpPing(final TestTCPPing pingTest) {
        // One BandwidthTestManager is kept per instance, so later ICMP runs reuse it.
        if(bandwidthManager == null) {
            bandwidthManager = new BandwidthTestManager(this, context);
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Sends REGISTER through the same path as the TCP ping, so the listener gets
                // REGISTER_PING in both modes.
                onTestStateChanged(TestEnum.TEST_TCPPING, TestReportState.REGISTER);
                    try {
                        // If resolution fails the host name is left unchanged and the ping is
                        // still started with it.
                        icmpServer = new IpResolver().resolve(icmpServer, 10000);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                //Start the ICMP ping from the main thread
                Handler handler = new Handler(Looper.getMainLooper());
                // The ping is started on the main thread; its callbacks arrive here through
                // onTestStatusChanged and onPingProgress.
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        // The ping count and sleep come from the unused TCP ping test built in
                        // startSpeedtest, so both modes take their sample count and spacing from
                        // one place.
                        bandwidthManager.startIcmpPingTest(icmpServer, pingTest.count, pingTest.sleep, 10000, 56, false, false);
                    }
                });

            }
        });
    }

    /**
     * Aborts the Speedtest
     */
    public void cancelSpeedtest() {
        // Cancels whichever parts exist; the engine and the ICMP manager each report ABORTED
        // through their own listener paths.
        if(testEngine != null) {
            testEngine.cancel();
        }

        // pingTask is only cancelled here, with false, so a running task is not interrupted.
        if(pingTask != null) {
            // Cancel the ping task, if possible
            pingTask.cancel(false);
        }

        // The ICMP ping runs in the BandwidthTestManager and ends there in ABORTED.
        if(bandwidthManager != null) {
            // ABORTED from it reaches onTestStatusChanged, which forwards it to
            // engineStateChanged.
            bandwidthManager.cancelTest();
        }
    }

    /**
     * Takes effect only for engines created after this call, because createTestEngine and
     * applyServerInfo read it then.
     */
    public void updateControlServer(String ip) {
        this.controlServer = ip;
    }

    /**
     * Each list replaces its server only when non-null and non-empty; otherwise the previous
     * server is kept, and it stays null if none was ever set.
     */
    public void updateSpeedTestServer(String[] pingServerIps, String[] downloadServerIps, String[] uploadServerIps) {
        if(pingServerIps != null && pingServerIps.length > 0) {
            this.pingServer = new TestServer();
            this.pingServer.ips = pingServerIps;
        }
        if(downloadServerIps != null && downloadServerIps.length > 0) {
            this.downloadServer = new TestServer();
            this.downloadServer.ips = downloadServerIps;
        }
        if(uploadServerIps != null && uploadServerIps.length > 0) {
            this.uploadServer = new TestServer();
            this.uploadServer.ips = uploadServerIps;
        }
    }

    /**
     * Called from runForegroundTests, so it runs once the engine has the final test list. It
     * records the IP version and the chosen server address of each phase in the result.
     */
    private void applyServerInfo(TestInterface[] tests) {
        // Three tests follow the order built in createTestEngine: ping, download, upload.
        if(tests != null && tests.length > 2) {
            TestServer pingServer = tests[0].getTestServer();
            TestServer downloadServer = tests[1].getTestServer();
            TestServer uploadServer = tests[2].getTestServer();

            String controlServer = this.controlServer;
            // An empty or missing override falls back to the configured control server, as in
            // createTestEngine.
            if(controlServer == null || controlServer.isEmpty()) {
                controlServer = InsightCore.getInsightConfig().P3ST_CONTROL_SERVER();
            }
            // The control server's address family decides which family pickServerAddress prefers
            // for every test server.
            ipVersion = resolveIpVersion(controlServer);

            speedtestResult.LatencyTest.IpVersion = ipVersion;
            speedtestResult.DownloadTest.IpVersion = ipVersion;
            speedtestResult.UploadTest.IpVersion = ipVersion;

            // A test without a server leaves that result's Server field unchanged.
            if(pingServer != null) {
                speedtestResult.LatencyTest.Server = pickServerAddress(pingServer.ips);
            }
            if(downloadServer != null) {
                speedtestResult.DownloadTest.Server = pickServerAddress(downloadServer.ips);
            }
            if(uploadServer != null) {
                speedtestResult.UploadTest.Server = pickServerAddress(uploadServer.ips);
            }
        }
       else if(tests != null && tests.length == 2 && icmpMode){
            // In the two-test layout the engine holds only download and upload; the latency data
            // comes from the separate ICMP ping.
            TestServer downloadServer = tests[0].getTestServer();
            TestServer uploadServer = tests[1].getTestServer();
            String controlServer = this.controlServer;
            if(controlServer == null || controlServer.isEmpty()) {
                controlServer = InsightCore.getInsightConfig().P3ST_CONTROL_SERVER();
            }
            ipVersion = resolveIpVersion(controlServer);

            // The ICMP target is resolved on its own, because it can differ from the control
            // server in address family.
            speedtestResult.LatencyTest.IpVersion = resolveIpVersion(icmpServer);
            speedtestResult.DownloadTest.IpVersion = ipVersion;
            speedtestResult.UploadTest.IpVersion = ipVersion;

            // icmpServer holds the resolved address from runIcmpPing, or the server reported by
            // the ICMP result if the ping has ended by then.
            speedtestResult.LatencyTest.Server = icmpServer;

            if(downloadServer != null) {
                speedtestResult.DownloadTest.Server = pickServerAddress(downloadServer.ips);
            }
            if(uploadServer != null) {
                speedtestResult.UploadTest.Server = pickServerAddress(uploadServer.ips);
            }
        }
    }

    //Helper
    private IpVersions resolveIpVersion(String host) {
        // Classifies the address InetAddress.getByName returns: IPv6 for Inet6Address, IPv4 for
        // anything else, Unknown only when resolution throws. It may perform a blocking DNS
        // lookup.
        try {
            InetAddress address = InetAddress.getByName(host);

            if(address instanceof Inet6Address) {
                return IpVersions.IPv6;
            } else {
                return IpVersions.IPv4;
            }
        } catch (UnknownHostException e) {
            // host could not be resolved
        }

        return IpVersions.Unknown;
    }

    /**
     * Returns the first entry whose resolved address matches ipVersion; Unknown counts as IPv4.
     * For a list holding an IPv6 literal and then an IPv4 literal, IPv4 gives the second entry and
     * IPv6 the first. A null list or no match gives "".
     */
    private String pickServerAddress(String[] ips) {
        if(ips == null) {
            return "";
        }
        for (String ip : ips) {
            try {
                // Entries that fail to resolve are logged and skipped, so one bad entry does not
                // stop the search.
                InetAddress address = InetAddress.getByName(ip);
                if (ipVersion == IpVersions.IPv6) {
                    if (address instanceof Inet6Address) {
                        return ip;
                    }
                } else {
                    if (address instanceof Inet4Address) {
                        return ip;
                    }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Writes the result to the database; it is called on END and ERROR, but not on ABORTED.
     */
    private void saveResults() {
        // Guards against saving before any startSpeedtest has created a result.
        if(speedtestResult == null) {
            return;
        }

        //Add Details (could have changed)
        speedtestResult.QuestionAnswerList = questionAnswers.toArray(new QuestionAnswerPair[questionAnswers.size()]);
        // Answers and name are copied here rather than at start, so anything set during the run is
        // included.
        speedtestResult.QuestionnaireName = StringUtils.getCleanString(questionnaireName);

        //Save new Format
        InsightCore.getDatabaseHelper().addResult(FileTypes.ST, speedtestResult);


        //Save old format
        if(InsightCore.getInsightConfig().STATSMANAGER_LEGACY_ENABLED()) {
            // The legacy stats store gets a second copy only when enabled in the config.
            InsightCore.getStatsDatabase().saveSpeedtestResult(speedtestResult);
        }
    }

    /**
     * Builds the engine configuration: control server, port, the foreground tests in fixed slots
     * and an optional traceroute background test.
     */
    private SpeedtestEngine createTestEngine(TestInterface[] tests, EngineListener listener) {
        EngineConfig config = new EngineConfig();

        if(controlServer == null || controlServer.isEmpty()) {
            config.controlServer = InsightCore.getInsightConfig().P3ST_CONTROL_SERVER();
        } else {
            config.controlServer = controlServer;
        }
        // The custom port is always enabled, and its value comes from the same config entry that
        // chose the measurement label in startSpeedtest.
        config.customPortEnabled = true;
        config.tcpPort = InsightCore.getInsightConfig().P3ST_CUSTOM_TCP_PORT();

        //Fill tests array
        config.foregroundTests = new EngineTest[tests.length];
        // Each test goes into a fixed slot by type rather than by list order: with two slots
        // download is 0 and upload 1; with three, ping is 0, download 1 and upload 2.
        for(TestInterface test : tests) {


            if(config.foregroundTests.length == 2) {
                if(test.getTestType() == TestEnum.TEST_TCPDOWNLOAD) {
                    config.foregroundTests[0] = new TcpEngineTest((TestTCPDownload)test, this);
                } else if(test.getTestType() == TestEnum.TEST_TCPUPLOAD) {
                    config.foregroundTests[1] = new TcpEngineTest((TestTCPUpload)test, this);
                }

            }
            else if(config.foregroundTests.length == 3) {
                if (test.getTestType() == TestEnum.TEST_TCPPING) {
                    config.foregroundTests[0] = new TcpPingEngineTest((TestTCPPing) test, this);
                } else if (test.getTestType() == TestEnum.TEST_TCPDOWNLOAD) {
                    config.foregroundTests[1] = new TcpEngineTest((TestTCPDownload) test, this);
                } else if (test.getTestType() == TestEnum.TEST_TCPUPLOAD) {
                    config.foregroundTests[2] = new TcpEngineTest((TestTCPUpload) test, this);
                }
            }

        }

        //Fill bg tests array
        if(tracerouteEnabled) {
            // Traceroute runs as the engine's only background test, built with default settings;
            // its hops come back through reportTracerouteResult.
            TestTraceroute test = new TestTraceroute();
            config.backgroundTests = new EngineTest[1];
            config.backgroundTests[0] = new TracerouteTest(test, this);
        }

        return new SpeedtestEngine(config, listener);
    }

    /**
     * Reports the default data SIM's connection state from the radio controller, regardless of
     * whether a run is active.
     */
    public boolean hasDataConnection() {
        return InsightCore.getRadioController().hasDataConnection();
    }

    /**
     * Divides each counter by sampleCount and stores the fractions in the given phase's result.
     * For example, 35 samples with 28 on 4G and 7 on Wi-Fi give RatShare4G 0.8 and RatShareWiFi
     * 0.2. With no samples nothing is written and the counters are left as they are.
     */
    private void applyRatShares(TestEnum test) {
        if(sampleCount > 0) {
            if (test == TestEnum.TEST_TCPPING) {
                speedtestResult.LatencyTest.RatShareUnknown = ((double) unknownRatSamples) / ((double) sampleCount);
                speedtestResult.LatencyTest.RatShare2G = ((double) gen2SampleCount) / ((double) sampleCount);
                speedtestResult.LatencyTest.RatShare3G = ((double) gen3SampleCount) / ((double) sampleCount);
                speedtestResult.LatencyTest.RatShare4G = ((double) gen4SampleCount) / ((double) sampleCount);
                speedtestResult.LatencyTest.RatShare5G = ((double) gen5SampleCount) / ((double) sampleCount);
                speedtestResult.LatencyTest.RatShareWiFi = ((double) wifiSampleCount) / ((double) sampleCount);
            } else if (test == TestEnum.TEST_TCPDOWNLOAD) {
                speedtestResult.DownloadTest.RatShareUnknown = ((double) unknownRatSamples) / ((double) sampleCount);
                speedtestResult.DownloadTest.RatShare2G = ((double) gen2SampleCount) / ((double) sampleCount);
                speedtestResult.DownloadTest.RatShare3G = ((double) gen3SampleCount) / ((double) sampleCount);
                speedtestResult.DownloadTest.RatShare4G = ((double) gen4SampleCount) / ((double) sampleCount);
                speedtestResult.DownloadTest.RatShare5G = ((double) gen5SampleCount) / ((double) sampleCount);
                speedtestResult.DownloadTest.RatShareWiFi = ((double) wifiSampleCount) / ((double) sampleCount);
            } else if (test == TestEnum.TEST_TCPUPLOAD) {
                speedtestResult.UploadTest.RatShareUnknown = ((double) unknownRatSamples) / ((double) sampleCount);
                speedtestResult.UploadTest.RatShare2G = ((double) gen2SampleCount) / ((double) sampleCount);
                speedtestResult.UploadTest.RatShare3G = ((double) gen3SampleCount) / ((double) sampleCount);
                speedtestResult.UploadTest.RatShare4G = ((double) gen4SampleCount) / ((double) sampleCount);
                speedtestResult.UploadTest.RatShare5G = ((double) gen5SampleCount) / ((double) sampleCount);
                speedtestResult.UploadTest.RatShareWiFi = ((double) wifiSampleCount) / ((double) sampleCount);
            }

            //Reset
            sampleCount = 0;
            // The reset lets the next phase start its tally from zero; it happens only after
            // shares have been written.
            unknownRatSamples = 0;
            gen2SampleCount = 0;
            gen3SampleCount = 0;
            gen4SampleCount = 0;
            gen5SampleCount = 0;
            wifiSampleCount = 0;
        }
    }

    /**
     * Takes effect at the next startSpeedtest, where the engine is built.
     */
    public void enableTracerouteTest(boolean enable) {
        tracerouteEnabled = enable;
    }

    public boolean isTracerouteTestEnabled() {
        return tracerouteEnabled;
    }

    /**
     * Called by the engine with its foreground tests before they run; it extracts each test's
     * TestInterface so the server details can be recorded, and always returns true.
     */
    @Override
    public boolean runForegroundTests(EngineTest[] tests) {
        //We get asked, which tests we will run.
        //This is a good opportunity to adjust our tests.

        TestInterface[] testInterfaces = new TestInterface[tests.length];
        for (int i = 0; i < tests.length; i++) {
            testInterfaces[i] = tests[i].getTest();
        }

        //Apply the server info
        applyServerInfo(testInterfaces);
        return true;
    }

    /**
     * Always returns true; background tests need no adjustment.
     */
    public boolean runBackgroundTests(EngineTest[] tests) {
        return true;
    }

    /**
     * Any reported error marks the whole run as failed, so END later reports ERROR with this error
     * instead of finishing.
     */
    @Override
    public void testReportError(TestInterface test, EngineError errorCode, String msg) {
        lastError = SpeedtestResultFactory.toSpeedtestEngineError(errorCode);
        testSucceeded = false;
    }

    /**
     * Forwards engine test states into onTestStateChanged, the same handler the ICMP path uses.
     */
    @Override
    public void testReportState(TestInterface test, TestReportState state) {
        onTestStateChanged(test.getTestType(), state);
    }

    //Traceroute Listener
    @Override
    public void reportTracerouteResult(TestInterface test, TracerouteResult results) {
        //Create a model element
        RouteElement routeElement = new RouteElement();
        // Each result carries one hop; hops are stored in arrival order, not sorted by hop number.
        routeElement.Hop = results.entry.hopNumber;

        // Only the first reply of the hop is used; its host and latency become the route element.
        TracerouteHop r = results.entry.replies.get(0);
        if(r != null) {
            routeElement.Host = r.host;
            routeElement.Latency = r.latency;
            routeElements.add(routeElement);
        }
    }

    //Tcp Ping Callback
    @Override
    public void reportPingTime(TestTCPPing test, int numPing, long timeNS) {
        //Calculate progress
        float progress = ((float) (numPing+1)) / ((float) sampleTotal);
        // Progress is (numPing + 1) / sampleTotal: with 4 pings, numPing 0 gives 0.25 and numPing
        // 3 gives 1.0; anything above 1 is capped.
        if(progress > 1) { progress = 1; }

        // The TCP ping and the ICMP ping both feed the same sample handler.
        onPingSample(progress, timeNS);
    }

    //Tcp Local Callback
    @Override
    public void reportTcpLocalStats(TestTCPGeneric test, int numStream, long numBytes) {
        //Get current connection types
        RadioInfo r = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
        // Connection snapshots are taken at report time, so each download point carries the radio
        // and Wi-Fi state of its own moment.
        WifiInfo w = InsightCore.getWifiController().getWifiInfo();

        //Calculate progress
        float progress = (float) progressCounter++/ (float) sampleTotal;

        //Create measurement point
        MeasurementPointThroughput point = SpeedtestResultFactory.createThroughputPoint(numBytes, reportingInterval, r, w, elapsedOffset += reportingInterval);
        // A skipped sample has already advanced progressCounter and elapsedOffset, so it still
        // counts toward progress and time.
        if(point == null)
            return; // no throughput point -- skip sample

        //Final progress check, only points within the expected samples are added to the list
        if(progress > 1) {
            // progressCounter is read before it is incremented, so with 35 expected samples the
            // k-th report gives (k-1)/35. Reports 1 to 36 are at most 1 and are stored; from
            // report 37 progress is capped and nothing more is stored. Upload reports are never
            // stored here.
            progress = 1f;
        } else if(test.getTestType() == TestEnum.TEST_TCPDOWNLOAD) {
            downloadPoints.add(point);
        }

        // The listener gets progress and rate for download and upload alike, posted to the main
        // thread.
        if(listener != null) {
            final float progFinal = progress;
            final MeasurementPointThroughput pointFinal = point;

            mainHandler.post( new Runnable() {
                @Override
                public void run() {
                    listener.onTransferProgress(progFinal, pointFinal.ThroughputRate);
                }
            });
        }

        // Every report that produced a point is tallied, upload ones too, so applyRatShares for
        // upload uses these counts.
        sampleCount++;
        if(r.ConnectionType == ConnectionTypes.WiFi) {
            wifiSampleCount++;
        } else {
            NetworkGenerations gen =  RadioController.getNetworkGeneration(r.NetworkType);
            // A connected NR state counts as 5G whatever the network type maps to.
            if(r.NrState.equals("CONNECTED")){
                gen = NetworkGenerations.Gen5;
            }

            // Generations outside 2G to 5G, including unknown ones, go into the unknown share.
            switch (gen) {
                case Gen2:
                    gen2SampleCount++;
                    break;
                case Gen3:
                    gen3SampleCount++;
                    break;
                case Gen4:
                    gen4SampleCount++;
                    break;
                case Gen5:
                    gen5SampleCount++;
                    break;
                default:
                    unknownRatSamples++;
                    break;
            }
        }
    }

    /**
     * Receives per-interval byte rates measured by the server; only the upload phase uses them, to
     * build its points and statistics.
     */
    @Override
    public void reportTcpRemoteStats(TestTCPGeneric test, int numStream, long startNS, long endNS, long[] partialBytesPerSecond) {
        // Arrays with fewer than two entries are ignored, so upload statistics are then never
        // calculated.
        if(partialBytesPerSecond == null || partialBytesPerSecond.length < 2) {
            return;
        }
        if(test.getTestType() == TestEnum.TEST_TCPUPLOAD) {

            // Waits for the sampler to finish its full sampleTotal snapshots, so the lists are
            // complete before points are matched to them.
            if(uploadSampler != null) {
                try {
                    uploadSampler.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            //Need to align the points
            RadioInfo r;
            WifiInfo w;
            // Offset used to look up snapshots; it advances by reportingInterval per entry.
            int sample = 0;
            // Entry i looks up the snapshot at i × interval and is stamped (i+1) × interval. With
            // 200 ms, entry 0 uses the snapshot at 0 and gets offset 200; entry 1 uses 200 and
            // gets 400.
            for(int i = 0; i < partialBytesPerSecond.length; i++) {
                r = SpeedtestResultFactory.getRadioInfoAt(sample, reportingInterval, radioInfos);
                w = SpeedtestResultFactory.getWifiInfoAt(sample, reportingInterval, wifiInfos);

                //Create measurement point
                uploadPoints.add(SpeedtestResultFactory.createThroughputPoint(partialBytesPerSecond[i], reportingInterval, r , w, sample+=reportingInterval));
            }

            //update results
            speedtestResult.UploadTest.calculateStats(uploadPoints);
            // Upload statistics and shares are computed here because no later phase registers to
            // trigger them; the counters come from reportTcpLocalStats during upload.
            applyRatShares(TestEnum.TEST_TCPUPLOAD);
        }
    }

    /*
        TcpStatsListener Callback
     */
    @Override
    public void reportTcpStarttime(TestTCPGeneric test, long timeNS) {
    }

    /**
     * Start and end times are not used; point timelines come from elapsedOffset.
     */
    @Override
    public void reportTcpEndtime(TestTCPGeneric test, long timeNS) {
    }

    /**
     * Only CONTROL_CONNECTING and CONTROL_REQUEST are handled; each sets the end state so a
     * failure records how far the control connection got.
     */
    @Override
    public void engineReportDetailedState(EngineDetailedState engineDetailedState) {
        if(engineDetailedState == EngineDetailedState.CONTROL_CONNECTING) {
            speedtestResult.SpeedtestEndState = SpeedtestEndStates.ConnectingToControlServer;
            if(listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTestStatusChanged(SpeedtestEngineStatus.CONNECT_CONTROL, SpeedtestEngineError.OK, updateInterval);
                    }
                });
            }
        } else if(engineDetailedState == EngineDetailedState.CONTROL_REQUEST) {
            speedtestResult.SpeedtestEndState = SpeedtestEndStates.ConnectedToControlServer;
            if(listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTestStatusChanged(SpeedtestEngineStatus.REQUEST, SpeedtestEngineError.OK, updateInterval);
                    }
                });
            }
        }
    }

    /**
     * Records the error for the next ERROR report but does not mark the run as failed.
     */
    @Override
    public void engineReportMessage(EngineError e, String msg) {
        lastError = SpeedtestResultFactory.toSpeedtestEngineError(e);
    }


    @Override
    public void engineStateChanged(final EngineState state) {
        // Locks on the current result object, so state changes for one run are handled one at a
        // time.
        synchronized (speedtestResult) {
            //First check the new state
            if (state == EngineState.INIT_TEST) {
                // INIT_TEST only notifies the listener; the result is not changed.
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTestStatusChanged(SpeedtestEngineStatus.CONNECT, SpeedtestEngineError.OK, updateInterval);
                        }
                    });
                }
            } else if (state == EngineState.ERROR) {

                //Try to get some ISP info
                if(speedtestResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.WiFi && !speedtestResult.IspInfo.SuccessfulIspLookup) {
                    // If the ISP lookup at start did not succeed, it is tried again from the
                    // cache; for mobile this is where the lookup primed at start is read.
                    speedtestResult.IspInfo = GeoIpHelper.i().getCachedIspInfo(speedtestResult.WifiInfoOnStart, false);
                } else if(InsightCore.getInsightConfig().GEOIP_MOBILE_ENABLED() && speedtestResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.Mobile && !speedtestResult.IspInfo.SuccessfulIspLookup) {
                    speedtestResult.IspInfo = GeoIpHelper.i().getCachedMobileIspInfo(false, false);
                }

                //Add all End Fields that are still lacking
                speedtestResult.BatteryInfoOnEnd = batteryController.getBatteryInfo();
                // End snapshots are taken on ERROR and END alike, so a failed run is saved with
                // both ends; ABORTED skips them and saves nothing.
                speedtestResult.LocationInfoOnEnd = locationController.getLastLocationInfo();
                speedtestResult.MemoryInfoOnEnd = DeviceController.getMemoryInfo(context);
                speedtestResult.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
                speedtestResult.TimeInfoOnEnd = TimeServer.getTimeInfo();
                speedtestResult.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                speedtestResult.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();

                //Apply Route
                speedtestResult.TraceRoute.Route = routeElements.toArray(new RouteElement[routeElements.size()]);

                // The end state is left at the last phase reached, so the saved record shows where
                // the run stopped.
                saveResults();
                //We are done
                stopListening();
                // Cleared after saving so startListening cannot restart location updates for a
                // finished run.
                running = false;
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // lastError holds whatever testReportError or engineReportMessage
                            // recorded last.
                            listener.onTestStatusChanged(SpeedtestEngineStatus.ERROR, lastError, updateInterval);
                        }
                    });
                }
            } else if (state == EngineState.END) {
                //Try to get some ISP info
                if(speedtestResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.WiFi && !speedtestResult.IspInfo.SuccessfulIspLookup) {
                    // Same fallback lookup as on ERROR, so both endings try to fill the ISP info.
                    speedtestResult.IspInfo = GeoIpHelper.i().getCachedIspInfo(speedtestResult.WifiInfoOnStart, false);
                } else if(InsightCore.getInsightConfig().GEOIP_MOBILE_ENABLED() && speedtestResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.Mobile && !speedtestResult.IspInfo.SuccessfulIspLookup) {
                    speedtestResult.IspInfo = GeoIpHelper.i().getCachedMobileIspInfo(false, false);
                }

                //Add all End Fields that are still lacking
                speedtestResult.BatteryInfoOnEnd = batteryController.getBatteryInfo();
                speedtestResult.LocationInfoOnEnd = locationController.getLastLocationInfo();
                speedtestResult.MemoryInfoOnEnd = DeviceController.getMemoryInfo(context);
                speedtestResult.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
                speedtestResult.TimeInfoOnEnd = TimeServer.getTimeInfo();
                speedtestResult.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                speedtestResult.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();

                //Apply Route
                speedtestResult.TraceRoute.Route = routeElements.toArray(new RouteElement[routeElements.size()]);

                //We are done.
                if (testSucceeded == false) {

                    // A failed test leaves the end state at the last phase and reports ERROR,
                    // although the engine ended normally.
                    if (listener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onTestStatusChanged(SpeedtestEngineStatus.ERROR, lastError, updateInterval);
                            }
                        });
                    }
                } else {
                    //We are really done
                    speedtestResult.SpeedtestEndState = SpeedtestEndStates.Finish;
                    // Finish is set before saveResults, so a successful run is stored with it.
                    if (listener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onTestStatusChanged(SpeedtestEngineStatus.END, SpeedtestEngineError.OK, updateInterval);
                            }
                        });
                    }
                }

                //Save Results
                saveResults();

                //We are done
                stopListening();
                // Saving, then stopping listeners, then clearing running matches the ERROR path.
                running = false;



            } else if (state == EngineState.ABORTED) {
                // An aborted run is neither completed nor saved; the ICMP path's abort also
                // arrives here through onTestStatusChanged.
                stopListening();
                running = false;

                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTestStatusChanged(SpeedtestEngineStatus.ABORTED, SpeedtestEngineError.OK, updateInterval);
                        }
                    });
                }
            }
        }
    }

    /**
     * Reports a config for the library to use
     *
     * @param config the new config
     */
    @Override
    public void engineUpdateConfig(EngineConfig config) {
        //We need this information for our statistics

        if(config.tcpPort == 80) {
            //Port 80 -> Forced HTTP
            speedtestResult.DownloadTest.MeasurementType = MeasurementTypes.HTTP;
            // Port 80 overrides the TCP20000 label chosen in startSpeedtest, so the stored
            // measurement type matches the port actually used.
            speedtestResult.UploadTest.MeasurementType = MeasurementTypes.HTTP;
        }
    }

    /**
     * Handles one latency sample from either the TCP ping (reportPingTime) or the ICMP ping
     * (onPingProgress): it adds a latency point, notifies the listener and tallies the radio
     * technology.
     */
    private void onPingSample(final float progress, final long t) {
        // The snapshot is taken per sample, so each point records the connection at that moment.
        RadioInfo r = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();

        // track ping offset
        if(firstPingSample){
            // The offset starts at -(sleep + t) so the first point lands at 0. With sleep 50 and a
            // first sample of 30, the offset goes -80 → 0; a second sample of 40 gives 0 + 90 =
            // 90.
            elapsedOffset = -pingSleep -t;
            firstPingSample = false;
        }

        //Create measurement point
        MeasurementPointLatency point = SpeedtestResultFactory.createLatencyPoint(t, r, elapsedOffset += pingSleep + t);

        // The offset has already advanced when a point is dropped, so the next point keeps its
        // place on the timeline.
        if(point == null)
            return; // error, no timestamp!


        //Add to list
        latencyPoints.add(point);

        // The sample is narrowed to int for the listener, while the point keeps the long value.
        if(listener != null) {
            mainHandler.post( new Runnable() {
                @Override
                public void run() {
                    listener.onPingProgress(progress, (int)t);
                }
            });
        }

        // Latency samples share the counters with throughput; they are turned into LatencyTest
        // shares when the download phase registers.
        sampleCount++;


        if(r.ConnectionType == ConnectionTypes.WiFi) {
            wifiSampleCount++;
        } else {
            NetworkGenerations gen = RadioController.getNetworkGeneration(r.NetworkType);
            // As for throughput, a connected NR state counts as 5G.
            if(r.NrState.equals("CONNECTED")){
                gen = NetworkGenerations.Gen5;
            }
            switch (gen) {
                case Gen2:
                    gen2SampleCount++;
                    break;
                case Gen3:
                    gen3SampleCount++;
                    break;
                case Gen4:
                    gen4SampleCount++;
                    break;
                case Gen5:
                    gen5SampleCount++;
                    break;
                default:
                    unknownRatSamples++;
                    break;
            }
        }
    }

    /**
     * Handles phase states for both the engine's TCP tests and the ICMP ping. Each phase goes
     * REGISTER, SETUP_SOCKETS, RUNNING, FINISHED; the REGISTER of the next phase computes the
     * previous phase's statistics.
     */
    private void onTestStateChanged(TestEnum test, TestReportState state) {
        //Reset progress counter
        if(state == TestReportState.FINISHED) {
            // Reset on FINISHED of any phase so the next phase's progress starts at zero.
            progressCounter = 0;
        }

        if(test == TestEnum.TEST_TCPPING) {
            // REGISTER is also sent by runIcmpPing before the ICMP host is resolved.
            if(state == TestReportState.REGISTER) {
                if(listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTestStatusChanged(SpeedtestEngineStatus.REGISTER_PING, SpeedtestEngineError.OK, updateInterval);
                        }
                    });
                }
            } else if(state == TestReportState.RUNNING) {
                //Create Detail info objects
                speedtestResult.LatencyTest.TimeInfoOnStart = TimeServer.getTimeInfo();
                speedtestResult.LatencyTest.TimestampOnStart = speedtestResult.LatencyTest.TimeInfoOnStart.TimestampTableau;
                speedtestResult.LatencyTest.BatteryInfoOnStart = batteryController.getBatteryInfo();
                speedtestResult.LatencyTest.LocationInfoOnStart = locationController.getLastLocationInfo();
                speedtestResult.LatencyTest.MemoryInfoOnStart = DeviceController.getMemoryInfo(context);
                speedtestResult.LatencyTest.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
                speedtestResult.LatencyTest.TrafficInfoOnStart = DeviceController.getTrafficInfo();
                speedtestResult.LatencyTest.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();

                // The ping type follows the run's mode, so an ICMP ping that falls back to TCP
                // ends up labelled TPing after startSpeedtest(false).
                if(icmpMode) {
                    speedtestResult.LatencyTest.PingType = PingTypes.ICMP;
                }else {
                    speedtestResult.LatencyTest.PingType = PingTypes.TPing;
                }

                //Set End State
                speedtestResult.SpeedtestEndState = SpeedtestEndStates.LatencyTestStart;

                //Report to main thread
                if(listener != null) {
                    // The duration passed is ping count × sleep from startSpeedtest, not
                    // updateInterval.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTestStatusChanged(SpeedtestEngineStatus.PING, SpeedtestEngineError.OK, totalDuration);
                        }
                    });
                }

            } else if(state == TestReportState.FINISHED) {
                //Create Detail info objects
                speedtestResult.LatencyTest.Success = true;
                // Success is set whenever FINISHED arrives, without checking how many samples were
                // stored.
                speedtestResult.LatencyTest.TimeInfoOnEnd = TimeServer.getTimeInfo();
                speedtestResult.LatencyTest.TimestampOnEnd = speedtestResult.LatencyTest.TimeInfoOnEnd.TimestampTableau;

                speedtestResult.LatencyTest.BatteryInfoOnEnd = batteryController.getBatteryInfo();
                speedtestResult.LatencyTest.LocationInfoOnEnd = locationController.getLastLocationInfo();
                speedtestResult.LatencyTest.MemoryInfoOnEnd = DeviceController.getMemoryInfo(context);
                speedtestResult.LatencyTest.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
                speedtestResult.LatencyTest.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                speedtestResult.LatencyTest.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();


                //Set End State
                speedtestResult.SpeedtestEndState = SpeedtestEndStates.LatencyTestEnd;
            }
        } else if(test == TestEnum.TEST_TCPDOWNLOAD) {
            // The ping has ended by the time download registers, so latency statistics and shares
            // are computed from the ping samples now.
            if(state == TestReportState.REGISTER) {
                //We need to calculate the ping stats
                speedtestResult.LatencyTest.calculateStats(latencyPoints);
                applyRatShares(TestEnum.TEST_TCPPING);

                if(listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTestStatusChanged(SpeedtestEngineStatus.REGISTER_DOWN, SpeedtestEngineError.OK, updateInterval);
                        }
                    });
                }

            } else if(state == TestReportState.SETUP_SOCKETS) {
                // Switches the shared figures from ping to throughput: totalDuration 7000,
                // sampleTotal 7000 / 200 = 35, reportingInterval 200, and the timeline restarts at
                // 0.
                totalDuration = ((TestTCPGenericFixedDuration)downloadTest).measureLength;
                sampleTotal = (int) (((TestTCPGenericFixedDuration)downloadTest).measureLength / ((TestTCPGeneric)downloadTest).reportingInterval);
                reportingInterval = (int) ((TestTCPGeneric)downloadTest).reportingInterval;
                // Throughput points start from 0 instead of continuing the ping timeline.
                elapsedOffset = 0;

                //Create Detail info objects
                speedtestResult.DownloadTest.TimeInfoOnStart = TimeServer.getTimeInfo();
                speedtestResult.DownloadTest.TimestampOnStart = speedtestResult.DownloadTest.TimeInfoOnStart.TimestampTableau;
                speedtestResult.DownloadTest.BatteryInfoOnStart = batteryController.getBatteryInfo();
                speedtestResult.DownloadTest.LocationInfoOnStart = locationController.getLastLocationInfo();
                speedtestResult.DownloadTest.MemoryInfoOnStart = DeviceController.getMemoryInfo(context);
                speedtestResult.DownloadTest.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
                speedtestResult.DownloadTest.TrafficInfoOnStart = DeviceController.getTrafficInfo();
                speedtestResult.DownloadTest.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();

                if(listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTestStatusChanged(SpeedtestEngineStatus.INIT_DOWN, SpeedtestEngineError.OK, updateInterval);
                        }
                    });
                }

            } else if(state == TestReportState.RUNNING) {
                //Set End State
                speedtestResult.SpeedtestEndState = SpeedtestEndStates.DownloadTestStart;

                if(listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The running phase reports its measuring time (7000 ms) as duration.
                            listener.onTestStatusChanged(SpeedtestEngineStatus.DOWN, SpeedtestEngineError.OK, totalDuration);
                        }
                    });
                }

            } else if(state == TestReportState.FINISHED) {
                //Create Detail info objects
                speedtestResult.DownloadTest.Success = true;
                // As with ping, success only means the phase reached FINISHED.
                speedtestResult.DownloadTest.TimeInfoOnEnd = TimeServer.getTimeInfo();
                speedtestResult.DownloadTest.TimestampOnEnd = speedtestResult.DownloadTest.TimeInfoOnEnd.TimestampTableau;

                speedtestResult.DownloadTest.BatteryInfoOnEnd = batteryController.getBatteryInfo();
                speedtestResult.DownloadTest.LocationInfoOnEnd = locationController.getLastLocationInfo();
                speedtestResult.DownloadTest.MemoryInfoOnEnd = DeviceController.getMemoryInfo(context);
                speedtestResult.DownloadTest.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
                speedtestResult.DownloadTest.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                speedtestResult.DownloadTest.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();

                //Set End State
                speedtestResult.SpeedtestEndState = SpeedtestEndStates.DownloadTestEnd;
            }

        } else if(test == TestEnum.TEST_TCPUPLOAD) {
            // Download statistics and shares are computed here, once the download phase has
            // delivered all its local samples.
            if(state == TestReportState.REGISTER) {
                //We need to calculate the DOwnload stats
                speedtestResult.DownloadTest.calculateStats(downloadPoints);
                applyRatShares(TestEnum.TEST_TCPDOWNLOAD);

                if(listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTestStatusChanged(SpeedtestEngineStatus.REGISTER_UP, SpeedtestEngineError.OK, updateInterval);
                        }
                    });
                }

            } else if(state == TestReportState.SETUP_SOCKETS) {
                // Same switch to the upload test's figures; the sampler started at RUNNING relies
                // on sampleTotal and reportingInterval set here.
                totalDuration = ((TestTCPGenericFixedDuration)uploadTest).measureLength;
                sampleTotal = (int) (((TestTCPGenericFixedDuration)uploadTest).measureLength / ((TestTCPGeneric)uploadTest).reportingInterval);
                reportingInterval = (int) ((TestTCPGeneric)uploadTest).reportingInterval;
                elapsedOffset = 0;

                //Create Detail info objects
                speedtestResult.UploadTest.TimeInfoOnStart = TimeServer.getTimeInfo();
                speedtestResult.UploadTest.TimestampOnStart = speedtestResult.UploadTest.TimeInfoOnStart.TimestampTableau;
                speedtestResult.UploadTest.BatteryInfoOnStart = batteryController.getBatteryInfo();
                speedtestResult.UploadTest.LocationInfoOnStart = locationController.getLastLocationInfo();
                speedtestResult.UploadTest.MemoryInfoOnStart = DeviceController.getMemoryInfo(context);
                speedtestResult.UploadTest.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
                speedtestResult.UploadTest.TrafficInfoOnStart = DeviceController.getTrafficInfo();
                speedtestResult.UploadTest.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();

                if(listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTestStatusChanged(SpeedtestEngineStatus.INIT_UP, SpeedtestEngineError.OK, updateInterval);
                        }
                    });
                }

            } else if(state == TestReportState.RUNNING) {
                //Set End State
                speedtestResult.SpeedtestEndState = SpeedtestEndStates.UploadTestStart;

                //Create new thread that collects sample points
                uploadSampler = new SampleCollectorThread();
                // Collects radio and Wi-Fi snapshots during upload, since upload points are built
                // only afterwards from server data; reportTcpRemoteStats joins this thread.
                uploadSampler.start();

                if(listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTestStatusChanged(SpeedtestEngineStatus.UP, SpeedtestEngineError.OK, totalDuration);
                        }
                    });

                }
            } else if(state == TestReportState.FINISHED) {
                //Create Detail info objects
                speedtestResult.UploadTest.Success = true;
                // Upload statistics come from reportTcpRemoteStats, which may arrive before or
                // after this state.
                speedtestResult.UploadTest.TimeInfoOnEnd = TimeServer.getTimeInfo();
                speedtestResult.UploadTest.TimestampOnEnd = speedtestResult.UploadTest.TimeInfoOnEnd.TimestampTableau;

                speedtestResult.UploadTest.BatteryInfoOnEnd = batteryController.getBatteryInfo();
                speedtestResult.UploadTest.LocationInfoOnEnd = locationController.getLastLocationInfo();
                speedtestResult.UploadTest.MemoryInfoOnEnd = DeviceController.getMemoryInfo(context);
                speedtestResult.UploadTest.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
                speedtestResult.UploadTest.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                speedtestResult.UploadTest.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();

                //Set End State
                speedtestResult.SpeedtestEndState = SpeedtestEndStates.UploadTestEnd;
            }
        }
    }


    /**
     * Status callback of the ICMP ping run by the BandwidthTestManager.
     *
     * @param state the new status
     * @param error the reported error
     * @param remainingTimeMs the reported time (ms)
     */
    @Override
    public void onTestStatusChanged(SpeedtestEngineStatus state, SpeedtestEngineError error, long remainingTimeMs) {
        // Only PING, END and ABORTED change anything here; other statuses from the ICMP run are
        // ignored.
        switch (state) {
            case PING: {
                // ICMP Ping
                onTestStateChanged(TestEnum.TEST_TCPPING, TestReportState.RUNNING);
                break;
            }
            case END: {
                // ICMP Ping
                onTestStateChanged(TestEnum.TEST_TCPPING, TestReportState.FINISHED);
                // The ICMP result's server replaces the resolved address, so applyServerInfo
                // stores the server actually pinged.
                icmpServer = bandwidthManager.getResult().Server;
                // On success the engine built without a ping test is started. Otherwise the whole
                // run restarts with TCP ping, which creates a new result and clears the points
                // gathered so far.
                if (bandwidthManager.getResult().Success && testEngine != null) {
                    testEngine.start(); // start tcp test
                } else {
                    startSpeedtest(false);
                }
                break;
            }
            case ABORTED: {
                // Routed through the engine handler so an aborted ICMP ping ends the run the same
                // way an aborted engine does.
                engineStateChanged(EngineState.ABORTED);
                break;
            }
            default:
                // do nothing!
        }
    }

    /**
     * ICMP samples use the progress computed by BandwidthTestManager, not the ping-count formula
     * in reportPingTime.
     */
    @Override
    public void onPingProgress(float progress, int pingResult) {
        onPingSample(progress, pingResult);
    }

    /**
     * This manager reports transfer progress itself in reportTcpLocalStats, so progress from the
     * ICMP manager is dropped.
     */
    @Override
    public void onTransferProgress(float progress, int throughputRate) {
        // do nothing
    }

    /**
     * Takes one radio and one Wi-Fi snapshot per reportingInterval, sampleTotal times, so with 35
     * samples at 200 ms it runs about 7 seconds and produces 35 entries in each list.
     */
    class SampleCollectorThread extends Thread {
        public void run() {
            // sampleTotal and reportingInterval are read on each pass, so they must already hold
            // the upload figures set at SETUP_SOCKETS.
            for(int i = 0; i < sampleTotal; i++){
                radioInfos.add(InsightCore.getRadioController().getRadioInfoForDefaultDataSim());
                wifiInfos.add(InsightCore.getWifiController().getWifiInfo());
                try {
                    // An interrupt is only logged and the loop goes on, so the thread always
                    // finishes all its samples and the join in reportTcpRemoteStats waits for
                    // that.
                    sleep(reportingInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Remote progress is not passed on; upload points come from reportTcpRemoteStats instead.
     */
    @Override
    public void onTransferProgressRemote(float progress, int throughputRateRemote) {
        // do nothing
    }
}
