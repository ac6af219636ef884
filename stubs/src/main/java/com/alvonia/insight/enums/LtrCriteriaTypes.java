/*
 * Stand-in for the InsightCore SDK's orders of the ICMP ping servers, which can't be had.
 */
package com.alvonia.insight.enums;

public enum LtrCriteriaTypes {
    TotalTests, FullSuccessful, Random, NoChange, CTItem
}
