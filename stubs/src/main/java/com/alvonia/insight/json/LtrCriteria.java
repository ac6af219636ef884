/*
 * Stand-in for the InsightCore SDK's ICMP ping server counters, which can't be had: stored as JSON.
 */
package com.alvonia.insight.json;

import com.alvonia.insight.utils.JsonUtils;

public class LtrCriteria {
    public String address;
    public int totalTests;
    public int successfulTests;

    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }
}
