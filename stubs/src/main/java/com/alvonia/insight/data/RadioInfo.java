/*
 * Stand-in for the InsightCore SDK's radio state, which can't be had.
 */
package com.alvonia.insight.data;

public class RadioInfo {
    /** Mobile country code of the network, empty when there is none */
    public String MCC = "";
}
