/*
 * Stand-in for the InsightCore SDK's result file types, which can't be had.
 */
package com.alvonia.insight.enums;

public enum FileTypes {
    ST, BWR, LTR, UTR
}
