/*
 * Plain mutable record of one session: start and end timestamps, duration, steps, calories,
 * distance, battery drain and calendar date, with no methods or checks.
 */
package com.alvonia.insight.pokefit.data;

public class PokeSession {
    public long timestampOnEnd;
    public long timestampOnStart;
    public long duration;
    public int transmittedToWalgreens;
    public int transferredData;
    public long steps;
    public int caloriesBurned;
    public double distance;
    public double batteryDrain;
    public int day;
    public int month;
    public int year;
    public boolean isAgg;
}
