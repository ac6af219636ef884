/*
 * Stand-in for the speed-test engine, which can't be had: an FTP download or upload of the test's
 * file with Apache Commons Net, for a period or a file size, over FTPS with explicit TLS and a
 * private data channel where the test asks for it. What the server stored of an upload is read
 * each reporting interval with SIZE over a second control connection.
 */
package com.alvonia.engine.test.ftp;

import com.alvonia.engine.SpeedtestEngine;
import com.alvonia.engine.state.TestReportState;
import com.alvonia.engine.test.EngineTest;
import com.alvonia.insight.speedtest.common.test.TestEnum;
import com.alvonia.insight.speedtest.common.test.ftp.TestFTPDownloadFilesize;
import com.alvonia.insight.speedtest.common.test.ftp.TestFTPDownloadPeriod;
import com.alvonia.insight.speedtest.common.test.ftp.TestFTPGeneric;
import com.alvonia.insight.speedtest.common.test.ftp.TestFTPUploadFilesize;
import com.alvonia.insight.speedtest.common.test.ftp.TestFTPUploadPeriod;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FtpEngineTest extends EngineTest {

    private static final byte[] PAYLOAD = new byte[64 * 1024];

    static {
        new Random().nextBytes(PAYLOAD);
    }

    private final TestFTPGeneric test;
    private final TestRunListener listener;

    public FtpEngineTest(TestFTPGeneric test, TestRunListener listener) {
        super(test);
        this.test = test;
        this.listener = listener;
    }

    private FTPClient login(SpeedtestEngine engine) throws IOException {
        FTPClient ftp;
        if (test.controlEncryption == TestFTPGeneric.FtpControlEncryptionType.EXPLICIT) {
            FTPSClient ftps = new FTPSClient(false);
            ftps.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
            ftp = ftps;
        } else {
            ftp = new FTPClient();
        }
        ftp.setConnectTimeout(engine.getConfig().timeout);
        ftp.setDefaultTimeout(engine.getConfig().timeout);
        engine.register(ftp::disconnect);
        ftp.connect(server(), test.port);
        if (!ftp.login(test.user, test.password)) {
            throw new IOException("FTP login: " + ftp.getReplyString());
        }
        if (ftp instanceof FTPSClient) {
            ((FTPSClient) ftp).execPBSZ(0);
            ((FTPSClient) ftp).execPROT(test.dataEncryption == TestFTPGeneric.FtpDataChannelProtectionLevel.PRIVATE ? "P" : "C");
        }
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        ftp.enterLocalPassiveMode();
        return ftp;
    }

    @Override
    public void run(SpeedtestEngine engine) throws IOException {
        TestEnum type = test.getTestType();
        boolean upload = type == TestEnum.TEST_FTPUPPERIOD || type == TestEnum.TEST_FTPUPFILESIZE;
        long duration = type == TestEnum.TEST_FTPDOWNPERIOD ? ((TestFTPDownloadPeriod) test).duration
                : type == TestEnum.TEST_FTPUPPERIOD ? ((TestFTPUploadPeriod) test).duration : -1;
        long size = type == TestEnum.TEST_FTPDOWNFILESIZE ? ((TestFTPDownloadFilesize) test).fileSize
                : type == TestEnum.TEST_FTPUPFILESIZE ? ((TestFTPUploadFilesize) test).fileSize : Long.MAX_VALUE;
        long interval = Math.max(1, test.reportingInterval);
        state(engine, TestReportState.CONNECT);
        FTPClient ftp = login(engine);
        FTPClient sizes = upload ? login(engine) : null;
        try {
            state(engine, TestReportState.REGISTER);
            long noop = System.nanoTime();
            if (!ftp.sendNoOp()) {
                throw new IOException("FTP NOOP: " + ftp.getReplyString());
            }
            listener.reportFtpNOOP(test, Math.round((System.nanoTime() - noop) / 1e6));
            state(engine, TestReportState.SETUP_SOCKETS);
            String target = upload ? test.path + ".upload-" + System.nanoTime() : test.path;
            state(engine, TestReportState.RUNNING);
            long start = System.currentTimeMillis();
            long end = duration < 0 ? Long.MAX_VALUE : start + duration;
            listener.reportFtpStarttime(test, start);
            List<Long> stored = new ArrayList<>();
            long moved = 0;
            long reported = 0;
            long lastStored = 0;
            byte[] buffer = new byte[64 * 1024];
            int n = 0;
            long next = Math.min(start + interval, end);
            OutputStream out = upload ? ftp.storeFileStream(target) : null;
            InputStream in = null;
            if (upload && out == null) {
                throw new IOException("FTP STOR: " + ftp.getReplyString());
            }
            while (moved < size && System.currentTimeMillis() < end && !engine.isCancelled()) {
                if (upload) {
                    int chunk = (int) Math.min(size - moved, PAYLOAD.length);
                    out.write(PAYLOAD, 0, chunk);
                    moved += chunk;
                } else {
                    if (in == null && (in = ftp.retrieveFileStream(target)) == null) {
                        throw new IOException("FTP RETR: " + ftp.getReplyString());
                    }
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, size - moved));
                    if (read == -1) {
                        // The file ended before the period or the size: fetch it again.
                        in.close();
                        in = null;
                        ftp.completePendingCommand();
                        continue;
                    }
                    moved += read;
                }
                long now = System.currentTimeMillis();
                if (now >= next) {
                    listener.reportFtpLocalStats(test, n++, moved - reported);
                    reported = moved;
                    if (upload) {
                        lastStored = storedSize(sizes, target, stored, lastStored);
                    }
                    next = Math.min(next + interval, end);
                }
            }
            if (engine.isCancelled()) {
                throw new IOException("cancelled");
            }
            // Only a transfer still open has a reply to wait for.
            if (upload) {
                out.close();
                ftp.completePendingCommand();
            } else if (in != null) {
                in.close();
                ftp.completePendingCommand();
            }
            long finish = System.currentTimeMillis();
            if (moved > reported || n == 0) {
                listener.reportFtpLocalStats(test, n, moved - reported);
            }
            listener.reportFtpEndtime(test, finish);
            if (upload) {
                storedSize(sizes, target, stored, lastStored);
                // What the server stored after the period's last interval counts in that interval.
                if (duration >= 0 && stored.size() > intervals(duration, interval)) {
                    long late = stored.remove(stored.size() - 1);
                    stored.set(stored.size() - 1, stored.get(stored.size() - 1) + late);
                }
                long[] counts = new long[stored.size()];
                for (int i = 0; i < counts.length; i++) {
                    counts[i] = stored.get(i);
                }
                listener.reportFtpRemoteStats(test, counts.length, start, System.currentTimeMillis(), counts);
                ftp.deleteFile(target);
            }
            state(engine, TestReportState.FINISHED);
        } finally {
            if (sizes != null && sizes.isConnected()) {
                sizes.disconnect();
            }
            if (ftp.isConnected()) {
                ftp.disconnect();
            }
        }
    }

    /** Adds what the server stored since the last look to the counts and returns its new size. */
    private static long storedSize(FTPClient sizes, String target, List<Long> stored, long last) throws IOException {
        String reply = sizes.getSize(target);
        long size = reply == null ? last : Long.parseLong(reply.trim());
        stored.add(size - last);
        return size;
    }
}
