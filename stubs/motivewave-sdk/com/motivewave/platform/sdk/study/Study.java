/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): the base class of
 * a study. It holds the settings, the figures and the data context, reads the string bundle named
 * by @StudyHeader(rb), and prints the study's log lines to standard error. The members under
 * "Host side" are the platform's part: what it does on opening a chart and how it learns that a
 * repaint is wanted.
 */
package com.motivewave.platform.sdk.study;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;
import com.motivewave.platform.sdk.draw.Figure;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Study {
    private final SettingsDescriptor settingsDescriptor = new SettingsDescriptor();
    private final Settings settings = new Settings(settingsDescriptor);
    private final List<Figure> figures = new CopyOnWriteArrayList<>();
    private final AtomicInteger redraws = new AtomicInteger();
    private volatile DataContext dataContext;

    public void initialize(Defaults defaults) {
    }

    public void onLoad(Defaults defaults) {
    }

    protected void calculateValues(DataContext ctx) {
    }

    public void onBarUpdate(DataContext ctx) {
    }

    public void onBarClose(DataContext ctx) {
    }

    /** The platform recalculates the study with the context it passes. */
    public void onSettingsUpdated(DataContext ctx) {
        if (ctx != null) {
            calculateValues(ctx);
        }
    }

    public void destroy() {
    }

    public boolean isRepaintAllOnUpdate() {
        return false;
    }

    /** One descriptor per study; the host reads the declared screen through it too. */
    public SettingsDescriptor createSD() {
        return settingsDescriptor;
    }

    public Settings getSettings() {
        return settings;
    }

    /** The bundle's text for the key, or the key itself where the bundle lacks it. */
    public String get(String key) {
        try {
            String bundle = getClass().getAnnotation(StudyHeader.class).rb();
            return ResourceBundle.getBundle(bundle, Locale.getDefault(), getClass().getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public DataContext getDataContext() {
        return dataContext;
    }

    public List<Figure> getFigures() {
        return Collections.unmodifiableList(figures);
    }

    public void addFigure(Figure figure) {
        figures.add(figure);
    }

    public void removeFigure(Figure figure) {
        figures.remove(figure);
    }

    public void beginFigureUpdate() {
    }

    public void endFigureUpdate() {
    }

    public void notifyValuesUpdated() {
    }

    public void notifyRedraw() {
        redraws.incrementAndGet();
    }

    public void warning(String message) {
        System.err.println("WARNING " + message);
    }

    public void debug(String message) {
        System.err.println("DEBUG " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + message);
    }

    // Host side

    /** Opens a chart: hands the study its data context, then loads and calculates it. */
    public void open(DataContext ctx, Defaults defaults) {
        dataContext = ctx;
        onLoad(defaults);
        calculateValues(ctx);
    }

    /** How many repaints the study has asked for. */
    public int getRedrawCount() {
        return redraws.get();
    }
}
