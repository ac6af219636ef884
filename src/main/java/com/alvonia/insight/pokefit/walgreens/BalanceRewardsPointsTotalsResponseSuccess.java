/*
 * Gson fills the single field from the JSON key of the same name.
 */
package com.alvonia.insight.pokefit.walgreens;

/**
 * The partner service's answer to a points total request, read from its JSON by field name.
 */
public class BalanceRewardsPointsTotalsResponseSuccess {
    public String total_rewards_points;
}
