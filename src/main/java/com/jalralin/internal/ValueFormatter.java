package com.jalralin.internal;

/** Rounds measured values for storage. */
final class ValueFormatter {
    private ValueFormatter() {
    }

    /** To two decimal places, halves away from zero: 12.345 gives 12.35. */
    static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
