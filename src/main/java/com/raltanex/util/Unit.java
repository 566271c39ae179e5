/*
 * Converts kilometres and km/h to miles and mph with one shared factor.
 */
package com.raltanex.util;

/**
 * Kilometres to miles.
 */
public class Unit {

    private static final double MILES_PER_KM = 0.621371;

    public static double km2miles(double km) {
        return km * MILES_PER_KM;
    }

    public static double Kmh2Mph(double kmh) {
        return kmh * MILES_PER_KM;
    }
}
