/*
 * Stand-in for the InsightCore SDK's network generations, which can't be had.
 */
package com.alvonia.insight.enums;

public enum NetworkGenerations {
    Unknown, Gen2, Gen3, Gen4, Gen5
}
