/*
 * Runs a single network measurement and turns it into a stored result record. Most measurements
 * run through SpeedtestEngine: TCP or FTP throughput, TCP ping, and UDP fixed-data or
 * fixed-timeframe tests. ICMP ping instead runs the system ping command on an AsyncTask. startTest
 * resets the per-test accumulators, builds the matching P3TestResult subtype and starts an engine
 * that calls back into this object for states, errors and statistics. engineStateChanged, or the
 * ping task's handleResult, finishes the result, and saveResult adds the caller's metadata and
 * answers and writes it to the database. During upload and UDP tests, SampleWorker threads record
 * radio and Wi-Fi snapshots into shared lists so that server-reported slots can be matched to
 * network conditions. All fields describe the current test, and every start replaces them.
 */
package com.alvonia.insight.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvonia.engine.EngineConfig;
import com.alvonia.engine.EngineListener;
import com.alvonia.engine.SpeedtestEngine;
import com.alvonia.engine.EngineError;
import com.alvonia.engine.state.EngineDetailedState;
import com.alvonia.engine.state.EngineState;
import com.alvonia.engine.state.TestReportState;
import com.alvonia.engine.test.EngineTest;
import com.alvonia.engine.test.ftp.FtpEngineTest;
import com.alvonia.engine.test.ftp.TestRunListener;
import com.alvonia.engine.test.ping.TcpPingEngineTest;
import com.alvonia.engine.test.ping.TcpPingListener;
import com.alvonia.engine.test.tcp.TcpEngineTest;
import com.alvonia.engine.test.tcp.TcpStatsListener;
import com.alvonia.engine.test.udp.UdpFixedEngineTest;
import com.alvonia.engine.test.udp.UdpStatsListener;
import com.alvonia.engine.test.udp.status.UdpTestStatusProvider;
import com.alvonia.insight.InsightConfig;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.InsightSettings;
import com.alvonia.insight.controller.BatteryController;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.controller.LocationController;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.QuestionAnswerPair;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.IpVersions;
import com.alvonia.insight.enums.LtrCriteriaTypes;
import com.alvonia.insight.enums.MeasurementDirections;
import com.alvonia.insight.enums.MeasurementTypes;
import com.alvonia.insight.enums.SpeedtestEndStates;
import com.alvonia.insight.json.LtrCriteria;
import com.alvonia.insight.results.BandwidthResult;
import com.alvonia.insight.results.LatencyResult;
import com.alvonia.insight.results.P3TestResult;
import com.alvonia.insight.results.UdpThroughputResult;
import com.alvonia.insight.results.speedtest.MeasurementPointLatency;
import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;
import com.alvonia.insight.results.speedtest.MeasurementPointUdpThroughput;
import com.alvonia.insight.speedtest.ISpeedtestListener;
import com.alvonia.insight.speedtest.SpeedtestEngineError;
import com.alvonia.insight.speedtest.SpeedtestEngineStatus;
import com.alvonia.insight.speedtest.SpeedtestResultFactory;
import com.alvonia.insight.speedtest.common.progress.udp.ProgressUDPStatusSlot;
import com.alvonia.insight.speedtest.common.test.TestEnum;
import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestServer;
import com.alvonia.insight.speedtest.common.test.TestTCPGeneric;
import com.alvonia.insight.speedtest.common.test.TestTCPGenericFixedDuration;
import com.alvonia.insight.speedtest.common.test.TestTCPGenericFixedSize;
import com.alvonia.insight.speedtest.common.test.TestTCPPing;
import com.alvonia.insight.speedtest.common.test.ftp.TestFTPDownloadFilesize;
import com.alvonia.insight.speedtest.common.test.ftp.TestFTPDownloadPeriod;
import com.alvonia.insight.speedtest.common.test.ftp.TestFTPGeneric;
import com.alvonia.insight.speedtest.common.test.ftp.TestFTPUploadFilesize;
import com.alvonia.insight.speedtest.common.test.ftp.TestFTPUploadPeriod;
import com.alvonia.insight.speedtest.common.test.udp.TestUDPFixedGeneric;
import com.alvonia.insight.speedtest.common.test.udp.TestUDPFixedTimeframe;
import com.alvonia.insight.speedtest.common.test.udp.TestUDPGenericFixedData;
import com.alvonia.insight.speedtest.common.test.udp.UDPPackageDefinition;
import com.alvonia.insight.timeserver.TimeServer;
import com.alvonia.insight.utils.AirportCodeUtils;
import com.alvonia.insight.utils.IdGenerator;
import com.alvonia.insight.utils.JsonUtils;
import com.alvonia.insight.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Acts as the single listener for the engine and for every test kind it creates, so each callback
 * can reach testResult and the accumulator lists directly. The listener passed to the constructor
 * receives every status and progress update.
 */
public class BandwidthTestManager implements EngineListener, TestRunListener, TcpPingListener, TcpStatsListener, UdpStatsListener {

    // Log Tag
    public static final String logTag = "BandwidthTestManager";

    /**
     * Background thread that samples radio and Wi-Fi state every sampleInterval ms into lists
     * owned by the outer class. Later, saveResult and the remote-stats callbacks match
     * server-reported slots to the nearest sample by time offset.
     */
    private class SampleWorker extends Thread {

        /**
         * The worker holds references to lists it receives from the outer class, not copies, so
         * its samples appear directly in downloadRadioInfos and the UDP sample lists. A later test
         * that swaps in new lists does not affect a worker still holding the old ones.
         */
        ArrayList<RadioInfo> radioInfos;

        ArrayList<WifiInfo> wifiInfos;

        /**
         * Sleep between samples in ms. The same interval is passed to getNearestRadioInfo, so
         * sample k stands for an offset of roughly k times this value.
         */
        private int sampleInterval;
        private TestEnum testType;
        /**
         * volatile so that a stop set from a callback thread is seen by the loop without locking.
         * Setting it false is the only way to end the open-ended loop used for fixed-size and
         * fixed-data tests.
         */
        public volatile boolean running = true;

        /**
         * Number of samples for the counted loop. The open-ended loop ignores it.
         */
        private int sampleCount;

        public SampleWorker(TestEnum testType, int sampleCount, int sampleInterval, ArrayList<RadioInfo> radioInfos, ArrayList<WifiInfo> wifiInfos) {
            this.testType = testType;
            this.sampleInterval = sampleInterval;
            this.sampleCount = sampleCount;
            this.radioInfos = radioInfos;
            this.wifiInfos = wifiInfos;
        }

