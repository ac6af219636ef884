/*
 * Stand-in for the InsightCore SDK's radio state, which can't be had.
 */
package com.alvonia.insight.data;

import com.alvonia.insight.enums.ConnectionTypes;

public class RadioInfo {
    /** Mobile country code of the network, empty when there is none */
    public String MCC = "";
    public ConnectionTypes ConnectionType = ConnectionTypes.Unknown;
    /** TelephonyManager.NETWORK_TYPE_* of the data connection */
    public int NetworkType;
    /** State of a 5G (NR) connection beside LTE: NONE, RESTRICTED, NOT_RESTRICTED or CONNECTED */
    public String NrState = "NONE";
    public boolean NrAvailable;
    /** dBm, 0 when unknown */
    public int RXLevel;
}
