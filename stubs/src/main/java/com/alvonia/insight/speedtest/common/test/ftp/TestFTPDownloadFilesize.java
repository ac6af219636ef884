/*
 * Stand-in for the InsightCore SDK's test definitions, which can't be had.
 */
package com.alvonia.insight.speedtest.common.test.ftp;

import com.alvonia.insight.speedtest.common.test.TestEnum;

public class TestFTPDownloadFilesize extends TestFTPGeneric {
    /** bytes */
    public int fileSize = 10000000;

    @Override
    public TestEnum getTestType() {
        return TestEnum.TEST_FTPDOWNFILESIZE;
    }
}
