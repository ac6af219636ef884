/*
 * One latitude/longitude sample, tied to its session by that session's start timestamp.
 */
package com.alvonia.insight.pokefit.data;

public class PokeSessionWaypoint {

    public long pokeSessionTimestampOnStart;
    public double latitude;
    public double longitude;
    public long delta;

}
