package com.alvonia.insight.pokefit;

/**
 * Package name of the tracked app. PokeFitManager starts a session only for usage of this package.
 */
public class FlavorConfig {

    public static final String TARGET_PACKAGE_NAME = "com.nianticlabs.pokemongo";

}
