package com.alvonia.insight.pokefit;

/**
 * Package name of the tracked app. PokeFitManager compares usage sessions against the same
 * literal, so both must change together.
 */
public class FlavorConfig {

    public static final String TARGET_PACKAGE_NAME = "com.nianticlabs.pokemongo";

}
