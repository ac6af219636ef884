/*
 * Stand-in for the InsightCore SDK's test definitions, which can't be had.
 */
package com.alvonia.insight.speedtest.common.test.ftp;

import com.alvonia.insight.speedtest.common.test.AbstractTest;

/** An FTP transfer of the file at path on the test server, with user and password. */
public abstract class TestFTPGeneric extends AbstractTest {

    public enum FtpControlEncryptionType {
        NONE, EXPLICIT
    }

    public enum FtpDataChannelProtectionLevel {
        CLEAR, PRIVATE
    }

    public int port = 21;
    public String user = "anonymous";
    public String password = "";
    public String path = "speedtest.bin";
    /** ms between two reports of the bytes moved */
    public int reportingInterval = 1000;
    public FtpControlEncryptionType controlEncryption = FtpControlEncryptionType.NONE;
    public FtpDataChannelProtectionLevel dataEncryption = FtpDataChannelProtectionLevel.CLEAR;
}
