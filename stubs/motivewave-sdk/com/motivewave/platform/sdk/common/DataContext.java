/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): the chart's
 * data as a study sees it, here only its instrument.
 */
package com.motivewave.platform.sdk.common;

public class DataContext {
    private final Instrument instrument;

    public DataContext(Instrument instrument) {
        this.instrument = instrument;
    }

    public Instrument getInstrument() {
        return instrument;
    }
}
