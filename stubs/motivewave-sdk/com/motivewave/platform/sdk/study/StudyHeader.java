/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): the annotation
 * that names a study and its string bundle. Only the elements the study sets.
 */
package com.motivewave.platform.sdk.study;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StudyHeader {
    String namespace();
    String id();
    /** Base name of the resource bundle that get(key) reads. */
    String rb();
    String name();
    String label();
    String desc();
    String menu();
    boolean overlay();
    boolean studyOverlay();
    boolean requiresBarUpdates();
}
