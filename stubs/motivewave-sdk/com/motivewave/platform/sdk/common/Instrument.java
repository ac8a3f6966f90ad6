/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): the instrument a
 * chart shows.
 */
package com.motivewave.platform.sdk.common;

public class Instrument {
    private final String symbol;

    public Instrument(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
