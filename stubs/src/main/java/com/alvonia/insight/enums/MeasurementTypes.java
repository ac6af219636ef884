/*
 * Stand-in for the InsightCore SDK's measurement types, which can't be had.
 */
package com.alvonia.insight.enums;

public enum MeasurementTypes {
    Unknown, HTTP, HTTP_FD, HTTPS, HTTPS_FD, TCP20000, TCP20000_FD, TPING, IPING, FTP_FD, FTP_FT, FTPS_FD, FTPS_FT, UDP
}
