/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): a name and value
 * pair, one option of a discrete setting.
 */
package com.motivewave.platform.sdk.common;

public class NVP {
    /** The option's label in the dialog and the value a setting stores; the stand-in has no dialog. */
    public NVP(String name, String value) {
    }
}
