/*
 * Helpers that let tests wait for work the app hands to background threads and the main looper.
 * await polls a condition while running pending main-looper tasks, and drainSerialExecutor queues
 * a marker behind earlier AsyncTask work.
 */
package com.alvonia.insight.pokefit;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Waits for work that the app hands to background threads and the main looper. */
public class TestUtils {

    /**
     * Checks the condition first, so a condition that is already true returns at once without
     * idling; otherwise each round runs pending main-looper work and sleeps 20 ms, and fails once
     * 60 seconds have passed.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so an interrupted wait fails the test.
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the work queued on AsyncTask's serial executor so far has run. */
    public static void drainSerialExecutor() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so the latch counts down
        // only after all earlier tasks are done.
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        // Then runs what those tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