        @Override
        public void run() {
            // Fixed-size uploads and fixed-data UDP tests have no known duration, so they sample
            // until another thread clears running. All other types take a fixed number of samples
            // derived from the test's duration.
            if (testType==TestEnum.TEST_TCPUPLOAD_SIZE || testType==TestEnum.TEST_FTPUPFILESIZE || testType == TestEnum.TEST_UDP_FIXEDSENDDATA || testType == TestEnum.TEST_UDP_FIXEDRECEIVEDATA) {
                while (running) {
                    RadioInfo radioInfo = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
                    this.radioInfos.add(radioInfo);
                    WifiInfo wifiInfo = InsightCore.getWifiController().getWifiInfo();
                    this.wifiInfos.add(wifiInfo);
                    try {
                        // An interruption only prints the trace and cuts the pause short. Sampling
                        // continues, so interrupting this thread does not stop it.
                        sleep(sampleInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // Takes sampleCount samples. For a 10000 ms upload with a 1000 ms interval, that
                // is reportCount 10, which gives 10 samples about one second apart.
                for (int n = 0; n < sampleCount; n++) {
                    RadioInfo radioInfo = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
                    this.radioInfos.add(radioInfo);
                    WifiInfo wifiInfo = InsightCore.getWifiController().getWifiInfo();
                    this.wifiInfos.add(wifiInfo);
                    // The stop check comes after the add, so a worker stopped mid-run still writes
                    // one more sample before it exits.
                    if (!running) {
                        return;
                    }
                    try {
                        sleep(sampleInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    // Controllers
    private BatteryController batteryController;
    /**
     * Supplies the start and end location snapshots. It only has fresh fixes between
     * startListening and stopListening.
     */
    private LocationController locationController;

    // Result
    private P3TestResult testResult;

    // List with all Question Answers
    private ArrayList<QuestionAnswerPair> questionAnswers;

    // Interval for Notifications (ms)
    private int reportingInterval;

    // Number of notifications for speedtest
    private int reportCount;

    // Flag if this is the first ping
    private boolean firstPing = true;

    // UDP package intervals
    private int clientPackageInterval;
    /**
     * Package intervals from startTest, taken from pkgDown for the client and pkgUp for the
     * server. A value stays 0 when that direction has no package definition, and it is used as the
     * SampleWorker interval and the saveResult slot spacing.
     */
    private int serverPackageInterval;

    // Numbers for UDP report count
    private int clientReportCount;
    /**
     * Sample counts for the UDP SampleWorkers. They are set only for fixed-timeframe tests, as
     * timeframe divided by package interval.
     */
    private int serverReportCount;
    /**
     * Progress denominators for fixed-timeframe UDP tests. Each is the timeframe divided by the
     * package interval, with 1000 ms used when that interval is 0.
     */
    private int clientTotalSteps;
    private int serverTotalSteps;
    /**
     * Count of progress reports received in this test, reset in startTest. Each report adds one
     * step toward the total steps.
     */
    private long clientTimeframeCount;
    private long serverTimeframeCount;

    /**
     * Pause between TCP pings. reportPingTime adds it to elapsedOffset for every ping after the
     * first.
     */
    private int pingSleep;

    // Accumulated elapsed time of the measurement points
    private long elapsedOffset;

    // Timeout for control connection
    private int timeout = 10000;

    // IP version
    private IpVersions ipVersion = IpVersions.Unknown;

    // Meta information string
    private String meta = "";

    // Campaign ID
    private String campaignId = "";

    // IMSI and IMEI
    private String imsi = "";
    private String imei = "";

    // CustomerID
    private String customerId = "";

    // SequenceID
    private String sequenceId = "";

    // Airport code of the CT item
    private String airportCode = "";

    // Local copies of the RadioInfo and WifiInfo objects
    private ArrayList<RadioInfo> downloadRadioInfos;
    /**
     * Radio and Wi-Fi samples filled by downloadWorker during TCP and FTP uploads and read back
     * when server-side slots arrive. The UDP lists are filled per direction by the client and
     * server workers.
     */
    private ArrayList<WifiInfo> downloadWifiInfos;
    private ArrayList<RadioInfo> udpClientRadioInfos;
    private ArrayList<RadioInfo> udpServerRadioInfos;
    private ArrayList<WifiInfo> udpClientWifiInfos;
    private ArrayList<WifiInfo> udpServerWifiInfos;

    // Local accumulators for measurement points
    private ArrayList<MeasurementPointLatency> latencyMeasurements;
    /**
     * Per-test accumulators, replaced with new lists in startTest. They are turned into statistics
     * in engineStateChanged, in the remote-stats callbacks or in saveResult, depending on the test
     * type.
     */
    private ArrayList<MeasurementPointThroughput> downloadThroughputs;
    private ArrayList<MeasurementPointThroughput> uploadThroughputs;
    private ArrayList<ProgressUDPStatusSlot> udpClientSlots;
    private ArrayList<ProgressUDPStatusSlot> udpServerSlots;

    /**
     * Worker handles, kept so that callbacks and engineStateChanged can stop and join them. They
     * are created on the RUNNING state and are not reset between tests.
     */
    private SampleWorker downloadWorker;
    private SampleWorker udpClientWorker;
    private SampleWorker udpServerWorker;

    /**
     * Handle for the running ICMP task, used only by cancelTest.
     */
    private AsyncTask<Void, Void, LatencyResult> icmpTask;

    /**
     * Running byte total. During a test it sums locally reported chunks for progress. After an
     * upload it is recomputed from the server's per-slot counts before it is stored as
     * BytesTransmitted.
     */
    private long localBytesTransferred;
    /**
     * Start timestamp for both TCP and FTP tests, set by reportTcpStarttime or reportFtpStarttime.
     * The matching end-time callback subtracts it to get MeasurementDuration.
     */
    private long tcpStartTime;

    private Context context;
    private String projectId;
    private TestEnum testType;

    /**
     * Planned test length in ms. It is reported to the listener with each status and used to
     * shorten the last throughput slot when it is not a multiple of reportingInterval.
     */
    private long measureLength;

    /**
     * Package intervals with 0 replaced by 1000, used only as divisors for the progress step
     * totals.
     */
    private long clientPackageIntervalMs;
    private long serverPackageIntervalMs;

    private InsightSettings settings;

    /**
     * Engine for the current test, created in startTest and cancelled by cancelTest.
     */
    private SpeedtestEngine engine;
    /**
     * Never null, because the constructor rejects null. The null checks in the callbacks are
     * therefore always true.
     */
    private ISpeedtestListener listener;

    /**
     * Timestamps from SystemClock.elapsedRealtime taken on one state callback and subtracted on a
     * later one. Each ConnectingTime value is only meaningful when its start state was reported
     * first in the same test.
     */
    private long controlConnectStart;
    private long testConnectStart;
    private long socketSetupStart;

    // Name of the questionnaire
    private String testName;

    /**
     * Returns the result of the most recent test, ICMP ones included, because handleResult
     * replaces testResult. It returns null before any test has started.
     */
    public P3TestResult getResult() {
        return this.testResult;
    }

    /**
     * Rejects a null listener with IllegalArgumentException, then reads the project ID from the
     * global config and creates the controllers and empty lists through initialize.
     */
    public BandwidthTestManager(ISpeedtestListener listener, Context context) {
        if (listener == null) {
            throw new IllegalArgumentException("ISpeedtestListener is NULL");
        }
        this.listener = listener;
        this.context = context;
        InsightConfig config = InsightCore.getInsightConfig();
        projectId = config.PROJECT_ID();
        settings = new InsightSettings(this.context);
        initialize(context, config);
    }

    /**
     * Creates empty accumulators so that callbacks and saveResult never see null lists, even
     * before startTest runs.
     */
    private void initialize(Context context, InsightConfig config) {

        // Create controllers
        locationController = new LocationController(this.context);
        batteryController = new BatteryController(this.context);

        questionAnswers = new ArrayList<>();
        latencyMeasurements = new ArrayList<>();
        downloadThroughputs = new ArrayList<>();
        uploadThroughputs = new ArrayList<>();
        udpClientSlots = new ArrayList<>();
        udpServerSlots = new ArrayList<>();
        downloadRadioInfos = new ArrayList<>();
        downloadWifiInfos = new ArrayList<>();
        udpClientRadioInfos = new ArrayList<>();
        udpServerRadioInfos = new ArrayList<>();
        udpClientWifiInfos = new ArrayList<>();
        udpServerWifiInfos = new ArrayList<>();

        // IMEI and IMSI are read only when the config flag allows it. Otherwise they stay empty
        // strings, and that is what saveResult writes.
        if (config.BANDWDITH_TEST_MANAGER_GET_IMEI_IMSI()) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            this.imei = StringUtils.getCleanString(tm.getDeviceId());
            this.imsi = StringUtils.getCleanString(tm.getSubscriberId());
        }



    }

    /**
     * Stops location updates. It does nothing if the controller is missing.
     */
    public void stopListening() {
        if (locationController != null) {
            locationController.stopListening();
        }
    }

    /**
     * Starts location updates in the requested mode, with one exception based on the current Wi-Fi
     * network.
     */
    public void startListening(LocationController.ProviderMode locationMode) {
        if (locationController != null) {
            WifiInfo w = InsightCore.getWifiController().getWifiInfo();
            // When the current Wi-Fi SSID equals the fixed value compared here, RailNet mode is
            // used instead of the requested mode.
            if(w.WifiSSID.equals("Telekom_ICE")){
                locationController.startListening(LocationController.ProviderMode.RailNet);
            }else{
                locationController.startListening(locationMode);
            }
        }
    }

    /**
     * Default entry point, using GPS and network location together.
     */
    public void startListening() {
        startListening(LocationController.ProviderMode.GpsAndNetwork);
    }

    /**
     * The metadata, campaign, customer and sequence values are only stored here. saveResult copies
     * them into whichever result it saves, so they stay in effect for every later test until
     * changed.
     */
    public void setMetaData(String metaData) {
        meta = metaData;
    }

    public void setCampaignId(String campaignId){
        this.campaignId = campaignId;
    }

    public void setCustomerID(String customerID){
        this.customerId = customerID;
    }

    public void setSequenceID(String sequenceID){
        this.sequenceId = sequenceID;
    }

    public void setTestName(String testNameString){
        this.testName = testNameString;
    }

    /**
     * Numbers answers from 1 in the order they are added. startTest and startIcmpPingTest clear
     * the list, so answers must be added after the test starts and before its result is saved.
     */
    public void addAnswer(String answer) {
        questionAnswers.add(new QuestionAnswerPair(questionAnswers.size() + 1, answer));
    }

    /**
     * Used as the ICMP result's AirportCode only when the stored criteria type is CTItem.
     * Otherwise the code is derived from the server address.
     */
    public void setCTAirportCode(String code) {
        this.airportCode = code;
    }

    /**
     * Prepares the result and counters for one engine-based test, then starts the engine. A null
     * test returns without changing anything. The test's type decides which concrete result is
     * built and how reportCount and measureLength are derived. The casts assume the test object's
     * class matches its reported TestEnum.
     */
    public void startTest(TestInterface test, MeasurementTypes measurementType) {
        if(test == null) return;
        int tcpPort = 0;
        boolean tls = false;
        // HTTP and HTTPS types use port 80 and TCP20000 types use port 20000. Only the HTTPS types
        // turn on TLS. Every other measurement type leaves port 0 and TLS off.
        switch (measurementType) {
            case HTTPS:
                tcpPort = 80;
                tls = true;
                break;
            case HTTPS_FD:
                tcpPort = 80;
                tls = true;
                break;
            case TCP20000:
                tcpPort = 20000;
                break;
            case TCP20000_FD:
                tcpPort = 20000;
                break;
            case HTTP:
                tcpPort = 80;
                break;
            case HTTP_FD:
                tcpPort = 80;
                break;
        }
        // Fresh lists, rather than cleared ones, mean that a worker or callback still holding a
        // previous test's list cannot add entries to this test.
        downloadThroughputs = new ArrayList<>();
        latencyMeasurements = new ArrayList<>();
        uploadThroughputs = new ArrayList<>();
        udpClientSlots = new ArrayList<>();
        udpServerSlots = new ArrayList<>();
        downloadRadioInfos = new ArrayList<>();
        downloadWifiInfos = new ArrayList<>();
        udpClientRadioInfos = new ArrayList<>();
        udpServerRadioInfos = new ArrayList<>();
        udpClientWifiInfos = new ArrayList<>();
        udpServerWifiInfos = new ArrayList<>();
        // Makes the next reportPingTime call restart elapsedOffset at 0.
        firstPing = true;
        elapsedOffset = 0;
        localBytesTransferred = 0;
        clientTimeframeCount = 0;
        serverTimeframeCount = 0;

        testType = test.getTestType();
        // Duration-based TCP tests: reportCount is how many local reports fit in the duration, and
        // it doubles as the sample count for the upload worker.
        if (testType == TestEnum.TEST_TCPDOWNLOAD || testType == TestEnum.TEST_TCPUPLOAD) {
            testResult = new BandwidthResult(projectId, settings.getGuid());
            testResult.TimeInfoOnStart = TimeServer.getTimeInfo();
            ((BandwidthResult)testResult).BwrId = IdGenerator.generate(testResult.TimeInfoOnStart, testResult.GUID);
            ((BandwidthResult)testResult).MeasurementLength = (int)((TestTCPGenericFixedDuration) test).measureLength;
            ((BandwidthResult)testResult).TestSockets = ((TestTCPGeneric) test).testSockets;
            measureLength = ((TestTCPGenericFixedDuration) test).measureLength;
            // Integer division drops any partial slot. For example, 10500 ms at 1000 ms gives 10,
            // and engineStateChanged or reportTcpRemoteStats later rescales the last point for the
            // remaining 500 ms.
            reportCount = (int)(measureLength / ((TestTCPGeneric) test).reportingInterval);
            reportingInterval = (int)((TestTCPGeneric) test).reportingInterval;
        }
        else if (testType == TestEnum.TEST_TCPDOWNLOAD_SIZE || testType == TestEnum.TEST_TCPUPLOAD_SIZE) {
            testResult = new BandwidthResult(projectId, settings.getGuid());
            testResult.TimeInfoOnStart = TimeServer.getTimeInfo();
            ((BandwidthResult)testResult).BwrId = IdGenerator.generate(testResult.TimeInfoOnStart, testResult.GUID);
            ((BandwidthResult)testResult).MeasurementBytes = (int)((TestTCPGenericFixedSize)test).payloadsize;
            ((BandwidthResult)testResult).TestSockets = ((TestTCPGeneric) test).testSockets;
            // Size-based tests have no known duration, so reportCount is 1. Progress comes from
            // bytes rather than report counts.
            reportCount = 1;
            reportingInterval = (int)((TestTCPGeneric)test).reportingInterval;
        }
        else if (testType == TestEnum.TEST_TCPPING) {
            testResult = new LatencyResult(projectId, settings.getGuid());
            testResult.TimeInfoOnStart = TimeServer.getTimeInfo();
            ((LatencyResult)testResult).LtrId = IdGenerator.generate(testResult.TimeInfoOnStart, testResult.GUID);
            ((LatencyResult)testResult).Pings = ((TestTCPPing)test).count;
            ((LatencyResult)testResult).Pause = ((TestTCPPing)test).sleep;
            // The planned length is count times pause. For example, 10 pings with a 500 ms pause
            // gives 5000 ms, and reportCount 10 is the progress denominator in reportPingTime.
            measureLength = ((TestTCPPing)test).count * ((TestTCPPing)test).sleep;
            reportCount = ((TestTCPPing)test).count;
            pingSleep = ((TestTCPPing)test).sleep;
        }
        else if (testType == TestEnum.TEST_FTPDOWNPERIOD || testType == TestEnum.TEST_FTPUPPERIOD) {
            testResult = new BandwidthResult(projectId, settings.getGuid());
            testResult.TimeInfoOnStart = TimeServer.getTimeInfo();
            ((BandwidthResult)testResult).BwrId = IdGenerator.generate(testResult.TimeInfoOnStart, testResult.GUID);
            ((BandwidthResult)testResult).TestSockets = 1;
            // Only the period tests carry a duration, and each direction keeps it in its own
            // class, hence the two casts.
            if (testType == TestEnum.TEST_FTPDOWNPERIOD) {
                measureLength = ((TestFTPDownloadPeriod) test).duration;
            }
            else if (testType == TestEnum.TEST_FTPUPPERIOD) {
                measureLength = ((TestFTPUploadPeriod) test).duration;
            }
            ((BandwidthResult)testResult).MeasurementLength = (int)measureLength;
            // Same derivation as the TCP duration case. For example, a 15000 ms period at 1000 ms
            // gives 15 reports.
            reportCount = (int)(measureLength / ((TestFTPGeneric) test).reportingInterval);
            reportingInterval = ((TestFTPGeneric) test).reportingInterval;
        }
        else if (testType == TestEnum.TEST_FTPDOWNFILESIZE || testType == TestEnum.TEST_FTPUPFILESIZE) {
            testResult = new BandwidthResult(projectId, settings.getGuid());
            testResult.TimeInfoOnStart = TimeServer.getTimeInfo();
            ((BandwidthResult)testResult).BwrId = IdGenerator.generate(testResult.TimeInfoOnStart, testResult.GUID);
            ((BandwidthResult)testResult).TestSockets = 1;
            // The byte target comes from the direction-specific class. reportFtpLocalStats later
            // divides by the same fileSize for progress.
            if (testType == TestEnum.TEST_FTPDOWNFILESIZE) {
                ((BandwidthResult)testResult).MeasurementBytes = ((TestFTPDownloadFilesize) test).fileSize;
            }
            else if (testType == TestEnum.TEST_FTPUPFILESIZE) {
                ((BandwidthResult)testResult).MeasurementBytes = ((TestFTPUploadFilesize) test).fileSize;
            }
            reportCount = 1;
            reportingInterval = ((TestFTPGeneric) test).reportingInterval;
        }
        else if (testType == TestEnum.TEST_UDP_FIXEDSENDDATA || testType == TestEnum.TEST_UDP_FIXEDRECEIVEDATA || testType == TestEnum.TEST_UDP_FIXEDTIMEFRAME) {
            testResult = new UdpThroughputResult(projectId, settings.getGuid());
            testResult.TimeInfoOnStart = TimeServer.getTimeInfo();
            ((UdpThroughputResult)testResult).UdpId = IdGenerator.generate(testResult.TimeInfoOnStart, testResult.GUID);
            UDPPackageDefinition pkgDown = ((TestUDPFixedGeneric) test).pkgDown;
            UDPPackageDefinition pkgUp = ((TestUDPFixedGeneric)test).pkgUp;
            // Each present package definition sets that side's interval and size. Uplink
            // overwrites Downlink, and when both exist the direction becomes Simultaneous.
            if (pkgDown != null) {
                clientPackageInterval = pkgDown.pkgInterval;
                ((UdpThroughputResult)testResult).MeasurementPackageSizeClient = pkgDown.pkgSize;
                ((UdpThroughputResult)testResult).MeasurementDirection = MeasurementDirections.Downlink;
            }
            if (pkgUp != null) {
                serverPackageInterval = pkgUp.pkgInterval;
                ((UdpThroughputResult)testResult).MeasurementPackageSizeServer = pkgUp.pkgSize;
                ((UdpThroughputResult)testResult).MeasurementDirection = MeasurementDirections.Uplink;
            }
            if (pkgUp != null && pkgDown != null) {
                ((UdpThroughputResult)testResult).MeasurementDirection = MeasurementDirections.Simultaneous;
            }
            // A zero interval would divide by zero in the step totals below, so 1000 ms is used
            // there. The raw intervals stay 0 for the workers and saveResult.
            clientPackageIntervalMs = clientPackageInterval;
            if (clientPackageIntervalMs == 0) clientPackageIntervalMs = 1000;
            serverPackageIntervalMs = serverPackageInterval;
            if (serverPackageIntervalMs == 0) serverPackageIntervalMs = 1000;
            // Fixed-data UDP tests record the expected package counts, which reportUDPLocalStats
            // and reportUDPRemoteStats divide by for progress.
            if (testType == TestEnum.TEST_UDP_FIXEDRECEIVEDATA || testType == TestEnum.TEST_UDP_FIXEDSENDDATA) {
                ((UdpThroughputResult)testResult).MeasurementPackagesClient = ((TestUDPGenericFixedData) test).packageCntDown;
                ((UdpThroughputResult)testResult).MeasurementPackagesServer = ((TestUDPGenericFixedData) test).packageCntUp;
            }
            else if (testType == TestEnum.TEST_UDP_FIXEDTIMEFRAME) {
                long clientLength = ((TestUDPFixedTimeframe) test).timeframeDown;
                long serverLength = ((TestUDPFixedTimeframe) test).timeframeUp;
                ((UdpThroughputResult)testResult).MeasurementLengthClient = clientLength;
                ((UdpThroughputResult)testResult).MeasurementLengthServer = serverLength;
                // The worker's sample count is the timeframe divided by the raw interval. For
                // example, 10000 ms at 500 ms gives 20 samples. A side without packages keeps
                // interval 0 and skips the division.
                if (clientPackageInterval > 0) {
                    clientReportCount = (int)clientLength / clientPackageInterval;
                }
                if (serverPackageInterval > 0) {
                    serverReportCount = (int)serverLength / serverPackageInterval;
                }
                // These step totals divide the count of progress reports. For example, 10000 ms
                // with the 1000 ms fallback gives 10 steps, so the fifth report shows 0.5.
                clientTotalSteps = (int) (clientLength / clientPackageIntervalMs);
                serverTotalSteps = (int) (serverLength / serverPackageIntervalMs);
            }
        }
        // Sets the direction for every BandwidthResult type. UDP direction was already chosen
        // above from the package definitions.
        if (testType == TestEnum.TEST_TCPDOWNLOAD || testType == TestEnum.TEST_TCPDOWNLOAD_SIZE || testType == TestEnum.TEST_FTPDOWNFILESIZE || testType == TestEnum.TEST_FTPDOWNPERIOD) {
            ((BandwidthResult)testResult).MeasurementDirection = MeasurementDirections.Downlink;
        }
        else if (testType == TestEnum.TEST_TCPUPLOAD || testType == TestEnum.TEST_TCPUPLOAD_SIZE || testType == TestEnum.TEST_FTPUPFILESIZE || testType == TestEnum.TEST_FTPUPPERIOD) {
            ((BandwidthResult)testResult).MeasurementDirection = MeasurementDirections.Uplink;
        }

        // Guards later divisions. A ping test with zero count would give reportCount 0, and 0 here
        // would make progress infinite, so both are raised to 1.
        if (measureLength < 1) measureLength = 1;
        if (reportCount < 1) reportCount = 1;

        // Clears answers given for an earlier test, so addAnswer calls must follow startTest.
        questionAnswers = new ArrayList<>();
        testResult.MeasurementType = measurementType;
        // Start snapshots are taken now. testReportState takes them again when the test actually
        // begins, so these values remain only if that state never arrives.
        testResult.BatteryInfoOnStart = batteryController.getBatteryInfo();
        testResult.LocationInfoOnStart = locationController.getLastLocationInfo();
        testResult.MemoryInfoOnStart = DeviceController.getMemoryInfo(context);
        testResult.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
        testResult.TrafficInfoOnStart = DeviceController.getTrafficInfo();
        testResult.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();
        testResult.DeviceInfo = DeviceController.getDeviceInfo(context);
        // The end state advances with each detailed and test state callback. If the test fails, it
        // shows how far the test got.
        testResult.TestEndState = SpeedtestEndStates.ConnectingToControlServer;
        // This object is passed as the engine listener, and createEngine also attaches it as the
        // listener of the wrapped test. If createEngine returns null, nothing starts and no
        // callback will arrive.
        engine = createEngine(new TestInterface[] {test}, this, tcpPort, measurementType, tls, false, timeout);
        if (engine != null) {
            engine.start();
        }
    }

    public void cancelTest() {
        // Passing false does not interrupt the task. It stops at its next cancellation check
        // between ping lines, and a cancelled AsyncTask gets onCancelled, which reports ABORTED,
        // instead of onPostExecute.
        if (icmpTask!=null) icmpTask.cancel(false);
        // engine.cancel runs on a new thread, but the caller waits for it through join, so
        // cancelTest returns only after cancel finishes. Exceptions from cancel are printed and
        // not rethrown.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (engine!=null) engine.cancel();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Called from runForegroundTests once the engine has the tests. The result's IP version
     * follows the control server's resolved address, and the test server address is chosen to
     * match that family.
     */
    private void updateServerInfo(TestInterface[] connectedTests) {
        ipVersion = getIpVersion(InsightCore.getInsightConfig().P3ST_CONTROL_SERVER());
        testResult.IpVersion = ipVersion;
        if (connectedTests != null && connectedTests.length > 0) {
            TestServer testServerInfo = connectedTests[0].getTestServer();
            if (testServerInfo != null) {
                testResult.Server = pickServerAddress(testServerInfo.ips);
            }
        }
    }

    /**
     * Uses a DNS lookup, which may block, and returns Unknown when the name does not resolve. Any
     * resolved address that is not Inet6Address counts as IPv4.
     */
    private IpVersions getIpVersion(String remoteServer) {
        InetAddress addr;
        try {
            addr = InetAddress.getByName(remoteServer);
        } catch (UnknownHostException e) {
            return IpVersions.Unknown;
        }
        boolean isIPv6 = addr instanceof Inet6Address;
        return isIPv6 ? IpVersions.IPv6 : IpVersions.IPv4;
    }

    /**
     * Returns the first entry whose resolved family matches ipVersion. It returns an empty string
     * when strings is null, empty, or holds no match. Unknown is treated like IPv4, and entries
     * that fail to resolve are skipped.
     */
    private String pickServerAddress(String[] strings) {
        if (strings == null) return "";
        String maybeServer = "";
        for (String maybe : strings) {
            InetAddress inetAddress;
            try {
                inetAddress = InetAddress.getByName(maybe);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                continue;
            }
            if (ipVersion == IpVersions.IPv6) {
                if (inetAddress instanceof Inet6Address) {
                    maybeServer = maybe;
                    break;
                }
            } else if (inetAddress instanceof Inet4Address) {
                maybeServer = maybe;
                break;
            }
        }
        return maybeServer;
    }

    /**
     * Copies the caller-set metadata and answers onto the result, then stores it under a file type
     * chosen by its class. UDP results first have their per-slot statistics computed here.
     */
    private void saveResult() {
        if (testResult == null) return;
        testResult.Meta = meta;
        testResult.CampaignId = campaignId;
        testResult.SequenceID = sequenceId;
        testResult.CustomerID = customerId;
        testResult.IMEI = imei;
        testResult.IMSI = imsi;
        // Snapshots the current answers. Later addAnswer calls do not change this result.
        testResult.QuestionAnswerList = questionAnswers.toArray(new QuestionAnswerPair[questionAnswers.size()]);
        testResult.QuestionnaireName = StringUtils.getCleanString(testName);
        // The branch order matters only if one result class extends another. A result that matches
        // none of the three is not stored.
        if (testResult instanceof BandwidthResult) {
            InsightCore.getDatabaseHelper().addResult(FileTypes.BWR, testResult);
        } else if (testResult instanceof LatencyResult) {
            InsightCore.getDatabaseHelper().addResult(FileTypes.LTR, testResult);
        } else if (testResult instanceof UdpThroughputResult) {
            //add client slots
            ArrayList<MeasurementPointUdpThroughput> clientSlots = new ArrayList<>();
            // Builds one point per client slot. Each slot looks up the radio and Wi-Fi samples
            // nearest its start offset and is stamped with its end offset. With a 500 ms interval,
            // slot 0 looks near 0 and is stamped 500, and slot 1 looks near 500 and is stamped
            // 1000.
            int time = 0;
            for(int i=0; i< udpClientSlots.size();i++) {
                RadioInfo nearestRadioInfo = SpeedtestResultFactory.getNearestRadioInfo(time, clientPackageInterval, udpClientRadioInfos);
                WifiInfo nearestWifiInfo = SpeedtestResultFactory.getNearestWifiInfo(time, clientPackageInterval, udpClientWifiInfos);

                ProgressUDPStatusSlot slot = udpClientSlots.get(i);
                time += clientPackageInterval;
                clientSlots.add(SpeedtestResultFactory.createUdpThroughputPoint(slot.firstPkgTime, slot.lastPkgTime, ((UdpThroughputResult)testResult).MeasurementPackageSizeClient, slot.pkgsReceived, slot.jitterSum, slot.jitterPkgCnt, nearestRadioInfo, nearestWifiInfo, time));
            }
            ((UdpThroughputResult)testResult).calculateClientStats(clientSlots);
            //add server slots
            ArrayList<MeasurementPointUdpThroughput> serverSlots = new ArrayList<>();
            // Same pass for the server slots, restarting the time offset at 0 and using the server
            // interval and server sample lists.
            time = 0;
            for(int i=0; i< udpServerSlots.size();i++) {
                RadioInfo nearestRadioInfo = SpeedtestResultFactory.getNearestRadioInfo(time, serverPackageInterval, udpServerRadioInfos);
                WifiInfo nearestWifiInfo = SpeedtestResultFactory.getNearestWifiInfo(time, serverPackageInterval, udpServerWifiInfos);

                ProgressUDPStatusSlot slot = udpServerSlots.get(i);
                time += serverPackageInterval;
                serverSlots.add(SpeedtestResultFactory.createUdpThroughputPoint(slot.firstPkgTime, slot.lastPkgTime, ((UdpThroughputResult)testResult).MeasurementPackageSizeServer, slot.pkgsReceived, slot.jitterSum, slot.jitterPkgCnt, nearestRadioInfo, nearestWifiInfo, time));
            }
            ((UdpThroughputResult)testResult).calculateServerStats(serverSlots);
            InsightCore.getDatabaseHelper().addResult(FileTypes.UTR, testResult);
        }

    }

    /**
     * Wraps the one given test in the engine-side test class for its type and registers this
     * object as its listener. The port, TLS, IPv6 and timeout settings apply to the whole engine.
     */
    private SpeedtestEngine createEngine(TestInterface[] tests, EngineListener listener, int port, MeasurementTypes measurementType, boolean https, boolean v6, int timeout) {
        EngineConfig config = new EngineConfig();
        config.controlServer = InsightCore.getInsightConfig().P3ST_CONTROL_SERVER();
        config.useTls = https;
        config.useIpv6 = v6;
        config.timeout = timeout;
        config.tcpPort = port;
        // There is a single foreground slot, and each loop pass writes index 0, so with several
        // tests only the last one stays. startTest passes exactly one test.
        config.foregroundTests = new EngineTest[1];
        for (TestInterface test : tests) {
            if (test.getTestType() == TestEnum.TEST_TCPDOWNLOAD || test.getTestType() == TestEnum.TEST_TCPDOWNLOAD_SIZE || test.getTestType() == TestEnum.TEST_TCPUPLOAD || test.getTestType() == TestEnum.TEST_TCPUPLOAD_SIZE) {
                config.foregroundTests[0] = new TcpEngineTest((TestTCPGeneric) test, this);
            }
            else if (test.getTestType() == TestEnum.TEST_TCPPING) {
                config.foregroundTests[0] = new TcpPingEngineTest((TestTCPPing) test, this);
            }
            else if (test.getTestType() == TestEnum.TEST_FTPDOWNFILESIZE || test.getTestType() == TestEnum.TEST_FTPDOWNPERIOD || test.getTestType() == TestEnum.TEST_FTPUPFILESIZE || test.getTestType() == TestEnum.TEST_FTPUPPERIOD) {
                // The FTPS types switch the test object itself to explicit TLS on the control
                // connection and private data protection before it is wrapped.
                if (measurementType == MeasurementTypes.FTPS_FD || measurementType == MeasurementTypes.FTPS_FT) {
                    ((TestFTPGeneric)test).controlEncryption = TestFTPGeneric.FtpControlEncryptionType.EXPLICIT;
                    ((TestFTPGeneric)test).dataEncryption = TestFTPGeneric.FtpDataChannelProtectionLevel.PRIVATE;
                }
                config.foregroundTests[0] = new FtpEngineTest((TestFTPGeneric) test, this);
            }
            else if (test.getTestType() == TestEnum.TEST_UDP_FIXEDRECEIVEDATA || test.getTestType() == TestEnum.TEST_UDP_FIXEDSENDDATA || test.getTestType() == TestEnum.TEST_UDP_FIXEDTIMEFRAME) {
                UdpFixedEngineTest p3Test = new UdpFixedEngineTest((TestUDPFixedGeneric) test, this);
                // The engine test receives one package interval. The downlink interval takes
                // precedence over uplink, and 1000 ms is used when neither definition exists.
                int interval = 1000;
                UDPPackageDefinition pkgDown = ((TestUDPFixedGeneric) test).pkgDown;
                UDPPackageDefinition pkgUp = ((TestUDPFixedGeneric)test).pkgUp;
                if (pkgDown != null) {
                    interval = pkgDown.pkgInterval;
                }
                else if (pkgUp != null) {
                    interval = pkgUp.pkgInterval;
                }
                p3Test.setPackageInterval(interval);
                config.foregroundTests[0] = p3Test;
            }
        }
        return new SpeedtestEngine(config, listener);
    }

    public boolean hasDataConnection() {
        return InsightCore.getRadioController().hasDataConnection();
    }

    /**
     * Read when the next engine is created, so it affects only tests started afterwards.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Convenience overloads. Five arguments mean no criteria and saving the result. Six arguments
     * mean saving the result.
     */
    public void startIcmpPingTest(String remoteServer, int pings, int interval, int deadline, int packageSize, boolean useCriteria) {
        startIcmpPingTest(remoteServer, pings, interval, deadline, packageSize, useCriteria, true);
    }

    /**
     * Clears answers for the new test and runs the ping task on the shared thread-pool executor,
     * so it runs in parallel with other AsyncTasks instead of queueing behind them. The test flag
     * decides whether the result is saved.
     */
    public void startIcmpPingTest(String remoteServer, int pings, int interval, int deadline, int packageSize, boolean useCriteria, boolean test) {
        questionAnswers = new ArrayList<>();
        icmpTask = new IcmpPingTask(remoteServer, pings, interval, deadline, packageSize, useCriteria, test).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void startIcmpPingTest(String remoteServer, int pings, int interval, int deadline, int packageSize) {
        startIcmpPingTest(remoteServer, pings, interval, deadline, packageSize, false);
    }

    /**
     * Runs the system ping tool against one or more candidate servers until one gives a reply. It
     * builds a LatencyResult from the parsed output and updates per-server success statistics
     * stored in settings.
     */
    private class IcmpPingTask extends AsyncTask<Void, Void, LatencyResult> {

        private String remoteServer;
        private int pings;
        private int interval;
        private int deadline;
        private int packageSize;
        /**
         * Candidate servers from settings. They are used in their stored order only when the
         * criteria type is NoChange.
         */
        private String[] availableAddresses;
        private boolean useCriteria;
        /**
         * Criteria type read from settings when the task is built. It also decides how AirportCode
         * is filled, even when useCriteria is false.
         */
        private LtrCriteriaTypes icmpCriteria;
        /**
         * When false, the result becomes testResult but is not stored in the database.
         */
        private boolean test;

        /**
         * Runs on the caller's thread, so the CONNECT status reaches the listener before the
         * background work starts.
         */
        public IcmpPingTask(String remoteServer, int pings, int interval, int deadline, int packageSize, boolean useCriteria, boolean test) {
            this.remoteServer = remoteServer;
            this.pings = pings;
            this.interval = interval;
            this.deadline = deadline;
            this.packageSize = packageSize;
            this.useCriteria = useCriteria;
            this.test = test;

            // Intervals below 200 ms are raised to 200.
            if (this.interval < 200) this.interval = 200;

            // The third argument is the expected length, given as ping count times deadline. For
            // example, 10 pings with a 1000 ms deadline gives 10000.
            if (listener != null) {
                listener.onTestStatusChanged(SpeedtestEngineStatus.CONNECT, SpeedtestEngineError.OK, pings * this.deadline);
            }

            InsightSettings insightSettings = InsightCore.getInsightSettings();
            availableAddresses = insightSettings.getIcmpPingServers();
            // valueOf throws IllegalArgumentException if the stored name does not match a
            // constant, so the stored type must be an exact constant name.
            icmpCriteria = LtrCriteriaTypes.valueOf(insightSettings.getLtrCriteriaType());
        }

        /**
         * Returns the ordered list of servers to try. It starts with one default entry per
         * available address, swaps in stored statistics for matching addresses, then orders the
         * list by the criteria type. The CTItem type ignores all of that and tries only
         * CTItemServer.
         */
        private List<LtrCriteria> buildCriteriaList(String[] availableAddresses, LtrCriteriaTypes icmpCriteria, String CTItemServer) {
            List<LtrCriteria> criterias = new LinkedList<>();
            List<LtrCriteria> result = new LinkedList<>();
            // retrieve previous settings
            InsightSettings insightSettings = InsightCore.getInsightSettings();
            Set<String> storedCriteriasInJson = insightSettings.getLtrCriteriaSet();
            List<LtrCriteria> storedCriterias = new LinkedList<>();
            // Stored entries that fail to parse are skipped, and so are entries whose address is
            // no longer available.
            if (storedCriteriasInJson != null) {
                for (String json : storedCriteriasInJson) {
                    LtrCriteria parsed = JsonUtils.fromJson(json, LtrCriteria.class);
                    if (parsed != null) {
                        storedCriterias.add(parsed);
                    }
                }
            }
            // build default criteria list
            for (String availableAddress : availableAddresses) {
                // Defaults start with zero counters, so new servers sort first under both
                // count-based orderings.
                LtrCriteria criteria = new LtrCriteria();
                criteria.address = availableAddress;
                criterias.add(criteria);
            }
            // replace settings from default list with previous settings
            for (LtrCriteria preparedCriteria : storedCriterias) {
                // Replaces by index, so the default list and availableAddresses must stay in step.
                // If an address appears twice, both positions get the same stored object.
                for (int i = 0; i < availableAddresses.length; i++) {
                    if (availableAddresses[i].equals(preparedCriteria.address)) {
                        criterias.set(i, preparedCriteria);
                    }
                }
            }
            // apply criteria in order to fetch next address
            switch (icmpCriteria) {
                // Ascending total attempts, so the least-tried server is tried first. For example,
                // counts 3, 0 and 5 are tried in the order 0, 3, 5.
                case TotalTests:
                    Collections.sort(criterias, new Comparator<LtrCriteria>() {
                        @Override
                        public int compare(LtrCriteria lhs, LtrCriteria rhs) {
                            return lhs.totalTests - rhs.totalTests;
                        }
                    });
                    result = new LinkedList<>(criterias);
                    break;
                // Ascending successful runs, so servers with the fewest successes come first.
                case FullSuccessful:
                    Collections.sort(criterias, new Comparator<LtrCriteria>() {
                        @Override
                        public int compare(LtrCriteria lhs, LtrCriteria rhs) {
                            return lhs.successfulTests - rhs.successfulTests;
                        }
                    });
                    result = new LinkedList<>(criterias);
                    break;
                // Shuffles with a time-seeded generator, so the order differs on every run.
                case Random:
                    Collections.shuffle(criterias, new Random(System.nanoTime()));
                    result = new LinkedList<>(criterias);
                    break;
                // Keeps the available-address order, with stored statistics swapped in.
                case NoChange:
                    result = criterias;
                    break;
                // Drops every other candidate and uses only the given server. The entry is new, so
                // its counters start at 0 and are never read back from settings.
                case CTItem:
                    criterias.clear();
                    LtrCriteria criteria = new LtrCriteria();
                    criteria.address = CTItemServer;
                    criterias.add(criteria);
                    result = criterias;
                    break;
                // Any other type leaves result as an empty list. runIcmpTest then makes no attempt
                // and returns null, which handleResult reports as ABORTED.
                default:
                    break;
            }
            return result;
        }

        /**
         * Replaces the whole stored set with the current list. buildCriteriaList reads it back by
         * parsing each string as JSON. Being a set, identical strings collapse to one entry.
         */
        private void saveCriteria(List<LtrCriteria> criterias) {
            Set<String> jsons = new HashSet<>();
            for (LtrCriteria criteria : criterias) {
                jsons.add(criteria.toString());
            }
            InsightCore.getInsightSettings().setLtrCriteriaSet(jsons);
        }

        /**
         * Runs on the AsyncTask worker thread. Everything below blocks while ping runs.
         */
        @Override
        protected LatencyResult doInBackground(Void... params) {
            return runIcmpTest(params);
        }

        /**
         * Tries each candidate in order. Every try counts as an attempt, and the first server with
         * at least one parsed reply ends the loop and is counted as a success. If every candidate
         * fails, the result from the last try is returned with Success false.
         */
        protected LatencyResult runIcmpTest(Void... params) {
            LatencyResult result = null;
            if (isCancelled()) return result;
            // Without criteria, only the given remoteServer is pinged, exactly like the CTItem
            // type.
            List<LtrCriteria> allCriterias = useCriteria ? buildCriteriaList(availableAddresses, icmpCriteria, remoteServer) : buildCriteriaList(availableAddresses, LtrCriteriaTypes.CTItem, remoteServer);
            for (int i = 0; i < allCriterias.size(); i++) {

                // Two clocks: elapsedRealtime keeps counting while the device sleeps and
                // uptimeMillis does not, which is how DurationOverall and DurationOverallNoSleep
                // differ.
                long elapsed = SystemClock.elapsedRealtime();
                long elapsedNoSleep = SystemClock.uptimeMillis();
                LtrCriteria criteria = allCriterias.get(i);
                // Counted before the attempt, so a try that fails or throws still raises
                // totalTests.
                criteria.totalTests++;
                remoteServer = criteria.address;
                ArrayList<MeasurementPointLatency> fullMeasurementPoints = new ArrayList<>();
                // Each candidate gets a fresh result. Only the last one built is returned.
                result = new LatencyResult(projectId, settings.getGuid());
                result.BatteryInfoOnStart = batteryController.getBatteryInfo();
                result.LocationInfoOnStart = locationController.getLastLocationInfo();
                result.ScreenStateOnStart = DeviceController.getScreenState(context);
                result.MeasurementType = MeasurementTypes.IPING;
                result.TimeInfoOnStart = TimeServer.getTimeInfo();
                result.LtrId = IdGenerator.generate(result.TimeInfoOnStart, result.GUID);
                result.MemoryInfoOnStart = DeviceController.getMemoryInfo(context);
                result.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
                result.TrafficInfoOnStart = DeviceController.getTrafficInfo();
                result.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();
                result.DeviceInfo = DeviceController.getDeviceInfo(context);
                result.Pings = pings;
                result.Pause = interval;
                result.Server = remoteServer;
                boolean testSuccess = false;
                int successfulPings = 0;
                String command = "ping";
                // Uses the resolved numeric address so ping skips its own lookup. If resolution
                // fails, the name is passed unchanged to plain ping.
                String hostname = remoteServer;
                try {
                    // Handle ping command creation for IPv6 Addresses: use ping6 if the host resolves to an IPv6 address
                    InetAddress inetAddress = InetAddress.getByName(remoteServer);
                    hostname = inetAddress.getHostAddress();
                    boolean isIpv6 = inetAddress instanceof Inet6Address;
                    if (isIpv6) command = "ping6";
                }
                catch (UnknownHostException ex) {
                    ex.printStackTrace();
                }
                // ping takes seconds. For example, a 200 ms interval gives 0.2 and a 1000 ms
                // deadline gives 1.0.
                double i_sec = interval;
                i_sec = i_sec / 1000;
                double w_sec = deadline;
                w_sec = w_sec / 1000;
                // With 10 pings of 56 bytes, this gives ping -i 0.2 -W 1.0 -c 10 -s 56 followed by
                // the host.
                String pingCommandLine = command + " -i " + i_sec + " -W " + w_sec + " -c " + pings + " -s " + packageSize + " " + hostname;
                Process process = null;
                try {
                    if (listener != null) {
                        listener.onTestStatusChanged(SpeedtestEngineStatus.PING, SpeedtestEngineError.OK, pings * deadline);
                    }
                    // exec splits the line on spaces, which is why a resolved numeric host is
                    // preferred over a name.
                    process = Runtime.getRuntime().exec(pingCommandLine);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    int pingCount = 0;
                    String line;
                    // skip the header line of the ping output
                    reader.readLine();
                    // Delta is measured from this point, after the header line, not from process
                    // start.
                    long start = SystemClock.elapsedRealtime();
                    // Reads exactly pings lines. Once ping exits, readLine returns null and the
                    // remaining iterations add points without an Rtt.
                    while (pingCount < pings) {
                        // A cancel is only noticed between lines. Returning here makes AsyncTask
                        // call onCancelled, and the finally block still destroys the process.
                        if (isCancelled()) {
                            reader.close();
                            return null;
                        }
                        line = reader.readLine();
                        MeasurementPointLatency measurementPoint = new MeasurementPointLatency();
                        long end = SystemClock.elapsedRealtime();
                        // Delta is ms since the first reply line was awaited, so reply k is
                        // stamped about k times the interval.
                        measurementPoint.Delta = end - start;
                        RadioInfo radioInfo = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
                        measurementPoint.ConnectionType = radioInfo.ConnectionType;
                        measurementPoint.NetworkType = radioInfo.NetworkType;
                        measurementPoint.NrAvailable = radioInfo.NrAvailable;
                        measurementPoint.NrState = radioInfo.NrState;
                        measurementPoint.RxLev = radioInfo.RXLevel;
                        if (line != null) {
                            if (line.length() > 0) {
                                // A reply such as eight words ending in time=12.3 ms gives idx 6,
                                // so the token time=12.3 yields Rtt 12. A nine-word reply gives
                                // idx 7. Any other shape, such as a timeout or summary line,
                                // leaves Rtt unset.
                                String[] items = line.split(" ");
                                int idx = -1;
                                if (items.length == 8 || items.length == 9) {
                                    idx = items.length - 2;
                                }
                                // A token that fails to parse throws NumberFormatException. The
                                // outer catch logs it, which ends this server's reading loop.
                                if (idx == 6 || idx == 7) {
                                    measurementPoint.Rtt = (int) Math.round(Double.parseDouble(items[idx].replace("time=", "")));
                                    successfulPings++;
                                    testSuccess = true;
                                    if (listener != null) {
                                        // The progress count comes before the increment below, so
                                        // the first reply reports 0 and, with 10 pings, the tenth
                                        // reports 0.9.
                                        int rtt = measurementPoint.Rtt == -1 ? 0 : measurementPoint.Rtt;
                                        listener.onPingProgress(((float) pingCount) / pings, rtt);
                                    }
                                }
                            }
                        }
                        // Every line read adds a point, including lines without an RTT, so loss
                        // shows up as points without a parsed value.
                        fullMeasurementPoints.add(measurementPoint);
                        pingCount++;
                    }
                    reader.close();
                } catch (Exception e) {
                    Log.e(logTag, "IcmpPingTask: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // On every path, a cancel and a failure included, ping ends and its pipes close.
                    if (process != null) process.destroy();
                }
                // The end state is Finish even when no reply was parsed. Success carries the
                // outcome.
                result.TestEndState = SpeedtestEndStates.Finish;
                result.TestErrorReason = SpeedtestEngineError.OK;
                result.Success = testSuccess;
                result.SuccessfulPings = successfulPings;
                // Statistics are computed only when points exist. calcRatShare reads the points
                // that calculateStats stored.
                if (fullMeasurementPoints.size() > 0) {
                    result.calculateStats(fullMeasurementPoints);
                    result.calcRatShare(result.MeasurementPoints);
                }
                result.BatteryInfoOnEnd = batteryController.getBatteryInfo();
                result.LocationInfoOnEnd = locationController.getLastLocationInfo();
                result.ScreenStateOnEnd = DeviceController.getScreenState(context);
                result.MemoryInfoOnEnd = DeviceController.getMemoryInfo(context);
                result.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
                result.TimeInfoOnEnd = TimeServer.getTimeInfo();
                result.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                result.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();
                result.DurationOverallNoSleep = SystemClock.uptimeMillis() - elapsedNoSleep;
                result.DurationOverall = SystemClock.elapsedRealtime() - elapsed;
                // Decided by the criteria type from settings, not by useCriteria. The CTItem type
                // uses the stored airport code, and any other type derives it from the last server
                // tried.
                result.AirportCode = icmpCriteria == LtrCriteriaTypes.CTItem ? airportCode : AirportCodeUtils.getAirportCode(remoteServer);
                // Stops at the first server with any parsed reply, so later candidates are neither
                // tried nor counted.
                if (testSuccess) {
                    criteria.successfulTests++;
                    break;
                }
            }
            // Replaces the stored statistics with this run's list, including the counters just
            // incremented. Without criteria, or when settings say CTItem, the stored set is left
            // as it was.
            if (useCriteria && icmpCriteria != LtrCriteriaTypes.CTItem) {
                saveCriteria(allCriterias);
            }
            // When the config asks for it, both location snapshots are replaced with empty
            // LocationInfo objects before the result leaves the task.
            if (InsightCore.getInsightConfig().CLEAR_LTR_LOCATION_INFO()) {
                if (result != null) {
                    result.LocationInfoOnStart = new LocationInfo();
                    result.LocationInfoOnEnd = new LocationInfo();
                }
            }
            return result;
        }

        /**
         * Runs on the main thread with the returned result. Null here means no server was tried,
         * which handleResult reports as ABORTED.
         */
        @Override
        protected void onPostExecute(LatencyResult result) {
            super.onPostExecute(result);
            handleResult(result);
        }

        /**
         * A cancelled task reaches this instead of onPostExecute, and any partial result is
         * dropped.
         */
        @Override
        protected void onCancelled(LatencyResult result) {
            handleResult(null);
        }

        /**
         * A non-null result becomes testResult for getResult and is saved only when test is true.
         * A null result leaves testResult unchanged.
         */
        protected void handleResult(LatencyResult result) {
            if (result != null) {
                testResult = result;
                if (test) {
                    saveResult();
                }
                if (listener != null) {
                    listener.onTestStatusChanged(SpeedtestEngineStatus.END, SpeedtestEngineError.OK, 0);
                }
            } else {
                if (listener != null) {
                    listener.onTestStatusChanged(SpeedtestEngineStatus.ABORTED, SpeedtestEngineError.OK, 0);
                }
            }
        }

    }

    /**
     * Maps engine errors onto the result's error reason. engineStateChanged then checks it on END
     * to decide between ERROR and END.
     */
    @Override
    public void engineReportMessage(EngineError error, String message) {
        this.testResult.TestErrorReason = SpeedtestResultFactory.toSpeedtestEngineError(error);
    }

    /**
     * Always declines background tests.
     */
    public boolean runBackgroundTests(EngineTest[] tests) {
        return false;
    }

    /**
     * Finishes the test on terminal states. It stops all sample workers, computes statistics for
     * ping and download tests, fills end snapshots where needed, saves unless aborted, and reports
     * the final status. For upload tests the statistics were already computed in the remote-stats
     * callbacks, and for UDP tests saveResult computes them.
     */
    @Override
    public void engineStateChanged(EngineState state) {
        // Locks on testResult, which reportPingTime also uses, so latency points cannot be added
        // while their statistics are computed. It throws if no test was started.
        synchronized (testResult) {
            // Only sets the stop flags and does not join, so a worker can still add one last
            // sample after this.
            if (state == EngineState.ERROR || state == EngineState.END || state == EngineState.ABORTED) {
                if (this.downloadWorker != null && downloadWorker.running) {
                    downloadWorker.running = false;
                }
                if (this.udpClientWorker != null && udpClientWorker.running) {
                    udpClientWorker.running = false;
                }
                if (this.udpServerWorker != null && udpServerWorker.running) {
                    udpServerWorker.running = false;
                }
            }
            // ABORTED skips statistics and saving altogether.
            if (state == EngineState.ERROR || state == EngineState.END) {
                if (testType == TestEnum.TEST_TCPPING) {
                    ((LatencyResult)testResult).calculateStats(latencyMeasurements);
                } else if (testType == TestEnum.TEST_TCPDOWNLOAD || testType == TestEnum.TEST_TCPDOWNLOAD_SIZE || testType == TestEnum.TEST_FTPDOWNFILESIZE || testType == TestEnum.TEST_FTPDOWNPERIOD) {
                    if (!downloadThroughputs.isEmpty()) {
                        // Rescales the last slot to the part of the duration it covers. For
                        // example, measureLength 10500 with a 1000 ms interval leaves 500 ms, so
                        // 62500 bytes becomes 62500 × 8 / 0.5 = 1,000,000 bits per second, and
                        // Delta becomes 10500.
                        if ((testType == TestEnum.TEST_TCPDOWNLOAD || testType == TestEnum.TEST_FTPDOWNPERIOD) && measureLength % reportingInterval != 0) {
                            MeasurementPointThroughput lastPoint = downloadThroughputs.get(downloadThroughputs.size() - 1);
                            double sec = measureLength % reportingInterval;
                            sec = sec / 1000;
                            lastPoint.ThroughputRate = (int) ((lastPoint.BytesTransmitted * 8) / sec);
                            lastPoint.Delta = measureLength;
                        } else if (testType == TestEnum.TEST_TCPDOWNLOAD_SIZE || testType == TestEnum.TEST_FTPDOWNFILESIZE) {
                            MeasurementPointThroughput lastPoint = downloadThroughputs.get(downloadThroughputs.size() - 1);
                            // Fixed-size downloads stretch the last slot by whatever the measured
                            // duration exceeds or falls short of the slot total. For example, 3400
                            // ms over 4 slots of 1000 gives −600, so the last slot counts as 0.4
                            // seconds.
                            long restInterval = ((BandwidthResult)testResult).MeasurementDuration - (downloadThroughputs.size() * reportingInterval);
                            double sec = reportingInterval + restInterval;
                            sec = sec / 1000;
                            lastPoint.ThroughputRate = (int) ((lastPoint.BytesTransmitted * 8) / sec);
                            lastPoint.Delta = ((BandwidthResult)testResult).MeasurementDuration;
                        }
                    }
                    ((BandwidthResult)testResult).calculateStats(downloadThroughputs);
                    ((BandwidthResult)testResult).BytesTransmitted = localBytesTransferred;
                }
            }

            // An engine error saves the result with end snapshots taken now and passes on the
            // recorded error reason.
            if (state == EngineState.ERROR) {
                testResult.BatteryInfoOnEnd = batteryController.getBatteryInfo();
                testResult.LocationInfoOnEnd = locationController.getLastLocationInfo();
                testResult.MemoryInfoOnEnd = DeviceController.getMemoryInfo(context);
                testResult.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
                testResult.TimeInfoOnEnd = TimeServer.getTimeInfo();
                testResult.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                testResult.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();
                saveResult();
                if (listener != null) {
                    listener.onTestStatusChanged(SpeedtestEngineStatus.ERROR, testResult.TestErrorReason, measureLength);
                }
            } else if (state == EngineState.END) {
                // END with a recorded error reason is reported and saved as a failure, even if
                // FINISHED had already set Success.
                if (testResult.TestErrorReason != SpeedtestEngineError.OK) {
                    testResult.BatteryInfoOnEnd = batteryController.getBatteryInfo();
                    testResult.LocationInfoOnEnd = locationController.getLastLocationInfo();
                    testResult.MemoryInfoOnEnd = DeviceController.getMemoryInfo(context);
                    testResult.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
                    testResult.TimeInfoOnEnd = TimeServer.getTimeInfo();
                    testResult.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                    testResult.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();
                    testResult.Success = false;
                    saveResult();
                    if (listener != null) {
                        listener.onTestStatusChanged(SpeedtestEngineStatus.ERROR, testResult.TestErrorReason, measureLength);
                    }
                } else {
                    // Clean END: the end snapshots were taken on FINISHED, so only the end state
                    // changes before saving.
                    testResult.TestEndState = SpeedtestEndStates.Finish;
                    saveResult();
                    if (listener != null) {
                        listener.onTestStatusChanged(SpeedtestEngineStatus.END, SpeedtestEngineError.OK, measureLength);
                    }
                }
            } else if (state == EngineState.ABORTED) {
                // An aborted test is not saved, and the listener receives only the ABORTED status.
                if (listener != null) {
                    listener.onTestStatusChanged(SpeedtestEngineStatus.ABORTED, SpeedtestEngineError.OK, measureLength);
                }
            }
        }
    }

    /**
     * Engine configuration updates are ignored.
     */
    @Override
    public void engineUpdateConfig(EngineConfig config) {

    }

    /**
     * Tracks the control-server handshake. Time spent connecting is measured from
     * CONTROL_CONNECTING to CONTROL_REQUEST.
     */
    @Override
    public void engineReportDetailedState(EngineDetailedState state) {
        if (state == EngineDetailedState.CONTROL_CONNECTING) {
            testResult.TestEndState = SpeedtestEndStates.ConnectingToControlServer;
            if (listener != null) {
                listener.onTestStatusChanged(SpeedtestEngineStatus.CONNECT_CONTROL, SpeedtestEngineError.OK, measureLength);
            }
            controlConnectStart = SystemClock.elapsedRealtime();
        }
        else if (state == EngineDetailedState.CONTROL_REQUEST) {
            testResult.TestEndState = SpeedtestEndStates.ConnectedToControlServer;
            if (listener != null) {
                listener.onTestStatusChanged(SpeedtestEngineStatus.REQUEST, SpeedtestEngineError.OK, measureLength);
            }
            long elapsedReal = SystemClock.elapsedRealtime();
            // For example, a CONTROL_CONNECTING at 1000 and a CONTROL_REQUEST at 1350 give 350 ms.
            testResult.ConnectingTimeControlServer = elapsedReal - controlConnectStart;
        }
    }

    /**
     * Called when the engine is ready to run its tests. It only uses the tests to record the
     * server address and IP version, then agrees to run them.
     */
    @Override
    public boolean runForegroundTests(EngineTest[] tests) {
        TestInterface[] connectedTests = new TestInterface[tests.length];
        for (int i=0; i<tests.length; i++) {
            EngineTest test = tests[i];
            connectedTests[i] = test.getTest();
        }
        updateServerInfo(connectedTests);
        return true;
    }

    /**
     * FTP keep-alive timings are not recorded.
     */
    @Override
    public void reportFtpNOOP(TestFTPGeneric test, long duration) {}

    /**
     * Same mapping as engineReportMessage. The latest error reported from either source wins.
     */
    @Override
    public void testReportError(TestInterface test, EngineError error, String message) {
        this.testResult.TestErrorReason = SpeedtestResultFactory.toSpeedtestEngineError(error);
    }

    /**
     * Maps test lifecycle states onto end states, connection timings and listener status. It also
     * restamps the start snapshots when the test actually begins, which is RUNNING for TCP ping
     * and SETUP_SOCKETS for every other type. For uploads and UDP it starts the sample workers on
     * RUNNING, and for UDP it waits for them on FINISHED.
     */
    @Override
    public void testReportState(TestInterface test, TestReportState state) {
        TestEnum testEnum = test.getTestType();
        if (state == TestReportState.CONNECT) {
            testResult.TestEndState = SpeedtestEndStates.ConnectingToTestServer;
            if (listener != null) {
                listener.onTestStatusChanged(SpeedtestEngineStatus.CONNECT, SpeedtestEngineError.OK, measureLength);
            }
            testConnectStart = SystemClock.elapsedRealtime();
        }
        // Time from CONNECT to REGISTER. The listener is used without a check because the
        // constructor forbids null.
        if (state == TestReportState.REGISTER) {
            testResult.TestEndState = SpeedtestEndStates.ConnectedToTestServer;
            long elapsedReal = SystemClock.elapsedRealtime();
            testResult.ConnectingTimeTestServerControl = elapsedReal - testConnectStart;
            listener.onTestStatusChanged(SpeedtestEngineStatus.REGISTER, SpeedtestEngineError.OK, measureLength);
        }
        // Start time for ConnectingTimeTestServerSockets, which is closed on RUNNING.
        if (state == TestReportState.SETUP_SOCKETS) {
            socketSetupStart = SystemClock.elapsedRealtime();
        }
        if (state == TestReportState.RUNNING) {
            long elapsedReal = SystemClock.elapsedRealtime();
            testResult.ConnectingTimeTestServerSockets = elapsedReal - socketSetupStart;
            if (this.listener != null) {
                listener.onTestStatusChanged(SpeedtestEngineStatus.RUN, SpeedtestEngineError.OK, measureLength);
            }
        }
        else if (state == TestReportState.FINISHED) {
            // Marks success and takes the end snapshots. engineStateChanged may still turn this
            // into a failure if an error reason was recorded.
            testResult.Success = true;
            testResult.TimeInfoOnEnd = TimeServer.getTimeInfo();
            testResult.BatteryInfoOnEnd = batteryController.getBatteryInfo();
            testResult.LocationInfoOnEnd = locationController.getLastLocationInfo();
            testResult.MemoryInfoOnEnd = DeviceController.getMemoryInfo(context);
            testResult.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
            testResult.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
            testResult.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();
            testResult.TestEndState = SpeedtestEndStates.TestEnd;
        }
        // TCP ping restamps its start data, including a new LtrId, once pinging runs. Its other
        // states only use the shared handling above.
        if (testEnum == TestEnum.TEST_TCPPING) {
            if (state == TestReportState.RUNNING) {
                testResult.TestEndState = SpeedtestEndStates.TestStart;
                testResult.TimeInfoOnStart = TimeServer.getTimeInfo();
                testResult.BatteryInfoOnStart = batteryController.getBatteryInfo();
                testResult.LocationInfoOnStart = locationController.getLastLocationInfo();
                testResult.MemoryInfoOnStart = DeviceController.getMemoryInfo(context);
                testResult.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
                testResult.TrafficInfoOnStart = DeviceController.getTrafficInfo();
                testResult.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();
                testResult.DeviceInfo = DeviceController.getDeviceInfo(context);
                ((LatencyResult)testResult).LtrId = IdGenerator.generate(testResult.TimeInfoOnStart, testResult.GUID);
            }
        } else if (state == TestReportState.SETUP_SOCKETS) {
            // Other types restamp start data when sockets are set up, so the start time excludes
            // the control handshake but includes socket setup.
            testResult.TestEndState = SpeedtestEndStates.TestStart;
            testResult.TimeInfoOnStart = TimeServer.getTimeInfo();
            testResult.BatteryInfoOnStart = batteryController.getBatteryInfo();
            testResult.LocationInfoOnStart = locationController.getLastLocationInfo();
            testResult.MemoryInfoOnStart = DeviceController.getMemoryInfo(context);
            testResult.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
            testResult.TrafficInfoOnStart = DeviceController.getTrafficInfo();
            testResult.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();
            testResult.DeviceInfo = DeviceController.getDeviceInfo(context);
            if (this.listener != null) {
                listener.onTestStatusChanged(SpeedtestEngineStatus.INIT, SpeedtestEngineError.OK, measureLength);
            }
        } else {
            // Upload tests get a sampler because their per-slot data arrives later from the server
            // and must be matched to radio state by offset. Downloads read radio state directly in
            // each local report.
            if (testEnum == TestEnum.TEST_TCPUPLOAD || testEnum == TestEnum.TEST_TCPUPLOAD_SIZE) {
                if (state == TestReportState.RUNNING) {
                    // reportCount sets how many samples the counted loop takes. The fixed-size
                    // upload ignores it and runs until stopped.
                    downloadWorker = new SampleWorker(testEnum, reportCount, reportingInterval, downloadRadioInfos, downloadWifiInfos);
                    downloadWorker.start();
                }
            } else if (testEnum == TestEnum.TEST_FTPUPFILESIZE || testEnum == TestEnum.TEST_FTPUPPERIOD) {
                if (state == TestReportState.RUNNING) {
                    downloadWorker = new SampleWorker(testEnum, reportCount, reportingInterval, downloadRadioInfos, downloadWifiInfos);
                    downloadWorker.start();
                }
            }
            else if (testEnum == TestEnum.TEST_UDP_FIXEDRECEIVEDATA || testEnum == TestEnum.TEST_UDP_FIXEDSENDDATA || testEnum == TestEnum.TEST_UDP_FIXEDTIMEFRAME) {
                // One sampler for each direction that has packages, each at that direction's
                // package interval.
                if (state == TestReportState.RUNNING) {
                    UDPPackageDefinition pkgDown = ((TestUDPFixedGeneric) test).pkgDown;
                    UDPPackageDefinition pkgUp = ((TestUDPFixedGeneric)test).pkgUp;
                    if (pkgDown != null) {
                        udpClientWorker = new SampleWorker(testEnum, clientReportCount, clientPackageInterval, udpClientRadioInfos, udpClientWifiInfos);
                        udpClientWorker.start();
                    }
                    if (pkgUp != null) {
                        udpServerWorker = new SampleWorker(testEnum, serverReportCount, serverPackageInterval, udpServerRadioInfos, udpServerWifiInfos);
                        udpServerWorker.start();
                    }
                }
                else if (state == TestReportState.FINISHED) {
                    // Fixed-data tests must have running cleared first, or join would wait forever
                    // on the open-ended loop. Timeframe tests are joined as they are, so this
                    // waits for their counted sampling to finish before the slots are used.
                    if (udpClientWorker != null && udpClientWorker.running) {
                        try {
                            if (test.getTestType() == TestEnum.TEST_UDP_FIXEDSENDDATA || test.getTestType() == TestEnum.TEST_UDP_FIXEDRECEIVEDATA) {
                                udpClientWorker.running = false;
                            }
                            udpClientWorker.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (udpServerWorker != null && udpServerWorker.running) {
                        try {
                            if (test.getTestType() == TestEnum.TEST_UDP_FIXEDSENDDATA || test.getTestType() == TestEnum.TEST_UDP_FIXEDRECEIVEDATA) {
                                udpServerWorker.running = false;
                            }
                            udpServerWorker.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one latency point for each TCP ping reply and reports progress. The elapsed offset
     * counts pause plus reply time per ping, starting from 0 at the first reply.
     */
    @Override
    public void reportPingTime(TestTCPPing test, int count, long duration) {
        // Progress is (count + 1) / reportCount, capped at 1. For example, count 4 of 10 gives
        // 0.5.
        float progress = (((float) count) + 1) / ( (float) reportCount);
        if (progress > 1) {
            progress = 1;
        }
        // The first reply cancels its own pause and duration, so the line below starts it at 0.
        // With a 500 ms pause, replies of 20 ms then 30 ms land at 0 and 530.
        if (firstPing) {
            elapsedOffset = -pingSleep - duration;
            firstPing = false;
        }
        elapsedOffset = elapsedOffset + pingSleep + duration;
        MeasurementPointLatency measurementPoint = SpeedtestResultFactory.createLatencyPoint(duration, InsightCore.getRadioController().getRadioInfoForDefaultDataSim(), elapsedOffset);
        if (measurementPoint == null) return;
        // Locked so that engineStateChanged does not compute statistics while a point is being
        // added.
        synchronized (this.testResult) {
            latencyMeasurements.add(measurementPoint);
        }
        if (listener != null) {
            listener.onPingProgress(progress, (int) duration);
        }

    }

    /**
     * Handles each locally measured TCP chunk. It updates the byte total and progress, and stores
     * a throughput point for download tests. Upload points are built later from the server's
     * figures.
     */
    @Override
    public void reportTcpLocalStats(TestTCPGeneric test, int count, long sent) {
        localBytesTransferred += sent;
        float progress = 0;
        if (test.getTestType() == TestEnum.TEST_TCPDOWNLOAD || test.getTestType() == TestEnum.TEST_TCPUPLOAD) {
            progress = (((float) count) + 1) / ( (float) reportCount);
        } else if (test.getTestType() == TestEnum.TEST_TCPDOWNLOAD_SIZE || test.getTestType() == TestEnum.TEST_TCPUPLOAD_SIZE) {
            // Size-based progress is bytes so far over payloadsize. For example, 5 MB of 20 MB
            // gives 0.25.
            progress = localBytesTransferred / (float) (((TestTCPGenericFixedSize)test).payloadsize);
        }
        if (progress > 1) {
            progress = 1;
        }
        long timeDelta = reportingInterval;
        RadioInfo radioInfo = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
        WifiInfo wifiInfo = InsightCore.getWifiController().getWifiInfo();
        // Assumes one report per reportingInterval, so the nth report is stamped n × interval ms.
        elapsedOffset = elapsedOffset + reportingInterval;
        MeasurementPointThroughput measurementPoint = SpeedtestResultFactory.createThroughputPoint(sent, timeDelta, radioInfo, wifiInfo, elapsedOffset);
        if (measurementPoint == null) return;
        // Upload reports only drive progress. Their points come from reportTcpRemoteStats.
        if (test.getTestType() == TestEnum.TEST_TCPDOWNLOAD || test.getTestType() == TestEnum.TEST_TCPDOWNLOAD_SIZE) {
            downloadThroughputs.add(measurementPoint);
        }
        if (listener != null) {
            int currentRate = measurementPoint.ThroughputRate;
            listener.onTransferProgress(progress, currentRate);
        }

    }

    /**
     * Handles the server's per-slot byte counts. For uploads, it turns them into the throughput
     * points and statistics. Download tests ignore this data.
     */
    @Override
    public void reportTcpRemoteStats(TestTCPGeneric test, int count, long startTime, long endTime, long[] received) {
        // Fewer than two slots means no usable data. Only the sampler is stopped and waited for,
        // so no sampling thread outlives the test.
        if (received == null || received.length < 2) {
            if (downloadWorker != null) {
                try {
                    if (test.getTestType() == TestEnum.TEST_TCPUPLOAD_SIZE) {
                        downloadWorker.running = false;
                    }
                    downloadWorker.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // Upload duration comes from the server's start and end times, and only when they are
        // increasing.
        if (test.getTestType() == TestEnum.TEST_TCPUPLOAD || test.getTestType() == TestEnum.TEST_TCPUPLOAD_SIZE) {
            if (endTime > startTime) {
                ((BandwidthResult)testResult).MeasurementDuration = (int)(endTime - startTime);
            }
            // Waits for the sampler so that the sample lists are complete before they are read
            // below. A fixed-size upload must be told to stop first because its loop has no end.
            if (downloadWorker != null) {
                try {
                    if (test.getTestType() == TestEnum.TEST_TCPUPLOAD_SIZE) {
                        downloadWorker.running = false;
                    }
                    downloadWorker.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Replaces the local total with the server's: the sum of every received slot.
            localBytesTransferred = 0;
            int time = 0;
            // Slot i covers i × interval to (i+1) × interval. For example, with 1000 ms, slot 2
            // uses the samples nearest 2000 and is stamped 3000.
            for (int i = 0; i < received.length; i++) {
                RadioInfo nearestRadioInfo = SpeedtestResultFactory.getNearestRadioInfo(time, reportingInterval, downloadRadioInfos);
                WifiInfo nearestWifiInfo = SpeedtestResultFactory.getNearestWifiInfo(time, reportingInterval, downloadWifiInfos);
                uploadThroughputs.add(SpeedtestResultFactory.createThroughputPoint(received[i], reportingInterval, nearestRadioInfo, nearestWifiInfo, (time + reportingInterval)));
                time += reportingInterval;

                localBytesTransferred += received[i];
            }
            // The same last-slot rescaling as the download case, applied to uploads.
            if (!uploadThroughputs.isEmpty()) {
                if (testType == TestEnum.TEST_TCPUPLOAD && measureLength % reportingInterval != 0) {
                    MeasurementPointThroughput lastPoint = uploadThroughputs.get(uploadThroughputs.size() - 1);
                    double sec = measureLength % reportingInterval;
                    sec = sec / 1000;
                    lastPoint.ThroughputRate = (int) ((lastPoint.BytesTransmitted * 8) / sec);
                    lastPoint.Delta = measureLength;
                } else if (testType == TestEnum.TEST_TCPUPLOAD_SIZE) {
                    MeasurementPointThroughput lastPoint = uploadThroughputs.get(uploadThroughputs.size() - 1);
                    long restInterval = ((BandwidthResult)testResult).MeasurementDuration - (uploadThroughputs.size() * reportingInterval);
                    // The fixed-size upload shortens only the last slot. When the measured
                    // duration runs past the slot total, the last point keeps its full-interval
                    // rate.
                    if (restInterval <= 0) {
                        double sec = reportingInterval + restInterval;
                        sec = sec / 1000;
                        lastPoint.ThroughputRate = (int) ((lastPoint.BytesTransmitted * 8) / sec);
                        lastPoint.Delta = ((BandwidthResult)testResult).MeasurementDuration;
                    }
                }
            }
            ((BandwidthResult)testResult).calculateStats(uploadThroughputs);
            ((BandwidthResult)testResult).BytesTransmitted = localBytesTransferred;
        }
    }

    /**
     * Shares tcpStartTime with the FTP start callback.
     */
    @Override
    public void reportTcpStarttime(TestTCPGeneric test, long tcpTime) {
        tcpStartTime = tcpTime;
    }

    /**
     * Sets the duration for TCP downloads and fixed-size uploads. A timed upload takes its
     * duration from the server in reportTcpRemoteStats.
     */
    @Override
    public void reportTcpEndtime(TestTCPGeneric test, long tcpTime) {
        if (test.getTestType() == TestEnum.TEST_TCPDOWNLOAD || test.getTestType() == TestEnum.TEST_TCPDOWNLOAD_SIZE || test.getTestType() == TestEnum.TEST_TCPUPLOAD_SIZE) {
            ((BandwidthResult)testResult).MeasurementDuration = (int)(tcpTime - tcpStartTime);
        }
    }

    /**
     * FTP version of the local chunk handler. Period tests use report counts for progress, and
     * file-size tests use bytes over the direction's fileSize.
     */
    @Override
    public void reportFtpLocalStats(TestFTPGeneric test, int count, long sent) {
        localBytesTransferred += sent;
        float progress = 0;
        if (test.getTestType() == TestEnum.TEST_FTPDOWNPERIOD || test.getTestType() == TestEnum.TEST_FTPUPPERIOD) {
            progress = (((float) count) + 1) / ( (float) reportCount);
        } else if (test.getTestType() == TestEnum.TEST_FTPDOWNFILESIZE) {
            progress = localBytesTransferred / (float) (((TestFTPDownloadFilesize)test).fileSize);
        } else {
            // Any type other than the three above, in practice the upload file-size test, is cast
            // to the upload class. A different test type would fail this cast.
            progress = localBytesTransferred / (float) (((TestFTPUploadFilesize)test).fileSize);
        }
        if (progress > 1) {
            progress = 1;
        }
        long timeDelta = reportingInterval;
        RadioInfo radioInfo = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
        WifiInfo wifiInfo = InsightCore.getWifiController().getWifiInfo();
        elapsedOffset = elapsedOffset + reportingInterval;
        MeasurementPointThroughput measurementPoint = SpeedtestResultFactory.createThroughputPoint(sent, timeDelta, radioInfo, wifiInfo, elapsedOffset);
        if (measurementPoint == null) return;
        if (test.getTestType() == TestEnum.TEST_FTPDOWNPERIOD || test.getTestType() == TestEnum.TEST_FTPDOWNFILESIZE) {
            downloadThroughputs.add(measurementPoint);
        }
        if (listener != null) {
            int currentRate = measurementPoint.ThroughputRate;
            listener.onTransferProgress(progress, currentRate);
        }
    }

    /**
     * FTP version of the remote handler. It accepts a single slot and builds upload points without
     * the last-slot rescaling that TCP applies.
     */
    @Override
    public void reportFtpRemoteStats(TestFTPGeneric test, int count, long startTime, long endTime, long[] received) {
        // With no slots, it only stops and joins the sampler, stopping it first for the open-ended
        // file-size upload.
        if (received == null || received.length < 1) {
            if (downloadWorker != null) {
                try {
                    if (test.getTestType() == TestEnum.TEST_FTPUPFILESIZE) {
                        downloadWorker.running = false;
                    }
                    downloadWorker.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // The duration is taken from the server times without the ordering check that TCP applies.
        if (test.getTestType() == TestEnum.TEST_FTPUPFILESIZE || test.getTestType() == TestEnum.TEST_FTPUPPERIOD) {
            ((BandwidthResult)testResult).MeasurementDuration = (int)(endTime - startTime);
            if (downloadWorker != null) {
                try {
                    if (test.getTestType() == TestEnum.TEST_FTPUPFILESIZE) {
                        downloadWorker.running = false;
                    }
                    downloadWorker.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            localBytesTransferred = 0;
            int time = 0;
            // Byte total and points are built per slot, exactly as in the TCP upload case.
            for (int i = 0; i < received.length; i++) {
                localBytesTransferred += received[i];
                RadioInfo nearestRadioInfo = SpeedtestResultFactory.getNearestRadioInfo(time, reportingInterval, downloadRadioInfos);
                WifiInfo nearestWifiInfo = SpeedtestResultFactory.getNearestWifiInfo(time, reportingInterval, downloadWifiInfos);
                uploadThroughputs.add(SpeedtestResultFactory.createThroughputPoint(received[i], reportingInterval, nearestRadioInfo, nearestWifiInfo,(time + reportingInterval)));
                time += reportingInterval;
            }
            ((BandwidthResult)testResult).calculateStats(uploadThroughputs);
            ((BandwidthResult)testResult).BytesTransmitted = localBytesTransferred;
        }
    }

    /**
     * Start time for the FTP duration, stored in the field shared with TCP.
     */
    @Override
    public void reportFtpStarttime(TestFTPGeneric test, long ftpTime) {
        tcpStartTime = ftpTime;
    }

    /**
     * FTP downloads take their duration from local start and end times. Uploads take it from the
     * server.
     */
    @Override
    public void reportFtpEndtime(TestFTPGeneric test, long ftpTime) {
        if (test.getTestType() == TestEnum.TEST_FTPDOWNFILESIZE || test.getTestType() == TestEnum.TEST_FTPDOWNPERIOD) {
            ((BandwidthResult)testResult).MeasurementDuration = (int)(ftpTime - tcpStartTime);
        }
    }

    /**
     * Stores the delay of the initial UDP welcome exchange on the result as reported.
     */
    @Override
    public void reportUDPWelcomePackageDelays(TestUDPFixedGeneric test, long welcomeTime) {

        ((UdpThroughputResult)testResult).WelcomePackageDelay = welcomeTime;
    }

    /**
     * Handles downlink UDP slot reports. It copies running totals onto the result, merges the
     * reported slots into udpClientSlots at their offset, and reports progress and rate.
     * saveResult turns the slots into points.
     */
    @Override
    public void reportUDPLocalStats(TestUDPFixedGeneric test, UdpTestStatusProvider testStatusProvider, ProgressUDPStatusSlot udpStatusSlot, int slotOffset, ProgressUDPStatusSlot[] slots) {
        // Tests without a downlink definition ignore client reports.
        if (test.pkgDown == null) return;
        // Divides the slot's time span by 1,000,000. The result is used as ms below, where passed
        // / 1000.0 gives seconds.
        long passed = (udpStatusSlot.lastPkgTime - udpStatusSlot.firstPkgTime) / 1000000;

        ((UdpThroughputResult)testResult).UDPTestStatus = testStatusProvider.getUdpTestStatus();
        ((UdpThroughputResult)testResult).MeasurementDurationClient = passed;
        ((UdpThroughputResult)testResult).OverallPackagesReceivedClient = udpStatusSlot.pkgsReceived;
        ((UdpThroughputResult)testResult).OverallJitterPackagesCountClient = udpStatusSlot.jitterPkgCnt;
        ((UdpThroughputResult)testResult).OverallJitterSumClient = udpStatusSlot.jitterSum;
        // ensureSize is asked for slotOffset + slots.length entries so that set can write at those
        // indexes, since ArrayList.set throws outside its size. Later reports overwrite earlier
        // slots at the same index.
        SpeedtestResultFactory.ensureSize(udpClientSlots, slots.length + slotOffset);
        for(int i=0; i< slots.length;i++) {
            udpClientSlots.set(i + slotOffset, slots[i]);
        }
        if (listener != null) {
            float progress = 0;
            if (test.getTestType() == TestEnum.TEST_UDP_FIXEDRECEIVEDATA || test.getTestType() == TestEnum.TEST_UDP_FIXEDSENDDATA) {
                TestUDPGenericFixedData fixed = (TestUDPGenericFixedData) test;
                // Progress is packages received over packages expected. For example, 250 of 1000
                // gives 0.25.
                progress = udpStatusSlot.pkgsReceived / (float) fixed.packageCntDown;
            }
            else if (test.getTestType() == TestEnum.TEST_UDP_FIXEDTIMEFRAME) {
                // Each report counts as one step. For example, the fifth of 10 steps gives 0.5.
                clientTimeframeCount++;
                progress = clientTimeframeCount / (float) clientTotalSteps;
            }
            if (progress > 1) {
                progress = 1;
            }
            // Bits received per second. For example, 1000-byte packages × 500 × 8 over 2.0 seconds
            // gives 2,000,000. A zero span divides by 0.0, and the int cast turns the resulting
            // infinity into Integer.MAX_VALUE.
            double bytesDownloaded = test.pkgDown.pkgSize * udpStatusSlot.pkgsReceived * 8L;
            int currentRate = (int)(bytesDownloaded / (passed/1000.0));
            listener.onTransferProgress(progress, currentRate);
        }
    }

    /**
     * Uplink mirror of reportUDPLocalStats. It fills the server fields and udpServerSlots and
     * reports through onTransferProgressRemote.
     */
    @Override
    public void reportUDPRemoteStats(TestUDPFixedGeneric test, UdpTestStatusProvider testStatusProvider, ProgressUDPStatusSlot udpStatusSlot, int slotOffset, ProgressUDPStatusSlot[] slots) {
        // Tests without an uplink definition ignore server reports.
        if (test.pkgUp == null) return;
        long passed = (udpStatusSlot.lastPkgTime - udpStatusSlot.firstPkgTime) / 1000000;

        ((UdpThroughputResult)testResult).UDPTestStatus = testStatusProvider.getUdpTestStatus();
        ((UdpThroughputResult)testResult).MeasurementDurationServer = passed;
        ((UdpThroughputResult)testResult).OverallPackagesReceivedServer = udpStatusSlot.pkgsReceived;
        ((UdpThroughputResult)testResult).OverallJitterPackagesCountServer = udpStatusSlot.jitterPkgCnt;
        ((UdpThroughputResult)testResult).OverallJitterSumServer = udpStatusSlot.jitterSum;

        // Same offset merge as for client slots, into the server list.
        SpeedtestResultFactory.ensureSize(udpServerSlots, slots.length + slotOffset);
        for(int i=0; i< slots.length;i++) {
            udpServerSlots.set(i + slotOffset, slots[i]);
        }

        if (listener != null) {
            float progress = 0;
            if (test.getTestType() == TestEnum.TEST_UDP_FIXEDRECEIVEDATA || test.getTestType() == TestEnum.TEST_UDP_FIXEDSENDDATA) {
                TestUDPGenericFixedData fixed = (TestUDPGenericFixedData) test;
                // Progress for fixed-data tests is packages received over the expected uplink
                // count.
                progress = udpStatusSlot.pkgsReceived / (float) fixed.packageCntUp;
            }
            else if (test.getTestType() == TestEnum.TEST_UDP_FIXEDTIMEFRAME) {
                serverTimeframeCount++;
                progress = serverTimeframeCount / (float) serverTotalSteps;
            }
            if (progress > 1) {
                progress = 1;
            }
            // Rate as in the client case, using the uplink package size.
            double bytesDownloaded = test.pkgUp.pkgSize * udpStatusSlot.pkgsReceived * 8L;
            int currentRate = (int)(bytesDownloaded / (passed/1000.0));
            listener.onTransferProgressRemote(progress, currentRate);
        }
    }


}
