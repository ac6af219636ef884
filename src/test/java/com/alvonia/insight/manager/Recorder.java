/*
 * Records every status and error that a manager reports, counts ping callbacks and ignores
 * transfer progress, so a test thread can poll for the end of a run.
 */
package com.alvonia.insight.manager;

import com.alvonia.insight.speedtest.ISpeedtestListener;
import com.alvonia.insight.speedtest.SpeedtestEngineError;
import com.alvonia.insight.speedtest.SpeedtestEngineStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** What a manager tells its caller. */
class Recorder implements ISpeedtestListener {

    /**
     * Filled by callbacks and read by the polling test thread, so access goes through a
     * synchronized list.
     */
    final List<SpeedtestEngineStatus> statuses = Collections.synchronizedList(new ArrayList<SpeedtestEngineStatus>());
    /**
     * Only the latest error is kept; a later callback with null overwrites an earlier error.
     */
    volatile SpeedtestEngineError error;
    final AtomicInteger pings = new AtomicInteger();

    @Override
    public void onTestStatusChanged(SpeedtestEngineStatus status, SpeedtestEngineError error, long remainingTimeMs) {
        statuses.add(status);
        this.error = error;
    }

    @Override
    public void onPingProgress(float progress, int pingMs) {
        pings.incrementAndGet();
    }

    @Override
    public void onTransferProgress(float progress, int throughputRate) {
    }

    @Override
    public void onTransferProgressRemote(float progress, int throughputRateRemote) {
    }

    SpeedtestEngineStatus last() {
        // Locking the list keeps the size check and the read consistent with each other against a
        // concurrent add.
        synchronized (statuses) {
            return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
        }
    }

    boolean ended() {
        SpeedtestEngineStatus last = last();
        return last == SpeedtestEngineStatus.END || last == SpeedtestEngineStatus.ERROR || last == SpeedtestEngineStatus.ABORTED;
    }
}
