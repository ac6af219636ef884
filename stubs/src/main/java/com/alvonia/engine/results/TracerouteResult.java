/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine.results;

import java.util.ArrayList;
import java.util.List;

public class TracerouteResult {

    public static class Entry {
        /** from 1 */
        public int hopNumber;
        /** a null reply where the hop did not answer */
        public List<TracerouteHop> replies = new ArrayList<>();
    }

    public Entry entry = new Entry();
}
