/*
 * A MotiveWave chart study that pulls options gamma-exposure data from a remote HTTP API and draws
 * it over the price chart as horizontal profile bars, level lines, a trail of intraday major
 * points and two text tables. Every platform callback (load, calculate, settings change, bar
 * update, bar close) ends in updateDrawing, which copies all settings into the single
 * GexVolumeProfileDrawer figure, decides which endpoints are needed and queues one fetch task on a
 * single-thread executor. refreshInProgress and refreshPending merge overlapping requests, and
 * completeRefresh runs any queued request or schedules a retry. Parsed JSON becomes snapshot
 * objects that the drawer reads from volatile fields when it paints. Historical majors carry a
 * configuration key plus a generation counter, guarded by majorHistoryStateLock, so a backfill
 * started under old settings is dropped.
 */
package alralia;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.common.Enums;
import com.motivewave.platform.sdk.common.NVP;
import com.motivewave.platform.sdk.common.PathInfo;
import com.motivewave.platform.sdk.common.Util;
import com.motivewave.platform.sdk.common.desc.BooleanDescriptor;
import com.motivewave.platform.sdk.common.desc.ColorDescriptor;
import com.motivewave.platform.sdk.common.desc.DiscreteDescriptor;
import com.motivewave.platform.sdk.common.desc.DoubleDescriptor;
import com.motivewave.platform.sdk.common.desc.IntegerDescriptor;
import com.motivewave.platform.sdk.common.desc.PathDescriptor;
import com.motivewave.platform.sdk.common.desc.SettingGroup;
import com.motivewave.platform.sdk.common.desc.SettingTab;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;
import com.motivewave.platform.sdk.common.desc.StringDescriptor;
import com.motivewave.platform.sdk.draw.Figure;
import com.motivewave.platform.sdk.study.Study;
import com.motivewave.platform.sdk.study.StudyHeader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

@StudyHeader(
        namespace = "com.nfa", id = "gexbot",
        rb = "alralia.nls.strings",
        name = "gexbot", label = "GEX Profile",
        desc = "gexbot", menu = "MENU_GEXBOT",
        overlay = true, studyOverlay = true, requiresBarUpdates = true)
public class Gexbot extends Study {
    /**
     * The constant names double as the PathDescriptor setting keys built in initialize and as the
     * map keys that drawMajorLines uses to match each live level value with its line style, so
     * renaming a constant changes a stored setting key.
     */
    enum Majors {
        MAJOR_POS_OI,
        MAJOR_NEG_OI,
        ZERO_GAMMA,
        MAJOR_POS_VOL,
        MAJOR_NEG_VOL,
        MAJOR_LONG_GAMMA,
        MAJOR_SHORT_GAMMA
    }

    /**
     * Each historical series owns a distinct bit. updateDrawing ORs the bits of the enabled series
     * into one mask, which goes into the history endpoint path and into the configuration key. For
     * example, positive and zero-gamma enabled gives 1 | 4 = 5.
     */
    enum HistoricalMajors {
        HISTORICAL_MAJOR_POS_VOL(1),
        HISTORICAL_MAJOR_NEG_VOL(2),
        HISTORICAL_ZERO_GAMMA(4);

        private final int maskBit;

        HistoricalMajors(int maskBit) {
            this.maskBit = maskBit;
        }

        int maskBit() {
            return maskBit;
        }
    }

    /**
     * Set only when an endpoint answers 401 or 403 (a SecurityException). A set flag stops that
     * endpoint from being requested until onSettingsUpdated clears it, which lets a corrected API
     * key take effect.
     */
    private volatile boolean gexVolumeFetchFailed = false;
    private volatile boolean gexOiFetchFailed = false;
    private volatile boolean greekFetchFailed = false;
    private volatile boolean classicMajorsFetchFailed = false;
    private volatile boolean maxChangeFetchFailed = false;
    /**
     * Wall-clock millis of the last Max Change request attempt. It is written before the request
     * is sent, so even a failed request waits MAX_CHANGE_REFRESH_MS before the next try.
     */
    private volatile long lastMaxChangeFetch = 0L;
    /**
     * Count consecutive non-auth failures per endpoint. A success resets the count to zero, and
     * the value appears only in log messages; it never stops requests.
     */
    private volatile int gexVolumeFailCount = 0;
    private volatile int gexOiFailCount = 0;
    private volatile int greekFailCount = 0;
    private volatile int classicMajorsFailCount = 0;

    /**
     * Root for every endpoint, from the gexbot.apiBaseUrl system property when it is set.
     * updateDrawing appends a slash if one is missing and builds the v2 request paths from it.
     */
    private static final String API_BASE_URL = System.getProperty("gexbot.apiBaseUrl", "https://api.gex.bot/");

    // Setting Keys
    public static final String API_KEY = "apiKey";
    /**
     * Settings keys. Values are saved and read under these exact strings, so changing one leaves
     * any value saved under the old key unreachable by getSettings lookups.
     */
    public static final String TICKER = "ticker";
    public static final String FUTURES_TARGET = "futuresTarget";
    public static final String STRIKE_MULT_FACTOR = "strikeMultFactor";
    public static final String STRIKE_ADD_OFFSET = "strikeAddOffset";
    /**
     * The chosen option value ("gamma" or "gamma_one") becomes the last path segment of the Greek
     * profile request.
     */
    public static final String GREEK_CATEGORY = "Greek";
    /**
     * Holds "full", "zero" or "one". The value is the category segment of the volume and Max
     * Change requests, and historyCategoryFor maps it for the historical majors endpoints.
     */
    public static final String AGG_PERIOD_VOLUME = "Aggregation Period (GEX by Volume)";
    public static final String AGG_PERIOD_OI = "Aggregation Period (GEX by Open Interest)";
    /**
     * Holds "classic" or "state". The value is the model segment of the volume and Max Change
     * requests, and with "state" the levels table's zero-gamma row also requires the OI fetch.
     */
    public static final String GEX_VOLUME_TYPE = "GEX Model";
    /**
     * Master switch for historical majors. Even when on, nothing is fetched unless at least one
     * HistoricalMajors path is also enabled, because the mask would otherwise be 0.
     */
    public static final String SHOW_CLASSIC_HISTORICAL_MAJORS = "showClassicHistoricalMajors";

    public static final String GEX_OI_PLOT = "Plot GEX by OI";
    public static final String GEX_OI_PROFILE_MAX_WIDTH_PERCENTAGE = "gexOIProfileMaxWidthPercentage";
    public static final String GEX_OI_SECOND_MAX_SCALING = "gexOISecondMaxScaling";
    public static final String GEX_OI_LARGEST_BAR_LENGTH = "gexOILargestBarLength";
    public static final String CALL_GEX_OI_BAR_COLOR = "Call GEX by OI Bar Color";
    public static final String PUT_GEX_OI_BAR_COLOR = "Put GEX by OI Bar Color";
    public static final String OI_BAR_THICKNESS = "GEX by OI Bar Thickness";
    public static final String OI_BAR_ALIGNMENT = "gexOIBarAlignment";
    public static final String OI_X_ALIGN_POSITION_PERCENTAGE = "xOIAlignPositionPercentage";

    public static final String GEX_PLOT_STRIKES = "plotGexStrikes";
    public static final String GREEK_PLOT_STRIKES = "plotGreekStrikes";
    public static final String GEX_STRIKE_PROFILE_MAX_WIDTH_PERCENTAGE = "gexStrikeProfileMaxWidthPercentage";
    public static final String GREEK_STRIKE_PROFILE_MAX_WIDTH_PERCENTAGE = "greekStrikeProfileMaxWidthPercentage";
    public static final String GEX_SECOND_MAX_SCALING = "gexSecondMaxScaling";
    public static final String GREEK_SECOND_MAX_SCALING = "greekSecondMaxScaling";
    public static final String GEX_LARGEST_BAR_LENGTH = "gexLargestBarLength";
    public static final String GREEK_LARGEST_BAR_LENGTH = "greekLargestBarLength";
    public static final String CALL_GEX_BAR_COLOR = "Call GEX Bar Color";
    public static final String PUT_GEX_BAR_COLOR = "Put GEX Bar Color";
    public static final String LONG_GAMMA_BAR_COLOR = "Long Gamma Bar Color";
    public static final String SHORT_GAMMA_BAR_COLOR = "Short Gamma Bar Color";
    public static final String GEX_BAR_THICKNESS = "GEX Bar Thickness";
    public static final String GREEK_BAR_THICKNESS = "Greek Bar Thickness";
    public static final String GEX_BAR_ALIGNMENT = "gexBarAlignment";
    public static final String GREEK_BAR_ALIGNMENT = "greekBarAlignment";
    public static final String GEX_X_ALIGN_POSITION_PERCENTAGE = "xGexAlignPositionPercentage";
    public static final String GREEK_X_ALIGN_POSITION_PERCENTAGE = "xGreekAlignPositionPercentage";
    public static final String GEX_PRIOR_ONE_MIN_POS_DOT_COLOR = "gexPriorOneMinPosDotColor";
    public static final String GEX_PRIOR_ONE_MIN_NEG_DOT_COLOR = "gexPriorOneMinNegDotColor";
    public static final String GEX_PRIOR_ONE_MIN_DOT_SIZE = "gexPriorOneMinDotSize";
    public static final String GEX_PRIOR_FIVE_MIN_POS_DOT_COLOR = "gexPriorFiveMinPosDotColor";
    public static final String GEX_PRIOR_FIVE_MIN_NEG_DOT_COLOR = "gexPriorFiveMinNegDotColor";
    public static final String GEX_PRIOR_FIVE_MIN_DOT_SIZE = "gexPriorFiveMinDotSize";
    public static final String GEX_PRIOR_TEN_MIN_POS_DOT_COLOR = "gexPriorTenMinPosDotColor";
    public static final String GEX_PRIOR_TEN_MIN_NEG_DOT_COLOR = "gexPriorTenMinNegDotColor";
    public static final String GEX_PRIOR_TEN_MIN_DOT_SIZE = "gexPriorTenMinDotSize";
    public static final String GEX_PRIOR_FIFTEEN_MIN_POS_DOT_COLOR = "gexPriorFifteenMinPosDotColor";
    public static final String GEX_PRIOR_FIFTEEN_MIN_NEG_DOT_COLOR = "gexPriorFifteenMinNegDotColor";
    public static final String GEX_PRIOR_FIFTEEN_MIN_DOT_SIZE = "gexPriorFifteenMinDotSize";
    public static final String GEX_PRIOR_THIRTY_MIN_POS_DOT_COLOR = "gexPriorThirtyMinPosDotColor";
    public static final String GEX_PRIOR_THIRTY_MIN_NEG_DOT_COLOR = "gexPriorThirtyMinNegDotColor";
    public static final String GEX_PRIOR_THIRTY_MIN_DOT_SIZE = "gexPriorThirtyMinDotSize";
    public static final String GREEK_PRIOR_FIVE_MIN_POS_DOT_COLOR = "greekPriorFiveMinPosDotColor";
    public static final String GREEK_PRIOR_FIVE_MIN_NEG_DOT_COLOR = "greekPriorFiveMinNegDotColor";
    public static final String GREEK_PRIOR_FIVE_MIN_DOT_SIZE = "greekPriorFiveMinDotSize";
    public static final String GREEK_PRIOR_FIFTEEN_MIN_POS_DOT_COLOR = "greekPriorFifteenMinPosDotColor";
    public static final String GREEK_PRIOR_FIFTEEN_MIN_NEG_DOT_COLOR = "greekPriorFifteenMinNegDotColor";
    public static final String GREEK_PRIOR_FIFTEEN_MIN_DOT_SIZE = "greekPriorFifteenMinDotSize";
    public static final String GREEK_PRIOR_THIRTY_MIN_POS_DOT_COLOR = "greekPriorThirtyMinPosDotColor";
    public static final String GREEK_PRIOR_THIRTY_MIN_NEG_DOT_COLOR = "greekPriorThirtyMinNegDotColor";
    public static final String GREEK_PRIOR_THIRTY_MIN_DOT_SIZE = "greekPriorThirtyMinDotSize";

    /**
     * Per-profile Largest-N filters. 0 leaves that side unlimited, and any positive value turns on
     * filterLargestBars for that profile.
     */
    public static final String FILTER_VOLUME_TOP = "filterVolumeTop";
    public static final String FILTER_VOLUME_BOTTOM = "filterVolumeBottom";
    public static final String FILTER_OI_TOP = "filterOITop";
    public static final String FILTER_OI_BOTTOM = "filterOIBottom";
    public static final String FILTER_GREEK_TOP = "filterGreekTop";
    public static final String FILTER_GREEK_BOTTOM = "filterGreekBottom";

    // Table panel settings (tables drawn by the figure).
    public static final String SHOW_MAX_CHANGE_TABLE = "showMaxChangeTable";
    /**
     * Holds one of TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT or BOTTOM_RIGHT, compared as exact strings in
     * tableOrigin. Any other string places the table from the top-left corner.
     */
    public static final String MAX_CHANGE_CORNER = "maxChangeCorner";
    public static final String MAX_CHANGE_OFFSET_X = "maxChangeOffsetX";
    public static final String MAX_CHANGE_OFFSET_Y = "maxChangeOffsetY";
    public static final String MAX_CHANGE_FONT_SIZE = "maxChangeFontSize";

    /**
     * When on, this also forces the volume fetch, and it can force the OI fetch (see levelsNeedsOi
     * in updateDrawing) even when those profiles are hidden.
     */
    public static final String SHOW_LEVELS_TABLE = "showLevelsTable";
    public static final String LEVELS_CORNER = "levelsCorner";
    public static final String LEVELS_OFFSET_X = "levelsOffsetX";
    public static final String LEVELS_OFFSET_Y = "levelsOffsetY";
    public static final String LEVELS_FONT_SIZE = "levelsFontSize";
    /**
     * These seven toggles are packed in this order into the boolean array passed to
     * setLevelsTableSettings. drawLevelsTable reads them by index 0–6, so the order has to stay
     * the same in both places.
     */
    public static final String LEVELS_SHOW_ZERO_GAMMA = "levelsShowZeroGamma";
    public static final String LEVELS_SHOW_MAJOR_POS_VOL = "levelsShowMajorPosVol";
    public static final String LEVELS_SHOW_MAJOR_NEG_VOL = "levelsShowMajorNegVol";
    public static final String LEVELS_SHOW_NET_GEX_VOL = "levelsShowNetGexVol";
    public static final String LEVELS_SHOW_MAJOR_POS_OI = "levelsShowMajorPosOI";
    public static final String LEVELS_SHOW_MAJOR_NEG_OI = "levelsShowMajorNegOI";
    public static final String LEVELS_SHOW_NET_GEX_OI = "levelsShowNetGexOI";

    /**
     * One figure draws everything. It is created lazily in ensureProfileDrawer and never replaced,
     * so the field is non-null after any ensureProfileDrawer call, and every fetch result is
     * pushed into it.
     */
    private volatile GexVolumeProfileDrawer gexVolumeProfileDrawer;
    /**
     * A single thread, so queued fetch tasks and scheduled retries run one at a time. destroy
     * shuts it down, after which execute throws and updateDrawing's catch releases the in-progress
     * flag.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * True from the moment a fetch task is queued until completeRefresh runs. It guarantees at
     * most one fetch task at a time.
     */
    private final AtomicBoolean refreshInProgress = new AtomicBoolean(false);
    /**
     * Set when updateDrawing is called while a fetch is running. completeRefresh consumes it and
     * runs one fresh updateDrawing, so any number of overlapping calls collapse into a single
     * follow-up.
     */
    private final AtomicBoolean refreshPending = new AtomicBoolean(false);
    /**
     * Remembers that at least one of the merged requests was verbose, so the follow-up run logs
     * warnings and can retry as the original caller asked.
     */
    private final AtomicBoolean pendingRetryRequested = new AtomicBoolean(false);
    /**
     * Makes sure onLoad or calculateValues start the first refresh only once, using compareAndSet.
     * onSettingsUpdated sets it to false when it has no context, so the next calculateValues does
     * the refresh instead.
     */
    private final AtomicBoolean initialRefreshRequested = new AtomicBoolean(false);
    /**
     * Guards majorHistoryConfigurationKey, majorHistoryConfigurationGeneration and
     * majorHistoryFetchStarted. These are plain fields and are read or written only inside blocks
     * that hold this lock.
     */
    private final Object majorHistoryStateLock = new Object();
    /**
     * Minimum gap between refreshes triggered by bar updates and bar closes. For example, ticks at
     * 0 ms, 400 ms and 1 200 ms after the last refresh produce one refresh, at 1 200 ms.
     */
    private static final long REFRESH_INTERVAL_MS = 1_000L;
    // Minimum interval between Max Change table fetches.
    private static final long MAX_CHANGE_REFRESH_MS = 3_000L;
    // Futures conversions are cached for 15 minutes.
    private static final long FUTURES_CONVERSION_REFRESH_MS = 15L * 60L * 1_000L;
    // The plugin version is sent as an X-gexbot-plugin header on every API
    // request.
    private static final String PLUGIN_VERSION = "2026.10.23";
    /**
     * The value sent in the plugin request header: the version string with a "v" prefix.
     */
    private static final String PLUGIN_HEADER = "v" + PLUGIN_VERSION;
    /**
     * Static, so the last value read by any instance's initialize is shared by every instance's
     * User-Agent header. An empty value falls back to the bare platform name in userAgent.
     */
    private static volatile String platformVersion = "";
    /**
     * Delay before a failed verbose refresh runs again.
     */
    private static final long RETRY_DELAY_MS = 2_000L;
    /**
     * A verbose refresh is tried at most three times: attempt 1, then retries 2 and 3, each
     * RETRY_DELAY_MS after the previous failure.
     */
    private static final int MAX_ONE_SHOT_ATTEMPTS = 3;
    /**
     * Applied separately to the connect and read phases of every HTTP call, so one request can
     * block the single executor thread for up to about 30 s.
     */
    private static final int REQUEST_TIMEOUT_MS = 15_000;
    /**
     * Identity of the conversion currently wanted, as ticker|target|model, or empty when no
     * conversion applies. It is compared on the worker thread so that a response for an outdated
     * key is thrown away.
     */
    private volatile String futuresConversionKey = "";
    /**
     * Last successful conversion for futuresConversionKey. It is cleared to null whenever the key
     * changes, and prepareFuturesConversion then falls back to the identity transform.
     */
    private volatile FuturesConversionSnapshot futuresConversionSnapshot;
    /**
     * Wall-clock time of the last conversion request. 0 means no attempt yet for the current key,
     * which lets the first request go out at once.
     */
    private volatile long lastFuturesConversionAttempt = 0L;
    /**
     * Set by a 401/403 from the conversion endpoint for the current key. It suppresses further
     * conversion requests until the key or the settings change.
     */
    private volatile boolean futuresConversionAuthFailed = false;
    /**
     * The most recent context seen by calculateValues or updateDrawing. onSettingsUpdated without
     * a context, completeRefresh follow-ups and retries use it.
     */
    private volatile DataContext latestDataContext;
    /**
     * Once set, updateDrawing returns at once, redraw lambdas do nothing, and completeRefresh
     * schedules no follow-up or retry.
     */
    private volatile boolean destroyed = false;
    /**
     * Key of the active historical-majors configuration, or empty when the feature is off. Samples
     * stored in the drawer belong to this key.
     */
    private String majorHistoryConfigurationKey = "";
    /**
     * Incremented each time the key changes or the feature is turned off. A configuration captured
     * earlier with a different generation counts as stale even if its key string matches again.
     */
    private long majorHistoryConfigurationGeneration = 0L;
    /**
     * True once a backfill task has claimed the current generation. It prevents a second
     * full-session history request until the configuration changes or a queue or fetch failure
     * releases the claim.
     */
    private boolean majorHistoryFetchStarted = false;

    /**
     * Not volatile. It is written by the platform callbacks and read only by them, for the
     * REFRESH_INTERVAL_MS throttle.
     */
    private long lastRefreshTime = 0;

    @Override
    public void initialize(Defaults defaults) {
        rememberPlatformVersion(defaults);

        SettingsDescriptor sd = createSD();

        SettingTab generalTab = sd.addTab(get("TAB_GENERAL"));
        SettingGroup generalGroup = generalTab.addGroup("API Settings");
        // The default is empty, and updateDrawing stops with a warning until a key is entered. The
        // raw string is sent after "Basic " or "Bearer " in request headers.
        generalGroup.addRow(new StringDescriptor(API_KEY, get("API_KEY"), ""));
        generalGroup.addRow(new StringDescriptor(TICKER, "Ticker", ""));
        // Only honoured together with a Ticker. updateDrawing refuses to fetch when this is set
        // and the Ticker is blank.
        generalGroup.addRow(new StringDescriptor(FUTURES_TARGET, "Futures Target (Auto-Convert)", ""));

        List<NVP> modelTypeOptions = new ArrayList<>();
        modelTypeOptions.add(new NVP("Naive GEX", "classic"));
        modelTypeOptions.add(new NVP("Classified GEX (State Users Only)", "state"));
        // The NVP value ("classic" or "state"), not the label, is what getString returns and what
        // is placed in request paths.
        generalGroup.addRow(new DiscreteDescriptor(GEX_VOLUME_TYPE, "GEX Model", "state", modelTypeOptions));

        List<NVP> volumeAggregationOptions = new ArrayList<>();
        volumeAggregationOptions.add(new NVP("90d agg GEX", "full"));
        volumeAggregationOptions.add(new NVP("0dte GEX", "zero"));
        volumeAggregationOptions.add(new NVP("1dte GEX", "one"));
        // Defaults to the full aggregation. The value also feeds historyCategoryFor, so changing
        // it resets the historical majors trail.
        generalGroup.addRow(new DiscreteDescriptor(AGG_PERIOD_VOLUME, "GEX by Volume Aggregation Period", "full", volumeAggregationOptions));

        List<NVP> oiAggregationOptions = new ArrayList<>();
        oiAggregationOptions.add(new NVP("90d agg GEX", "full"));
        oiAggregationOptions.add(new NVP("0dte GEX", "zero"));
        oiAggregationOptions.add(new NVP("1dte GEX", "one"));
        generalGroup.addRow(new DiscreteDescriptor(AGG_PERIOD_OI, "GEX by Open Interest Aggregation Period", "full", oiAggregationOptions));

        List<NVP> greekAggregationOptions = new ArrayList<>();
        greekAggregationOptions.add(new NVP("Gamma 0dte", "gamma"));
        greekAggregationOptions.add(new NVP("Gamma 1dte", "gamma_one"));
        // Only two option values exist, and fetchGreekData always pairs them with the "state"
        // model segment.
        generalGroup.addRow(new DiscreteDescriptor(GREEK_CATEGORY, "Options Profile (State Users Only)", "gamma", greekAggregationOptions));

        // Arguments are default, minimum, maximum and step. The minimum of 0.0001 keeps the
        // multiplier above zero, so strike prices can never collapse to a single line or flip
        // order.
        generalGroup.addRow(new DoubleDescriptor(STRIKE_MULT_FACTOR, "Strike Multiplier", 1, 0.0001, 10000.0, 0.01));
        // Added after the multiplier in applyStrikeTransform. For example, multiplier 1 and offset
        // 25 draw a 5 000 strike at 5 025.
        generalGroup.addRow(new DoubleDescriptor(STRIKE_ADD_OFFSET, "Strike Additive Offset", 0, -10000.0, 10000.0, 0.25));

        SettingTab gxVolumeBarsTab = sd.addTab("Call/Put GEX Volume Profile");
        SettingGroup mainSettings = gxVolumeBarsTab.addGroup(get("Call/Put GEX Volume Profile"));
        mainSettings.addRow(new BooleanDescriptor(GEX_PLOT_STRIKES, "Show Call/Put GEX Profile Bars", true));
        // Percent of chart width used as maxPx in drawProfile. At 25 % on a 1 000 px chart, the
        // reference bar is 250 px long.
        mainSettings.addRow(new IntegerDescriptor(GEX_STRIKE_PROFILE_MAX_WIDTH_PERCENTAGE, "GEX by Volume Profile Width (% of Chart Canvas)", 25, 1, 100, 1));
        mainSettings.addRow(new BooleanDescriptor(GEX_SECOND_MAX_SCALING, "Second-Largest Bar Scaling", false));
        // Extra pixels added only to bars that exceed the second-largest reference when
        // second-largest scaling is on. See calculateProfileWidth.
        mainSettings.addRow(new IntegerDescriptor(GEX_LARGEST_BAR_LENGTH, "Largest Bar Extension", 10, 0, 500, 1));

        List<NVP> alignmentOptions = new ArrayList<>();
        alignmentOptions.add(new NVP("Left", "LEFT"));
        alignmentOptions.add(new NVP("Right", "RIGHT"));
        alignmentOptions.add(new NVP("Center", "CENTER"));
        // drawProfile matches these exact strings. "LEFT" grows bars leftward from the origin,
        // "CENTER" splits by sign, and "RIGHT" falls to the switch default and grows rightward.
        mainSettings.addRow(new DiscreteDescriptor(GEX_BAR_ALIGNMENT, "GEX Bar Direction", "LEFT", alignmentOptions));
        // The origin x is chart x plus this percent of chart width. The default 75 with leftward
        // bars puts the volume profile in the right part of the chart.
        mainSettings.addRow(new IntegerDescriptor(GEX_X_ALIGN_POSITION_PERCENTAGE, "GEX by Volume Profile Origin Position (% of Chart Canvas)", 75, 0, 100, 1));
        mainSettings.addRow(new ColorDescriptor(CALL_GEX_BAR_COLOR, "Call GEX Bar Color", defaults.getGreen()));
        mainSettings.addRow(new ColorDescriptor(PUT_GEX_BAR_COLOR, "Put GEX Bar Color", defaults.getRed()));
        mainSettings.addRow(new IntegerDescriptor(GEX_BAR_THICKNESS, "GEX Bar Thickness", 2, 1, 50, 1));

        // Bar filters – keep only the N largest call/put profile bars.
        // Set to 0 to show all bars (default).
        SettingGroup volumeFilter = gxVolumeBarsTab.addGroup("Profile Filter");
        // drawProfile applies these after reading the strikes. Entries whose value is exactly zero
        // disappear whenever either side's filter is positive.
        volumeFilter.addRow(new IntegerDescriptor(FILTER_VOLUME_TOP, "N Largest Positive Bars (0 = All)", 0, 0, 1000, 1));
        volumeFilter.addRow(new IntegerDescriptor(FILTER_VOLUME_BOTTOM, "N Largest Negative Bars (0 = All)", 0, 0, 1000, 1));

        // The five styles are built in this order (1, 5, 10, 15, 30 minutes) in draw, and they
        // pair with index 0–4 of each strike's priors array.
        SettingGroup dotsVolume = gxVolumeBarsTab.addGroup(get("Prior Dot Settings"));
        dotsVolume.addRow(new ColorDescriptor(GEX_PRIOR_ONE_MIN_POS_DOT_COLOR, "1 Minute Positive Color", defaults.getGreen()));
        dotsVolume.addRow(new ColorDescriptor(GEX_PRIOR_ONE_MIN_NEG_DOT_COLOR, "1 Minute Negative Color", defaults.getRed()));
        dotsVolume.addRow(new IntegerDescriptor(GEX_PRIOR_ONE_MIN_DOT_SIZE, "Size", 3, 0, 15, 1));
        dotsVolume.addRow(new ColorDescriptor(GEX_PRIOR_FIVE_MIN_POS_DOT_COLOR, "5 Minute Positive Color", defaults.getGreen()));
        dotsVolume.addRow(new ColorDescriptor(GEX_PRIOR_FIVE_MIN_NEG_DOT_COLOR, "5 Minute Negative Color", defaults.getRed()));
        dotsVolume.addRow(new IntegerDescriptor(GEX_PRIOR_FIVE_MIN_DOT_SIZE, "Size", 3, 0, 15, 1));
        dotsVolume.addRow(new ColorDescriptor(GEX_PRIOR_TEN_MIN_POS_DOT_COLOR, "10 Minute Positive Color", defaults.getGreen()));
        dotsVolume.addRow(new ColorDescriptor(GEX_PRIOR_TEN_MIN_NEG_DOT_COLOR, "10 Minute Negative Color", defaults.getRed()));
        dotsVolume.addRow(new IntegerDescriptor(GEX_PRIOR_TEN_MIN_DOT_SIZE, "Size", 3, 0, 15, 1));
        dotsVolume.addRow(new ColorDescriptor(GEX_PRIOR_FIFTEEN_MIN_POS_DOT_COLOR, "15 Minute Positive Color", defaults.getGreen()));
        dotsVolume.addRow(new ColorDescriptor(GEX_PRIOR_FIFTEEN_MIN_NEG_DOT_COLOR, "15 Minute Negative Color", defaults.getRed()));
        dotsVolume.addRow(new IntegerDescriptor(GEX_PRIOR_FIFTEEN_MIN_DOT_SIZE, "Size", 3, 0, 15, 1));
        dotsVolume.addRow(new ColorDescriptor(GEX_PRIOR_THIRTY_MIN_POS_DOT_COLOR, "30 Minute Positive Color", defaults.getGreen()));
        dotsVolume.addRow(new ColorDescriptor(GEX_PRIOR_THIRTY_MIN_NEG_DOT_COLOR, "30 Minute Negative Color", defaults.getRed()));
        dotsVolume.addRow(new IntegerDescriptor(GEX_PRIOR_THIRTY_MIN_DOT_SIZE, "Size", 3, 0, 15, 1));

        SettingTab gxOpenInterestTab = sd.addTab("Call/Put GEX Open Interest Profile");
        SettingGroup oiSettings = gxOpenInterestTab.addGroup(get("Call/Put GEX Open Interest Profile"));
        // When on, this turns on the OI fetch on its own. The OI profile draws no prior dots.
        oiSettings.addRow(new BooleanDescriptor(GEX_OI_PLOT, "Show Call/Put GEX by OI Profile Bars", true));
        oiSettings.addRow(new IntegerDescriptor(GEX_OI_PROFILE_MAX_WIDTH_PERCENTAGE, "GEX by OI Profile Width (% of Chart Canvas)", 25, 1, 100, 1));
        oiSettings.addRow(new BooleanDescriptor(GEX_OI_SECOND_MAX_SCALING, "Second-Largest Bar Scaling", false));
        oiSettings.addRow(new IntegerDescriptor(GEX_OI_LARGEST_BAR_LENGTH, "Largest Bar Extension", 10, 0, 500, 1));

        List<NVP> oiBarAlignmentOptions = new ArrayList<>();
        oiBarAlignmentOptions.add(new NVP("Left", "LEFT"));
        oiBarAlignmentOptions.add(new NVP("Right", "RIGHT"));
        oiBarAlignmentOptions.add(new NVP("Center", "CENTER"));
        // Defaults to "RIGHT" so that, with an origin at 0 %, OI bars grow inward from the left
        // edge.
        oiSettings.addRow(new DiscreteDescriptor(OI_BAR_ALIGNMENT, "GEX by OI Bar Direction", "RIGHT", oiBarAlignmentOptions));

        // A 0 % origin with rightward bars keeps the OI profile on the left side, apart from the
        // volume profile's default at 75 %.
        oiSettings.addRow(new IntegerDescriptor(OI_X_ALIGN_POSITION_PERCENTAGE, "GEX by OI Profile Origin Position (% of Chart Canvas)", 0, 0, 100, 1));
        oiSettings.addRow(new ColorDescriptor(CALL_GEX_OI_BAR_COLOR, "Call GEX by OI Bar Color", defaults.getGreen()));
        oiSettings.addRow(new ColorDescriptor(PUT_GEX_OI_BAR_COLOR, "Put GEX by OI Bar Color", defaults.getRed()));
        oiSettings.addRow(new IntegerDescriptor(OI_BAR_THICKNESS, "Bar Thickness", 2, 1, 50, 1));

        // Bar filters (OI profile)
        SettingGroup oiFilter = gxOpenInterestTab.addGroup("Profile Filter");
        oiFilter.addRow(new IntegerDescriptor(FILTER_OI_TOP, "N Largest Positive Bars (0 = All)", 0, 0, 1000, 1));
        oiFilter.addRow(new IntegerDescriptor(FILTER_OI_BOTTOM, "N Largest Negative Bars (0 = All)", 0, 0, 1000, 1));

        SettingTab gxGreekTab = sd.addTab("Long/Short Gamma Profile");
        SettingGroup greekSettings = gxGreekTab.addGroup(get("Long/Short Gamma Profile"));
        greekSettings.addRow(new BooleanDescriptor(GREEK_PLOT_STRIKES, "Show Long/Short Gamma Profile Bars", true));
        greekSettings.addRow(new IntegerDescriptor(GREEK_STRIKE_PROFILE_MAX_WIDTH_PERCENTAGE, "Greek Profile Width (% of Chart Canvas)", 25, 1, 100, 1));
        greekSettings.addRow(new BooleanDescriptor(GREEK_SECOND_MAX_SCALING, "Second-Largest Bar Scaling", false));
        greekSettings.addRow(new IntegerDescriptor(GREEK_LARGEST_BAR_LENGTH, "Largest Bar Extension", 10, 0, 500, 1));

        List<NVP> greekAlignmentOptions = new ArrayList<>();
        greekAlignmentOptions.add(new NVP("Left", "LEFT"));
        greekAlignmentOptions.add(new NVP("Right", "RIGHT"));
        greekAlignmentOptions.add(new NVP("Center", "CENTER"));
        greekSettings.addRow(new DiscreteDescriptor(GREEK_BAR_ALIGNMENT, "Greek Bar Direction", "RIGHT", greekAlignmentOptions));

        // The default origin at 25 % with rightward bars places the Greek profile to the right of
        // the OI profile.
        greekSettings.addRow(new IntegerDescriptor(GREEK_X_ALIGN_POSITION_PERCENTAGE, "Greek Profile Origin Position (% of Chart Canvas)", 25, 0, 100, 1));
        greekSettings.addRow(new ColorDescriptor(LONG_GAMMA_BAR_COLOR, "Long Gamma Bar Color", new Color(0, 255, 255)));
        greekSettings.addRow(new ColorDescriptor(SHORT_GAMMA_BAR_COLOR, "Short Gamma Bar Color", new Color(174, 74, 213)));
        greekSettings.addRow(new IntegerDescriptor(GREEK_BAR_THICKNESS, "Bar Thickness", 2, 1, 50, 1));

        // Bar filters (Greek profile)
        SettingGroup greekFilter = gxGreekTab.addGroup("Profile Filter");
        greekFilter.addRow(new IntegerDescriptor(FILTER_GREEK_TOP, "N Largest Positive Bars (0 = All)", 0, 0, 1000, 1));
        greekFilter.addRow(new IntegerDescriptor(FILTER_GREEK_BOTTOM, "N Largest Negative Bars (0 = All)", 0, 0, 1000, 1));

        // Only three prior styles exist for the Greek profile, so any prior past index 2 in a
        // Greek strike is never drawn.
        SettingGroup dotsGreek = gxGreekTab.addGroup(get("Prior Dot Settings"));
        dotsGreek.addRow(new ColorDescriptor(GREEK_PRIOR_FIVE_MIN_POS_DOT_COLOR, "5 Minute Positive Color", new Color(0, 255, 255)));
        dotsGreek.addRow(new ColorDescriptor(GREEK_PRIOR_FIVE_MIN_NEG_DOT_COLOR, "5 Minute Negative Color", new Color(174, 74, 213)));
        dotsGreek.addRow(new IntegerDescriptor(GREEK_PRIOR_FIVE_MIN_DOT_SIZE, "Size", 3, 0, 15, 1));
        dotsGreek.addRow(new ColorDescriptor(GREEK_PRIOR_FIFTEEN_MIN_POS_DOT_COLOR, "15 Minute Positive Color", new Color(0, 255, 255)));
        dotsGreek.addRow(new ColorDescriptor(GREEK_PRIOR_FIFTEEN_MIN_NEG_DOT_COLOR, "15 Minute Negative Color", new Color(174, 74, 213)));
        dotsGreek.addRow(new IntegerDescriptor(GREEK_PRIOR_FIFTEEN_MIN_DOT_SIZE, "Size", 3, 0, 15, 1));
        dotsGreek.addRow(new ColorDescriptor(GREEK_PRIOR_THIRTY_MIN_POS_DOT_COLOR, "30 Minute Positive Color", new Color(0, 255, 255)));
        dotsGreek.addRow(new ColorDescriptor(GREEK_PRIOR_THIRTY_MIN_NEG_DOT_COLOR, "30 Minute Negative Color", new Color(174, 74, 213)));
        dotsGreek.addRow(new IntegerDescriptor(GREEK_PRIOR_THIRTY_MIN_DOT_SIZE, "Size", 3, 0, 15, 1));

        // --- Tables tab ---
        List<NVP> tableCornerOptions = new ArrayList<>();
        tableCornerOptions.add(new NVP("Top Left", "TOP_LEFT"));
        tableCornerOptions.add(new NVP("Top Right", "TOP_RIGHT"));
        tableCornerOptions.add(new NVP("Bottom Left", "BOTTOM_LEFT"));
        tableCornerOptions.add(new NVP("Bottom Right", "BOTTOM_RIGHT"));

        // Both tables share the corner option list. Their default offsets put the levels table 220
        // px to the right of the max change table in the same bottom-left corner.
        SettingTab tablesTab = sd.addTab("Tables");
        SettingGroup maxChangeTableGroup = tablesTab.addGroup("Max Change Table");
        // Off by default. While off, the Max Change endpoint is never requested and any stored
        // snapshot is cleared.
        maxChangeTableGroup.addRow(new BooleanDescriptor(SHOW_MAX_CHANGE_TABLE, "Show Max Change Table", false));
        maxChangeTableGroup.addRow(new DiscreteDescriptor(MAX_CHANGE_CORNER, "Corner", "BOTTOM_LEFT", tableCornerOptions));
        maxChangeTableGroup.addRow(new IntegerDescriptor(MAX_CHANGE_OFFSET_X, "Offset X (px)", 10, 0, 5000, 1));
        maxChangeTableGroup.addRow(new IntegerDescriptor(MAX_CHANGE_OFFSET_Y, "Offset Y (px)", 45, 0, 5000, 1));
        maxChangeTableGroup.addRow(new IntegerDescriptor(MAX_CHANGE_FONT_SIZE, "Font Size", 12, 6, 40, 1));

        SettingGroup levelsTableGroup = tablesTab.addGroup("Levels Table");
        levelsTableGroup.addRow(new BooleanDescriptor(SHOW_LEVELS_TABLE, "Show Levels Table", false));
        levelsTableGroup.addRow(new DiscreteDescriptor(LEVELS_CORNER, "Corner", "BOTTOM_LEFT", tableCornerOptions));
        // Offset from the chosen corner's vertical edge. tableOrigin clamps right-anchored tables
        // so they never start left of the chart bounds.
        levelsTableGroup.addRow(new IntegerDescriptor(LEVELS_OFFSET_X, "Offset X (px)", 220, 0, 5000, 1));
        levelsTableGroup.addRow(new IntegerDescriptor(LEVELS_OFFSET_Y, "Offset Y (px)", 45, 0, 5000, 1));
        levelsTableGroup.addRow(new IntegerDescriptor(LEVELS_FONT_SIZE, "Font Size", 12, 6, 40, 1));
        // The seven toggles only filter rows that already have data. Zero-valued major rows are
        // skipped even when turned on.
        levelsTableGroup.addRow(new BooleanDescriptor(LEVELS_SHOW_ZERO_GAMMA, "Volume: Zero Gamma", true));
        levelsTableGroup.addRow(new BooleanDescriptor(LEVELS_SHOW_MAJOR_POS_VOL, "Volume: Major Positive", true));
        levelsTableGroup.addRow(new BooleanDescriptor(LEVELS_SHOW_MAJOR_NEG_VOL, "Volume: Major Negative", true));
        levelsTableGroup.addRow(new BooleanDescriptor(LEVELS_SHOW_NET_GEX_VOL, "Volume: Net GEX", true));
        levelsTableGroup.addRow(new BooleanDescriptor(LEVELS_SHOW_MAJOR_POS_OI, "Open Interest: Major Positive", true));
        levelsTableGroup.addRow(new BooleanDescriptor(LEVELS_SHOW_MAJOR_NEG_OI, "Open Interest: Major Negative", true));
        levelsTableGroup.addRow(new BooleanDescriptor(LEVELS_SHOW_NET_GEX_OI, "Open Interest: Net GEX", true));

        SettingTab majorsTab = sd.addTab(get("LBL_MAJORS"));
        SettingGroup majorsGroup = majorsTab.addGroup(get("LBL_MAJORS_STYLING"));
        // Settings keys are the enum names, so drawMajorLines can look each path up by
        // Majors.toString(). The trailing booleans are PathDescriptor flags whose meaning is set
        // by the SDK.
        majorsGroup.addRow(new PathDescriptor(Majors.MAJOR_NEG_OI.toString(), get("MAJOR_NEG_OI_PLOT"), defaults.getRed(), 1.0f, null, true, true, true));
        majorsGroup.addRow(new PathDescriptor(Majors.MAJOR_POS_OI.toString(), get("MAJOR_POS_OI_PLOT"), defaults.getGreen(), 1.0f, null, true, true, true));
        majorsGroup.addRow(new PathDescriptor(Majors.ZERO_GAMMA.toString(), get("ZERO_GAMMA_PLOT"), defaults.getOrange(), 1.0f, new float[]{3, 3}, true, true, true, true));
        majorsGroup.addRow(new PathDescriptor(Majors.MAJOR_POS_VOL.toString(), get("MAJOR_POS_VOL_PLOT"), defaults.getGreen(), 1.0f, new float[]{3, 3}, true, true, true, true));
        majorsGroup.addRow(new PathDescriptor(Majors.MAJOR_NEG_VOL.toString(), get("MAJOR_NEG_VOL_PLOT"), defaults.getRed(), 1.0f, new float[]{3, 3}, true, true, true, true));
        majorsGroup.addRow(new PathDescriptor(Majors.MAJOR_LONG_GAMMA.toString(), get("MAJOR_LONG_GAMMA_PLOT"), new Color(0, 255, 255), 1.0f, new float[]{3, 3}, true, true, true, true));
        majorsGroup.addRow(new PathDescriptor(Majors.MAJOR_SHORT_GAMMA.toString(), get("MAJOR_SHORT_GAMMA_PLOT"), new Color(174, 74, 213), 1.0f, new float[]{3, 3}, true, true, true, true));

        // Each PathDescriptor key is the HistoricalMajors name. updateDrawing reads isEnabled on
        // each to build the fetch mask.
        SettingGroup historicalMajorsGroup = majorsTab.addGroup("Classic Historical Majors");
        historicalMajorsGroup.addRow(new BooleanDescriptor(SHOW_CLASSIC_HISTORICAL_MAJORS,
                "Show Classic Historical Majors", false));
        historicalMajorsGroup.addRow(new PathDescriptor(HistoricalMajors.HISTORICAL_MAJOR_POS_VOL.toString(),
                "Historical Major Positive", defaults.getGreen(), Enums.PointType.DOT, Enums.Size.VERY_SMALL,
                true, true, true));
        historicalMajorsGroup.addRow(new PathDescriptor(HistoricalMajors.HISTORICAL_MAJOR_NEG_VOL.toString(),
                "Historical Major Negative", defaults.getRed(), Enums.PointType.DOT, Enums.Size.VERY_SMALL,
                true, true, true));
        historicalMajorsGroup.addRow(new PathDescriptor(HistoricalMajors.HISTORICAL_ZERO_GAMMA.toString(),
                "Historical Zero Gamma", defaults.getOrange(), Enums.PointType.DOT, Enums.Size.VERY_SMALL,
                true, true, true));

        // Quick-access on the Configure popover: the common toggles on one row,
        // the matching sizing/scaling and alignment controls on separate rows.
        sd.addQuickSettings(API_KEY, TICKER, FUTURES_TARGET, GEX_VOLUME_TYPE, GREEK_CATEGORY, STRIKE_MULT_FACTOR, STRIKE_ADD_OFFSET);
        // Each addQuickSettings call is one row on the Configure popover. This row gathers the
        // visibility switches for all three profiles, the historical majors and both tables.
        sd.addQuickSettings(GEX_PLOT_STRIKES, GREEK_PLOT_STRIKES, GEX_OI_PLOT, SHOW_CLASSIC_HISTORICAL_MAJORS, SHOW_MAX_CHANGE_TABLE, SHOW_LEVELS_TABLE);
        sd.addQuickSettings(GEX_SECOND_MAX_SCALING, GEX_LARGEST_BAR_LENGTH, GREEK_SECOND_MAX_SCALING, GREEK_LARGEST_BAR_LENGTH, GEX_OI_SECOND_MAX_SCALING, GEX_OI_LARGEST_BAR_LENGTH);
        sd.addQuickSettings(GEX_BAR_ALIGNMENT, GEX_X_ALIGN_POSITION_PERCENTAGE, GREEK_BAR_ALIGNMENT, GREEK_X_ALIGN_POSITION_PERCENTAGE, OI_BAR_ALIGNMENT, OI_X_ALIGN_POSITION_PERCENTAGE);
    }

    /**
     * Check if current time is within US stock market hours (9:30 AM - 4:00 PM ET, Mon-Fri).
     */
    private boolean isMarketHours() {
        // The time is read in the New York zone so the result does not depend on the machine's
        // clock zone. The window is 09:30:00 inclusive to 16:00:00 exclusive, so a tick at exactly
        // 16:00:00 does not refresh.
        ZonedDateTime etNow = ZonedDateTime.now(ZoneId.of("America/New_York"));
        DayOfWeek day = etNow.getDayOfWeek();

        if (day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY) {
            return false;
        }

        LocalTime open = LocalTime.of(9, 30);
        LocalTime close = LocalTime.of(16, 0);
        LocalTime now = etNow.toLocalTime();

        return !now.isBefore(open) && now.isBefore(close);
    }

    /**
     * Double-checked creation on the study monitor, which prepareFuturesConversion and
     * shouldRefreshFuturesConversion also lock. The figure is re-added whenever it is missing from
     * getFigures, so callers can invoke this freely before touching the drawer.
     */
    private void ensureProfileDrawer() {
        if (gexVolumeProfileDrawer == null) {
            synchronized (this) {
                if (gexVolumeProfileDrawer == null) {
                    gexVolumeProfileDrawer = new GexVolumeProfileDrawer();
                }
            }
        }

        if (!getFigures().contains(gexVolumeProfileDrawer)) {
            addFigure(gexVolumeProfileDrawer);
        }
    }

    /**
     * Returning true has the platform repaint the whole chart on each update, so the overlay
     * figure is redrawn along with the bars.
     */
    @Override
    public boolean isRepaintAllOnUpdate() {
        return true;
    }
    /**
     * Adds the figure and, if a context already exists and no initial refresh has started, begins
     * a verbose first refresh. Setting lastRefreshTime afterwards delays the first bar-driven
     * refresh by REFRESH_INTERVAL_MS.
     */
    @Override
    public void onLoad(Defaults defaults) {
        ensureProfileDrawer();
        DataContext ctx = getDataContext();
        if (ctx != null && initialRefreshRequested.compareAndSet(false, true)) {
            updateDrawing(ctx, true, 1);
        }
        lastRefreshTime = System.currentTimeMillis();
    }

    @Override
    public void onSettingsUpdated(DataContext ctx) {
        // Marked before super.onSettingsUpdated, so a calculateValues call reached through the
        // superclass does not start a second refresh alongside the one below.
        initialRefreshRequested.set(true);
        super.onSettingsUpdated(ctx);

        // Clearing the auth flags and counters gives every endpoint a fresh chance with the new
        // settings. lastMaxChangeFetch = 0 lets the Max Change table refresh at once instead of
        // waiting up to 3 s.
        gexVolumeFetchFailed = false;
        gexOiFetchFailed = false;
        greekFetchFailed = false;
        classicMajorsFetchFailed = false;
        maxChangeFetchFailed = false;
        lastMaxChangeFetch = 0L;
        gexVolumeFailCount = 0;
        gexOiFailCount = 0;
        greekFailCount = 0;
        classicMajorsFailCount = 0;
        futuresConversionAuthFailed = false;
        lastFuturesConversionAttempt = 0L;
        ensureProfileDrawer();
        // The platform may pass no context here. The last context seen by calculateValues or
        // updateDrawing stands in when available.
        DataContext targetCtx = ctx != null ? ctx : latestDataContext;
        if (targetCtx != null) {
            initialRefreshRequested.set(true);
            updateDrawing(targetCtx, true, 1);
        } else {
            // With no context, the flag is dropped back to false so the next calculateValues
            // performs the verbose initial refresh.
            initialRefreshRequested.set(false);
            warning("GEX Profile settings changed before MotiveWave supplied a data context.");
        }
        lastRefreshTime = System.currentTimeMillis();
    }

    /**
     * Outside regular hours live refreshes stop, and the profile keeps showing the last fetched
     * snapshot. Settings changes still refresh through onSettingsUpdated.
     */
    @Override
    public void onBarUpdate(DataContext ctx) {
        if (!isMarketHours()) return;

        long now = System.currentTimeMillis();
        // For example, with lastRefreshTime at 10 000 ms, a tick at 10 600 ms returns while one at
        // 11 000 ms refreshes and moves lastRefreshTime to 11 000.
        if (now - lastRefreshTime < REFRESH_INTERVAL_MS) {
            return;
        }

        updateDrawing(ctx, false, 1);
        lastRefreshTime = now;
    }

    /**
     * Same throttle as onBarUpdate and shares lastRefreshTime with it, so a bar close right after
     * a tick refresh is skipped.
     */
    @Override
    public void onBarClose(DataContext ctx) {
        if (!isMarketHours()) return;

        long now = System.currentTimeMillis();
        if (now - lastRefreshTime < REFRESH_INTERVAL_MS) {
            return;
        }

        updateDrawing(ctx, false, 1);
        lastRefreshTime = now;
    }

    /**
     * Records the context for later retries and follow-ups. The compareAndSet makes only the first
     * call after start (or after a context-less settings change) trigger a verbose refresh.
     */
    @Override
    protected void calculateValues(DataContext ctx) {
        ensureProfileDrawer();
        this.latestDataContext = ctx;

        if (initialRefreshRequested.compareAndSet(false, true)) {
            updateDrawing(ctx, true, 1);
            lastRefreshTime = System.currentTimeMillis();
        }
    }

    /**
     * Sets the flag before shutting the executor down, so tasks still running see it in
     * completeRefresh and schedule nothing new. shutdownNow also drops queued retries.
     */
    @Override
    public void destroy() {
        destroyed = true;
        executor.shutdownNow();
        super.destroy();
    }

    /**
     * The central refresh on the caller's thread. It pushes all settings into the drawer, requests
     * an immediate redraw, validates ticker and key, works out which endpoints are needed, and
     * queues one worker task that fetches them in order. Each early return still redraws so new
     * styling shows without data. verboseLog chooses warning or debug logging and allows retries.
     * attempt is the 1-based try number used by completeRefresh.
     */
    private void updateDrawing(DataContext ctx, boolean verboseLog, int attempt) {
        // A null context leaves nothing to draw against. After destroy no work may start because
        // the executor is already shut down.
        if (destroyed || ctx == null) return;
        this.latestDataContext = ctx;
        ensureProfileDrawer();

        String apiKey = getSettings().getString(API_KEY);

        boolean plotGex = getSettings().getBoolean(GEX_PLOT_STRIKES);
        boolean plotGreek = getSettings().getBoolean(GREEK_PLOT_STRIKES);
        boolean plotOiGex = getSettings().getBoolean(GEX_OI_PLOT);
        boolean showClassicHistoricalMajors =
                getSettings().getBoolean(SHOW_CLASSIC_HISTORICAL_MAJORS, false);

        double multFactor = getSettings().getDouble(STRIKE_MULT_FACTOR, 1.0);
        double addOffset = getSettings().getDouble(STRIKE_ADD_OFFSET, 0.0);
        // The user strike transform is applied after the futures conversion. See
        // applyStrikeTransform for the composition order.
        gexVolumeProfileDrawer.setStrikeTransform(multFactor, addOffset);

        gexVolumeProfileDrawer.setGexPlotStrikes(plotGex);
        gexVolumeProfileDrawer.setGexMaxWidthPercentage(getSettings().getInteger(GEX_STRIKE_PROFILE_MAX_WIDTH_PERCENTAGE));
        gexVolumeProfileDrawer.setGexSecondMaxScaling(getSettings().getBoolean(GEX_SECOND_MAX_SCALING, false));
        gexVolumeProfileDrawer.setGexLargestBarLength(getSettings().getInteger(GEX_LARGEST_BAR_LENGTH, 10));
        gexVolumeProfileDrawer.setCallGexBarColor(getSettings().getColor(CALL_GEX_BAR_COLOR));
        gexVolumeProfileDrawer.setPutGexBarColor(getSettings().getColor(PUT_GEX_BAR_COLOR));
        gexVolumeProfileDrawer.setGexBarThickness(getSettings().getInteger(GEX_BAR_THICKNESS));
        gexVolumeProfileDrawer.setGexBarAlignment(getSettings().getString(GEX_BAR_ALIGNMENT));
        gexVolumeProfileDrawer.setGexXAlignPositionPercentage(getSettings().getInteger(GEX_X_ALIGN_POSITION_PERCENTAGE));

        gexVolumeProfileDrawer.setGreekPlotStrikes(plotGreek);
        gexVolumeProfileDrawer.setGreekMaxWidthPercentage(getSettings().getInteger(GREEK_STRIKE_PROFILE_MAX_WIDTH_PERCENTAGE));
        gexVolumeProfileDrawer.setGreekSecondMaxScaling(getSettings().getBoolean(GREEK_SECOND_MAX_SCALING, false));
        gexVolumeProfileDrawer.setGreekLargestBarLength(getSettings().getInteger(GREEK_LARGEST_BAR_LENGTH, 10));
        gexVolumeProfileDrawer.setLongGammaColor(getSettings().getColor(LONG_GAMMA_BAR_COLOR));
        gexVolumeProfileDrawer.setShortGammaColor(getSettings().getColor(SHORT_GAMMA_BAR_COLOR));
        gexVolumeProfileDrawer.setGreekBarThickness(getSettings().getInteger(GREEK_BAR_THICKNESS));
        gexVolumeProfileDrawer.setGreekBarAlignment(getSettings().getString(GREEK_BAR_ALIGNMENT));
        gexVolumeProfileDrawer.setGreekXAlignPositionPercentage(getSettings().getInteger(GREEK_X_ALIGN_POSITION_PERCENTAGE));

        gexVolumeProfileDrawer.setGexOIPlot(plotOiGex);
        gexVolumeProfileDrawer.setOIMaxWidthPercentage(getSettings().getInteger(GEX_OI_PROFILE_MAX_WIDTH_PERCENTAGE));
        gexVolumeProfileDrawer.setOISecondMaxScaling(getSettings().getBoolean(GEX_OI_SECOND_MAX_SCALING, false));
        gexVolumeProfileDrawer.setOILargestBarLength(getSettings().getInteger(GEX_OI_LARGEST_BAR_LENGTH, 10));
        gexVolumeProfileDrawer.setCallOIGexBarColor(getSettings().getColor(CALL_GEX_OI_BAR_COLOR));
        gexVolumeProfileDrawer.setPutOIGexBarColor(getSettings().getColor(PUT_GEX_OI_BAR_COLOR));
        gexVolumeProfileDrawer.setOIBarThickness(getSettings().getInteger(OI_BAR_THICKNESS));
        gexVolumeProfileDrawer.setOIBarAlignment(getSettings().getString(OI_BAR_ALIGNMENT));
        gexVolumeProfileDrawer.setGexOIXAlignPositionPercentage(getSettings().getInteger(OI_X_ALIGN_POSITION_PERCENTAGE));

        // Bar filters (Largest N)
        gexVolumeProfileDrawer.setGexFilter(
                getSettings().getInteger(FILTER_VOLUME_TOP, 0),
                getSettings().getInteger(FILTER_VOLUME_BOTTOM, 0)
        );
        // Each filter pair comes from its own settings. The 0 fallback means unlimited when a key
        // has no stored value.
        gexVolumeProfileDrawer.setOIFilter(
                getSettings().getInteger(FILTER_OI_TOP, 0),
                getSettings().getInteger(FILTER_OI_BOTTOM, 0)
        );
        gexVolumeProfileDrawer.setGreekFilter(
                getSettings().getInteger(FILTER_GREEK_TOP, 0),
                getSettings().getInteger(FILTER_GREEK_BOTTOM, 0)
        );

        // These two booleans also decide whether the Max Change and levels data are fetched
        // further down.
        boolean showMaxChangeTable = getSettings().getBoolean(SHOW_MAX_CHANGE_TABLE, false);
        boolean showLevelsTable = getSettings().getBoolean(SHOW_LEVELS_TABLE, false);
        gexVolumeProfileDrawer.setMaxChangeTableSettings(
                showMaxChangeTable,
                getSettings().getString(MAX_CHANGE_CORNER, "BOTTOM_LEFT"),
                getSettings().getInteger(MAX_CHANGE_OFFSET_X, 10),
                getSettings().getInteger(MAX_CHANGE_OFFSET_Y, 45),
                getSettings().getInteger(MAX_CHANGE_FONT_SIZE, 12));
        // The array order must match the rows indexes used in drawLevelsTable: zero gamma, vol
        // positive, vol negative, vol net, OI positive, OI negative, OI net.
        gexVolumeProfileDrawer.setLevelsTableSettings(
                showLevelsTable,
                getSettings().getString(LEVELS_CORNER, "BOTTOM_LEFT"),
                getSettings().getInteger(LEVELS_OFFSET_X, 220),
                getSettings().getInteger(LEVELS_OFFSET_Y, 45),
                getSettings().getInteger(LEVELS_FONT_SIZE, 12),
                new boolean[]{
                        getSettings().getBoolean(LEVELS_SHOW_ZERO_GAMMA, true),
                        getSettings().getBoolean(LEVELS_SHOW_MAJOR_POS_VOL, true),
                        getSettings().getBoolean(LEVELS_SHOW_MAJOR_NEG_VOL, true),
                        getSettings().getBoolean(LEVELS_SHOW_NET_GEX_VOL, true),
                        getSettings().getBoolean(LEVELS_SHOW_MAJOR_POS_OI, true),
                        getSettings().getBoolean(LEVELS_SHOW_MAJOR_NEG_OI, true),
                        getSettings().getBoolean(LEVELS_SHOW_NET_GEX_OI, true)});

        // Hiding the table drops its snapshot at once. draw's early-return check also looks at
        // maxChangeSnapshot, so this keeps stale table data from being treated as content.
        if (!showMaxChangeTable) {
            gexVolumeProfileDrawer.setMaxChangeSnapshot(null);
        }
        
        gexVolumeProfileDrawer.setGexPriorOneMinPosDotColor(getSettings().getColor(GEX_PRIOR_ONE_MIN_POS_DOT_COLOR));
        gexVolumeProfileDrawer.setGexPriorOneMinNegDotColor(getSettings().getColor(GEX_PRIOR_ONE_MIN_NEG_DOT_COLOR));
        gexVolumeProfileDrawer.setGexPriorOneMinDotSize(getSettings().getInteger(GEX_PRIOR_ONE_MIN_DOT_SIZE));
        gexVolumeProfileDrawer.setGexPriorFiveMinPosDotColor(getSettings().getColor(GEX_PRIOR_FIVE_MIN_POS_DOT_COLOR));
        gexVolumeProfileDrawer.setGexPriorFiveMinNegDotColor(getSettings().getColor(GEX_PRIOR_FIVE_MIN_NEG_DOT_COLOR));
        gexVolumeProfileDrawer.setGexPriorFiveMinDotSize(getSettings().getInteger(GEX_PRIOR_FIVE_MIN_DOT_SIZE));
        gexVolumeProfileDrawer.setGexPriorTenMinPosDotColor(getSettings().getColor(GEX_PRIOR_TEN_MIN_POS_DOT_COLOR));
        gexVolumeProfileDrawer.setGexPriorTenMinNegDotColor(getSettings().getColor(GEX_PRIOR_TEN_MIN_NEG_DOT_COLOR));
        gexVolumeProfileDrawer.setGexPriorTenMinDotSize(getSettings().getInteger(GEX_PRIOR_TEN_MIN_DOT_SIZE));
        gexVolumeProfileDrawer.setGexPriorFifteenMinPosDotColor(getSettings().getColor(GEX_PRIOR_FIFTEEN_MIN_POS_DOT_COLOR));
        gexVolumeProfileDrawer.setGexPriorFifteenMinNegDotColor(getSettings().getColor(GEX_PRIOR_FIFTEEN_MIN_NEG_DOT_COLOR));
        gexVolumeProfileDrawer.setGexPriorFifteenMinDotSize(getSettings().getInteger(GEX_PRIOR_FIFTEEN_MIN_DOT_SIZE));
        gexVolumeProfileDrawer.setGexPriorThirtyMinPosDotColor(getSettings().getColor(GEX_PRIOR_THIRTY_MIN_POS_DOT_COLOR));
        gexVolumeProfileDrawer.setGexPriorThirtyMinNegDotColor(getSettings().getColor(GEX_PRIOR_THIRTY_MIN_NEG_DOT_COLOR));
        gexVolumeProfileDrawer.setGexPriorThirtyMinDotSize(getSettings().getInteger(GEX_PRIOR_THIRTY_MIN_DOT_SIZE));

        gexVolumeProfileDrawer.setGreekPriorFiveMinPosDotColor(getSettings().getColor(GREEK_PRIOR_FIVE_MIN_POS_DOT_COLOR));
        gexVolumeProfileDrawer.setGreekPriorFiveMinNegDotColor(getSettings().getColor(GREEK_PRIOR_FIVE_MIN_NEG_DOT_COLOR));
        gexVolumeProfileDrawer.setGreekPriorFiveMinDotSize(getSettings().getInteger(GREEK_PRIOR_FIVE_MIN_DOT_SIZE));
        gexVolumeProfileDrawer.setGreekPriorFifteenMinPosDotColor(getSettings().getColor(GREEK_PRIOR_FIFTEEN_MIN_POS_DOT_COLOR));
        gexVolumeProfileDrawer.setGreekPriorFifteenMinNegDotColor(getSettings().getColor(GREEK_PRIOR_FIFTEEN_MIN_NEG_DOT_COLOR));
        gexVolumeProfileDrawer.setGreekPriorFifteenMinDotSize(getSettings().getInteger(GREEK_PRIOR_FIFTEEN_MIN_DOT_SIZE));
        gexVolumeProfileDrawer.setGreekPriorThirtyMinPosDotColor(getSettings().getColor(GREEK_PRIOR_THIRTY_MIN_POS_DOT_COLOR));
        gexVolumeProfileDrawer.setGreekPriorThirtyMinNegDotColor(getSettings().getColor(GREEK_PRIOR_THIRTY_MIN_NEG_DOT_COLOR));
        gexVolumeProfileDrawer.setGreekPriorThirtyMinDotSize(getSettings().getInteger(GREEK_PRIOR_THIRTY_MIN_DOT_SIZE));

        // Rebuilt on every refresh so style edits apply immediately. Missing paths are left out,
        // and drawMajorLines then skips that level.
        Map<String, PathInfo> paths = new ConcurrentHashMap<>();
        for (Majors m : Majors.values()) {
            PathInfo pi = getSettings().getPath(m.toString());
            if (pi != null) paths.put(m.toString(), pi);
        }
        gexVolumeProfileDrawer.setMajorPaths(paths);

        Map<String, PathInfo> historicalMajorPaths = new ConcurrentHashMap<>();
        // For example, with Positive and Zero Gamma enabled and Negative disabled, the mask
        // becomes 1 | 4 = 5. A path that exists but is disabled adds no bit.
        int enabledHistoricalMajorsMask = 0;
        for (HistoricalMajors m : HistoricalMajors.values()) {
            PathInfo pi = getSettings().getPath(m.toString());
            if (pi != null) {
                historicalMajorPaths.put(m.toString(), pi);
                if (pi.isEnabled()) {
                    enabledHistoricalMajorsMask |= m.maskBit();
                }
            }
        }
        gexVolumeProfileDrawer.setHistoricalMajorSettings(
                showClassicHistoricalMajors, historicalMajorPaths);
        // Turning the feature off, or disabling every series, bumps the generation and clears
        // stored samples. Any backfill still in flight is then discarded on arrival.
        if (!showClassicHistoricalMajors || enabledHistoricalMajorsMask == 0) {
            disableMajorHistoryConfiguration();
        }

        // This redraw happens before any network work, so style and layout changes show
        // immediately. The verbose flag also forces the remove-and-re-add repaint.
        requestStrongRedraw(verboseLog);

        // An empty gexbot.apiBaseUrl property leaves no URL to request, so nothing is fetched.
        if (Util.isEmpty(API_BASE_URL)) {
            disableMajorHistoryConfiguration();
            warning("The GEX API base URL is missing.");
            requestStrongRedraw(verboseLog);
            return;
        }

        // Endpoint strings are built by plain concatenation, so the base must end with exactly one
        // slash.
        String base = API_BASE_URL;
        if (!base.endsWith("/")) base += "/";

        // Trimmed and upper-cased with Locale.ROOT, so case-mapping rules of the user's locale
        // cannot change the letters. For example, " spx " becomes "SPX".
        String tickerInput = getSettings().getString(TICKER, "").trim().toUpperCase(Locale.ROOT);
        String futuresTarget = getSettings().getString(FUTURES_TARGET, "").trim().toUpperCase(Locale.ROOT);
        // A conversion needs a known originating index. Without a ticker the study refuses to
        // guess, resets the conversion to identity, and turns historical majors off.
        if (!Util.isEmpty(futuresTarget) && Util.isEmpty(tickerInput)) {
            String message = "Ticker is required when Futures Target (Auto-Convert) is set. Use an originating ticker such as NDX or SPX.";
            if (verboseLog) {
                warning(message);
            } else {
                debug(message);
            }
            // An empty key resets the cached conversion and puts the drawer back on the identity
            // transform (×1, +0).
            prepareFuturesConversion("");
            disableMajorHistoryConfiguration();
            requestStrongRedraw(verboseLog);
            return;
        }

        String targetTicker;
        // With no ticker set, the instrument symbol picks the request ticker. "NQ" is tested
        // before "ES", so a symbol containing both maps to "NQ_NDX", and any other symbol is sent
        // unchanged.
        if (!Util.isEmpty(tickerInput)) {
            targetTicker = tickerInput;
        } else {
            String symbol = ctx.getInstrument().getSymbol().toUpperCase(Locale.ROOT);
            if (symbol.contains("NQ")) {
                targetTicker = "NQ_NDX";
            } else if (symbol.contains("ES")) {
                targetTicker = "ES_SPX";
            } else {
                targetTicker = symbol;
            }
        }
        // The drawer uses this ticker only to decide between billions and millions formatting in
        // its tables.
        gexVolumeProfileDrawer.setTableTicker(targetTicker);
        // The model is chosen from the request ticker. The derived futures tickers "NQ_NDX" and
        // "ES_SPX" are not in the additive list and get "affine".
        String futuresConversionModel = futuresConversionModelFor(targetTicker);
        String requestedFuturesKey =
                futuresConversionKey(targetTicker, futuresTarget, futuresConversionModel);
        // Runs before the API-key check, so a cached conversion for this key is applied even while
        // fetching is blocked. A changed key resets the drawer to identity until new rates arrive.
        prepareFuturesConversion(requestedFuturesKey);

        if (Util.isEmpty(apiKey)) {
            disableMajorHistoryConfiguration();
            warning("API Key is missing. Please enter it in the study settings.");
            requestStrongRedraw(verboseLog);
            return;
        }

        // Every per-ticker data endpoint hangs below mwUrl, and the conversion endpoint is a
        // separate path taking query parameters.
        String mwUrl = base + "v2/motivewave/";
        String futuresConversionUrl = base + "v2/futures/conversion";
        String oiAggPeriod = getSettings().getString(AGG_PERIOD_OI);
        String volumeAggPeriod = getSettings().getString(AGG_PERIOD_VOLUME);
        String volumeModel = getSettings().getString(GEX_VOLUME_TYPE);
        String greekProfile = getSettings().getString(GREEK_CATEGORY);
        // Built only when the feature is on and at least one series is enabled.
        // prepareMajorHistoryConfiguration can still return null outside a usable session window.
        MajorHistoryConfiguration majorHistoryConfiguration = showClassicHistoricalMajors
                && enabledHistoricalMajorsMask != 0
                ? prepareMajorHistoryConfiguration(targetTicker, volumeAggPeriod,
                        enabledHistoricalMajorsMask, apiKey)
                : null;

        // The levels table needs the OI snapshot for its OI rows and, with the
        // state model, for the zero-gamma row.
        boolean levelsNeedsOi = showLevelsTable && (
                getSettings().getBoolean(LEVELS_SHOW_MAJOR_POS_OI, true)
                || getSettings().getBoolean(LEVELS_SHOW_MAJOR_NEG_OI, true)
                || getSettings().getBoolean(LEVELS_SHOW_NET_GEX_OI, true)
                || ("state".equals(volumeModel) && getSettings().getBoolean(LEVELS_SHOW_ZERO_GAMMA, true)));

        // The OI snapshot feeds the OI profile, the levels table and the OI and zero-gamma major
        // lines, so any one of them needs the request.
        boolean doOiFetch = plotOiGex || levelsNeedsOi || anyMajorLineEnabled(paths,
                Majors.MAJOR_POS_OI, Majors.MAJOR_NEG_OI, Majors.ZERO_GAMMA);
        // The levels table's volume section and net GEX row, and the volume major lines, come from
        // the volume snapshot, so they fetch it even when the volume profile is hidden.
        boolean doVolumeFetch = plotGex || showLevelsTable
                || anyMajorLineEnabled(paths, Majors.MAJOR_POS_VOL, Majors.MAJOR_NEG_VOL);
        // The long and short gamma major lines come from the Greek snapshot.
        boolean doGreekFetch = plotGreek || anyMajorLineEnabled(paths,
                Majors.MAJOR_LONG_GAMMA, Majors.MAJOR_SHORT_GAMMA);
        // An auth failure stops Max Change requests until settings change. The table keeps the
        // null snapshot set in the worker's auth handler.
        boolean shouldRequestMaxChange =
                showMaxChangeTable && !maxChangeFetchFailed;
        boolean shouldRequestClassicMajors =
                majorHistoryConfiguration != null && !classicMajorsFetchFailed;
        // True only when this generation has not yet started its session backfill. It keeps the
        // refresh going even when no other data is wanted.
        boolean majorHistoryFetchNeeded = isMajorHistoryFetchNeeded(
                majorHistoryConfiguration);

        // With nothing to fetch the redraw still runs, so hiding every element takes effect
        // immediately.
        if (!doOiFetch && !shouldRequestMaxChange
                && !doVolumeFetch && !doGreekFetch
                && !shouldRequestClassicMajors && !majorHistoryFetchNeeded) {
            requestStrongRedraw(verboseLog);
            return;
        }

        // Only one worker task may run. A second caller records that a refresh is owed (and
        // whether it was verbose) and leaves, and completeRefresh later replays it with the latest
        // context.
        if (!refreshInProgress.compareAndSet(false, true)) {
            refreshPending.set(true);
            if (verboseLog) {
                pendingRetryRequested.set(true);
            }
            return;
        }

        // The backfill is claimed before queueing so that only this task runs it. If queueing
        // fails, the catch below releases the claim.
        MajorHistoryRequest claimedMajorHistoryRequest =
                claimMajorHistoryRequest(majorHistoryConfiguration);
        try {
            executor.execute(() -> {
            boolean hadFailure = false;
            try {
                // The conversion is fetched first so the new transform is in the drawer before the
                // snapshots from this same task are drawn.
                if (!Util.isEmpty(futuresTarget)
                        && shouldRefreshFuturesConversion(
                                requestedFuturesKey, verboseLog, attempt)) {
                    try {
                        // Fetch future contract rates.
                        FuturesConversionSnapshot futuresSnapshot =
                                fetchFuturesConversion(futuresConversionUrl,
                                        targetTicker, futuresTarget,
                                        futuresConversionModel, apiKey);
                        // The settings may have changed while the request was in flight. The
                        // result is applied only if its key is still the current one, so old rates
                        // never overwrite a newer key's identity reset.
                        if (requestedFuturesKey.equals(futuresConversionKey)) {
                            futuresConversionSnapshot = futuresSnapshot;
                            gexVolumeProfileDrawer.setFuturesTransform(
                                    futuresSnapshot.multiplier(),
                                    futuresSnapshot.additive());
                            debug("Futures conversion " + targetTicker
                                    + " -> " + futuresSnapshot.futureContract()
                                    + ": multiplier="
                                    + futuresSnapshot.multiplier()
                                    + ", additive="
                                    + futuresSnapshot.additive());
                        }
                    } catch (SecurityException e) {
                        // An auth failure is recorded only for the current key, and it is not
                        // counted as hadFailure, so it triggers no retry.
                        if (requestedFuturesKey.equals(futuresConversionKey)) {
                            futuresConversionAuthFailed = true;
                        }
                        warning("Auth error fetching futures conversion: "
                                + e.getMessage());
                    } catch (Exception e) {
                        // Network or parse errors mark the run as failed. A verbose run can then
                        // retry, and the next regular conversion attempt still waits out the
                        // attempt throttle.
                        hadFailure = true;
                        String message = "Futures conversion fetch failed for "
                                + targetTicker + " -> " + futuresTarget + ": "
                                + e.getMessage();
                        if (verboseLog) {
                            warning(message);
                        } else {
                            debug(message);
                        }
                    }
                }

                // The OI profile is always requested with the "classic" model and the OI
                // aggregation period, whatever the GEX Model setting says.
                if (doOiFetch && !gexOiFetchFailed) {
                    // Fetch open interest data.
                    try {
                        GexDataSnapshot snap = fetchGexData(mwUrl, targetTicker, "classic", oiAggPeriod, apiKey);
                        if (snap != null) {
                            gexVolumeProfileDrawer.setGexOIDataSnapshot(snap);
                            gexOiFailCount = 0;
                        } else {
                            // A null body (makeApiPostRequest never returns null as written) is
                            // turned into an IOException, so it is counted and logged like any
                            // other transport failure.
                            throw new IOException("GEX OI response was empty.");
                        }
                    } catch (SecurityException e) {
                        // An auth error disables only this endpoint. The other fetches in the same
                        // task still run.
                        gexOiFetchFailed = true;
                        warning("Auth Error fetching GEX OI: " + e.getMessage());
                    } catch (Exception e) {
                        hadFailure = true;
                        gexOiFailCount++;
                        String message = "GEX OI fetch failed (" + gexOiFailCount + "): " + e.getMessage();
                        if (verboseLog) {
                            warning(message);
                        } else {
                            debug(message);
                        }
                    }
                }

                // The volume request uses the user's model ("classic" or "state") with the volume
                // aggregation period, and the Max Change request below reuses the same pair.
                if (doVolumeFetch && !gexVolumeFetchFailed) {
                    // Fetch volume data next.
                    try {
                        GexDataSnapshot snap = fetchGexData(mwUrl, targetTicker, volumeModel, volumeAggPeriod, apiKey);
                        if (snap != null) {
                            gexVolumeProfileDrawer.setGexVolumeDataSnapshot(snap);
                            gexVolumeFailCount = 0;
                        } else {
                            throw new IOException("GEX Volume response was empty.");
                        }
                    } catch (SecurityException e) {
                        gexVolumeFetchFailed = true;
                        warning("Auth Error fetching GEX Volume: " + e.getMessage());
                    } catch (Exception e) {
                        hadFailure = true;
                        gexVolumeFailCount++;
                        String message = "GEX Volume fetch failed (" + gexVolumeFailCount + "): " + e.getMessage();
                        if (verboseLog) {
                            warning(message);
                        } else {
                            debug(message);
                        }
                    }
                }

                // One timestamp for the throttle check below, taken after the slower fetches above
                // so that their duration counts toward the 3 s gap.
                long fetchNow = System.currentTimeMillis();

                // Fetch max-change table data only when the table is visible.
                if (shouldRequestMaxChange
                        && fetchNow - lastMaxChangeFetch >= MAX_CHANGE_REFRESH_MS) {
                    // Stamped before the request so a failing endpoint is retried at most every
                    // MAX_CHANGE_REFRESH_MS instead of on every tick.
                    lastMaxChangeFetch = fetchNow;
                    try {
                        MaxChangeSnapshot snap = fetchMaxChangeData(mwUrl, targetTicker, volumeModel, volumeAggPeriod, apiKey);
                        if (snap != null) {
                            gexVolumeProfileDrawer.setMaxChangeSnapshot(snap);
                        }
                    } catch (SecurityException e) {
                        maxChangeFetchFailed = true;
                        gexVolumeProfileDrawer.setMaxChangeSnapshot(null);
                        warning("Auth Error fetching Max Change: " + e.getMessage());
                    } catch (Exception e) {
                        // Max Change errors are logged at debug level only and do not set
                        // hadFailure, so they never cause a retry or a warning, and the last
                        // snapshot stays on screen.
                        debug("Max Change fetch failed: " + e.getMessage());
                        // Keep previous data on failure
                    }
                }

                // Fetches the newest single sample and appends it to the trail.
                // appendLatestClassicMajorHistory drops it if the configuration became stale
                // during the request.
                if (shouldRequestClassicMajors) {
                    try {
                        MajorHistorySample sample = fetchLatestClassicMajors(
                                mwUrl, majorHistoryConfiguration, apiKey);
                        appendLatestClassicMajorHistory(
                                majorHistoryConfiguration, sample);
                        classicMajorsFailCount = 0;
                    } catch (SecurityException e) {
                        classicMajorsFetchFailed = true;
                        warning("Auth error fetching latest classic Majors: "
                                + e.getMessage());
                    } catch (Exception e) {
                        hadFailure = true;
                        classicMajorsFailCount++;
                        String message = "Latest classic Majors fetch failed ("
                                + classicMajorsFailCount + "): " + e.getMessage();
                        if (verboseLog) {
                            warning(message);
                        } else {
                            debug(message);
                        }
                    }
                }

                // The Greek profile has no dependent table, so it is fetched only when its bars
                // or its major lines are shown.
                if (doGreekFetch && !greekFetchFailed) {
                    // Fetch greek data.
                    try {
                        GreekDataSnapshot snap = fetchGreekData(mwUrl, targetTicker, greekProfile, apiKey);
                        if (snap != null) {
                            gexVolumeProfileDrawer.setGreekDataSnapshot(snap);
                            greekFailCount = 0;
                        } else {
                            throw new IOException("Greek response was empty.");
                        }
                    } catch (SecurityException e) {
                        greekFetchFailed = true;
                        warning("Auth Error fetching Greeks: " + e.getMessage());
                    } catch (Exception e) {
                        hadFailure = true;
                        greekFailCount++;
                        String message = "Greek fetch failed (" + greekFailCount + "): " + e.getMessage();
                        if (verboseLog) {
                            warning(message);
                        } else {
                            debug(message);
                        }
                    }
                }
                // The full-session backfill runs last because it can return many rows. Its errors
                // are handled inside fetchHistoricalMajors and do not count as hadFailure.
                if (claimedMajorHistoryRequest != null) {
                    fetchHistoricalMajors(mwUrl, apiKey, claimedMajorHistoryRequest);
                }
            } catch (Throwable e) {
                hadFailure = true;
                error("GEX Profile request failure: " + e.getClass().getName()
                        + ": " + e.getMessage());
            } finally {
                // Always runs once per queued task. It clears the in-progress flag and decides
                // whether to replay a pending request or retry.
                completeRefresh(hadFailure, verboseLog, attempt);
            }
            });
        } catch (RuntimeException e) {
            // execute throws RejectedExecutionException once the executor is shut down. Both the
            // in-progress flag and the backfill claim are released so later calls are not blocked
            // forever.
            refreshInProgress.set(false);
            releaseMajorHistoryRequest(claimedMajorHistoryRequest);
            warning("Could not queue GEX Profile request: " + e.getMessage());
        }
    }

    /**
     * True when any of the given major lines has an enabled style, so its snapshot is needed.
     */
    private static boolean anyMajorLineEnabled(Map<String, PathInfo> paths, Majors... majors) {
        for (Majors m : majors) {
            PathInfo pi = paths.get(m.toString());
            if (pi != null && pi.isEnabled()) return true;
        }
        return false;
    }

    /**
     * Ends one worker run. A queued request takes priority over a retry, because it uses newer
     * settings and the latest context. Retries happen only for verbose runs that had a non-auth
     * failure, up to MAX_ONE_SHOT_ATTEMPTS.
     */
    private void completeRefresh(boolean hadFailure, boolean verboseLog, int attempt) {
        // Cleared before the redraw and the pending check, so an updateDrawing arriving now starts
        // its own task instead of setting refreshPending for a run that has already ended.
        refreshInProgress.set(false);
        requestStrongRedraw(verboseLog);
        if (destroyed) return;

        boolean pendingRefresh = refreshPending.getAndSet(false);
        // The follow-up is verbose if any merged caller asked for it, or if this verbose run
        // failed, so the failure is reported again instead of going quiet.
        boolean pendingVerboseLog = pendingRetryRequested.getAndSet(false) || (hadFailure && verboseLog);
        DataContext pendingContext = latestDataContext;
        if (pendingRefresh && pendingContext != null) {
            // Runs on the event thread like the platform callbacks and restarts at attempt 1,
            // because the pending request is a new request rather than a retry.
            EventQueue.invokeLater(() -> updateDrawing(pendingContext, pendingVerboseLog, 1));
            return;
        }

        // For example, a verbose attempt 1 that fails schedules attempt 2 after 2 000 ms, and a
        // failing attempt 2 schedules attempt 3. A failing attempt 3 stops because 3 < 3 is false.
        if (hadFailure && verboseLog && attempt < MAX_ONE_SHOT_ATTEMPTS
                && pendingContext != null && !executor.isShutdown()) {
            // The scheduled task only hands work to the event thread, so the retry's updateDrawing
            // runs on the same thread as the normal callbacks.
            executor.schedule(
                    () -> EventQueue.invokeLater(
                            () -> updateDrawing(pendingContext, true, attempt + 1)),
                    RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Queued on the AWT event thread. It does nothing after destroy, and with fullRefresh it
     * re-adds the figure inside a figure-update bracket before notifying the platform.
     */
    private void requestStrongRedraw(boolean fullRefresh) {
        EventQueue.invokeLater(() -> {
            if (destroyed) return;
            GexVolumeProfileDrawer drawer = gexVolumeProfileDrawer;
            // The figure is re-added only when it is already attached, so a figure that was never
            // added is not added here. ensureProfileDrawer handles that case.
            if (fullRefresh && drawer != null && getFigures().contains(drawer)) {
                beginFigureUpdate();
                try {
                    // Remove and re-add the figure to force its layer to
                    // repaint.
                    removeFigure(drawer);
                    addFigure(drawer);
                } finally {
                    endFigureUpdate();
                }
            }
            // Values-updated comes before redraw, so the platform sees the new state before it
            // repaints.
            notifyValuesUpdated();
            notifyRedraw();
        });
    }

    /**
     * Turns historical majors off. The early return avoids bumping the generation and clearing
     * samples on every refresh while the feature is already off.
     */
    private void disableMajorHistoryConfiguration() {
        synchronized (majorHistoryStateLock) {
            if (majorHistoryConfigurationKey.isEmpty()
                    && !majorHistoryFetchStarted) {
                return;
            }
            majorHistoryConfigurationKey = "";
            majorHistoryConfigurationGeneration++;
            majorHistoryFetchStarted = false;
            // Resetting to the empty key makes the drawer ignore every later append or merge,
            // since real keys are never empty.
            gexVolumeProfileDrawer.resetMajorHistory("");
        }
    }

    /**
     * Builds the identity of the history to show: ticker, category, mask, session start and a hash
     * of the API key, joined by '|'. A different key bumps the generation, clears the claim and
     * empties the drawer's samples. A new trading day changes the session start, so the trail
     * starts over each session.
     */
    private MajorHistoryConfiguration prepareMajorHistoryConfiguration(
            String ticker, String aggregationPeriod, int mask, String apiKey) {
        MajorHistorySession session = currentMajorHistorySession();
        // At exactly 09:30:00 on a session day, end equals start, and the method returns null
        // after disabling the feature. The next refresh a second later proceeds.
        if (session.endTimestamp() <= session.startTimestamp()) {
            disableMajorHistoryConfiguration();
            return null;
        }
        String category = historyCategoryFor(aggregationPeriod);
        String normalizedTicker = ticker.trim().toUpperCase(Locale.ROOT);
        // For example, "SPX|gex_full|5|<session start seconds>|<hex hash>". Only the hash of the
        // API key is stored, and a different key gives a different history key.
        String key = normalizedTicker + '|' + category + '|' + mask
                + '|' + session.startTimestamp() + '|'
                + Integer.toHexString(apiKey.hashCode());
        synchronized (majorHistoryStateLock) {
            if (!key.equals(majorHistoryConfigurationKey)) {
                majorHistoryConfigurationKey = key;
                majorHistoryConfigurationGeneration++;
                majorHistoryFetchStarted = false;
                gexVolumeProfileDrawer.resetMajorHistory(key);
            }
            return new MajorHistoryConfiguration(key, normalizedTicker,
                    category, mask, session.startTimestamp(),
                    session.endTimestamp(), session.closeTimestamp(),
                    majorHistoryConfigurationGeneration);
        }
    }

    /**
     * True only when the configuration is still the active one and no task has claimed its
     * backfill yet. It is read-only, and claimMajorHistoryRequest repeats the check atomically
     * before claiming.
     */
    private boolean isMajorHistoryFetchNeeded(
            MajorHistoryConfiguration configuration) {
        if (configuration == null) {
            return false;
        }
        synchronized (majorHistoryStateLock) {
            return configuration.key().equals(majorHistoryConfigurationKey)
                    && configuration.generation()
                            == majorHistoryConfigurationGeneration
                    && !majorHistoryFetchStarted;
        }
    }

    /**
     * Atomically checks that the configuration is current and unclaimed, then marks it claimed.
     * Two racing callers can therefore never both get a request for one generation.
     */
    private MajorHistoryRequest claimMajorHistoryRequest(
            MajorHistoryConfiguration configuration) {
        if (configuration == null) {
            return null;
        }
        synchronized (majorHistoryStateLock) {
            if (!configuration.key().equals(majorHistoryConfigurationKey)
                    || configuration.generation()
                            != majorHistoryConfigurationGeneration
                    || majorHistoryFetchStarted) {
                return null;
            }
            majorHistoryFetchStarted = true;
            return new MajorHistoryRequest(configuration);
        }
    }

    /**
     * Undoes a claim whose task never ran or whose backfill failed. It only clears the flag when
     * the configuration is still current, so a claim belonging to a newer generation is left alone.
     */
    private void releaseMajorHistoryRequest(MajorHistoryRequest request) {
        if (request == null) {
            return;
        }
        MajorHistoryConfiguration configuration = request.configuration();
        synchronized (majorHistoryStateLock) {
            if (configuration.key().equals(majorHistoryConfigurationKey)
                    && configuration.generation() == majorHistoryConfigurationGeneration) {
                majorHistoryFetchStarted = false;
            }
        }
    }

    /**
     * The generation is compared as well as the key, so a configuration from before an off-and-on
     * toggle with identical settings still counts as stale.
     */
    private boolean isCurrentMajorHistoryConfiguration(
            MajorHistoryConfiguration configuration) {
        if (configuration == null || destroyed) {
            return false;
        }
        synchronized (majorHistoryStateLock) {
            return configuration.key().equals(majorHistoryConfigurationKey)
                    && configuration.generation()
                            == majorHistoryConfigurationGeneration;
        }
    }

    /**
     * Maps the volume aggregation value to the history category: "zero" gives "gex_zero", "one"
     * gives "gex_one", and anything else, null included, gives "gex_full".
     */
    private static String historyCategoryFor(String aggregationPeriod) {
        if ("zero".equalsIgnoreCase(aggregationPeriod)) {
            return "gex_zero";
        }
        if ("one".equalsIgnoreCase(aggregationPeriod)) {
            return "gex_one";
        }
        return "gex_full";
    }

    /**
     * Supplies the regular 09:30-16:00 New York trading window consumed by the
     * hist endpoint.
     */
    private static MajorHistorySession currentMajorHistorySession() {
        // The window is returned as epoch seconds. start is the session open, end is now while the
        // session is still running today and the session close otherwise, and close is always the
        // session's 16:00.
        ZoneId newYork = ZoneId.of("America/New_York");
        ZonedDateTime now = ZonedDateTime.now(newYork);
        LocalDate sessionDate = now.toLocalDate();
        LocalTime open = LocalTime.of(9, 30);
        LocalTime close = LocalTime.of(16, 0);
        // Walks back to the last weekday only on weekends or before the open. Saturday or Sunday
        // gives Friday, and Monday at 08:00 gives Friday. After 16:00 on a weekday the same day is
        // kept and end becomes that day's close.
        if (isWeekend(sessionDate) || now.toLocalTime().isBefore(open)) {
            do {
                sessionDate = sessionDate.minusDays(1);
            } while (isWeekend(sessionDate));
        }
        ZonedDateTime sessionOpen = sessionDate.atTime(open).atZone(newYork);
        ZonedDateTime sessionClose = sessionDate.atTime(close).atZone(newYork);
        // During today's session the request stops at the current moment, so the server is not
        // asked for samples that do not exist yet.
        ZonedDateTime end = sessionDate.equals(now.toLocalDate())
                && now.isBefore(sessionClose) ? now : sessionClose;
        return new MajorHistorySession(sessionOpen.toEpochSecond(),
                end.toEpochSecond(), sessionClose.toEpochSecond());
    }

    private static boolean isWeekend(LocalDate date) {
        DayOfWeek day = date.getDayOfWeek();
        return day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY;
    }

    /**
     * Adds the newest polled sample to the trail. It drops the sample when the configuration is
     * stale, when its timestamp falls outside open–close, or when all three levels are zero, and
     * the drawer also ignores samples older than its last one.
     */
    private void appendLatestClassicMajorHistory(
            MajorHistoryConfiguration configuration, MajorHistorySample sample) {
        if (!isCurrentMajorHistoryConfiguration(configuration) || sample == null) {
            return;
        }
        long timestampMillis = sample.timestampMillis();
        long timestampSeconds = timestampMillis / 1_000L;
        // The check is against closeTimestamp, not endTimestamp, so samples taken after the
        // backfill's cutoff but before the close are still accepted.
        if (timestampMillis <= 0L
                || timestampSeconds < configuration.startTimestamp()
                || timestampSeconds > configuration.closeTimestamp()) {
            return;
        }
        // A sample whose three values are all zero adds no information and would only break the
        // drawn line, so it is skipped.
        if (sample.majorPositive() == 0.0
                && sample.majorNegative() == 0.0
                && sample.zeroGamma() == 0.0) {
            return;
        }
        gexVolumeProfileDrawer.appendMajorHistory(
                configuration.key(), sample);
    }

    /**
     * Accepts a Unix timestamp in seconds or milliseconds and returns milliseconds, with 0 meaning
     * invalid. Values above 100 000 000 000 are taken as milliseconds already. For example, 1 500
     * 000 000 becomes 1 500 000 000 000, while 150 000 000 000 is returned as is.
     */
    private static long normalizeUnixTimestampMillis(long timestamp) {
        if (timestamp <= 0L) {
            return 0L;
        }
        if (timestamp > 100_000_000_000L) {
            return timestamp;
        }
        try {
            // multiplyExact throws instead of wrapping on overflow, and the method maps that to 0,
            // which every caller rejects as invalid.
            return Math.multiplyExact(timestamp, 1_000L);
        } catch (ArithmeticException ex) {
            return 0L;
        }
    }

    /**
     * Returns the first field, in the order given, that holds a finite non-zero number, and 0.0
     * when none does. Zero counts as missing so a later alias can still supply the value. For
     * example, {"mpos_vol":0,"major_call_gamma":5012.5} with those two names gives 5012.5.
     */
    private static double readMajorHistoryValue(
            JSONObject row, String... fields) {
        for (String field : fields) {
            Object value = row.opt(field);
            if (value == null || JSONObject.NULL.equals(value)) {
                continue;
            }
            try {
                double parsed = value instanceof Number number
                        ? number.doubleValue()
                        : Double.parseDouble(value.toString());
                if (Double.isFinite(parsed) && parsed != 0.0) {
                    return parsed;
                }
            } catch (NumberFormatException ignored) {
                // A later equivalent server alias can supply a valid value.
            }
        }
        return 0.0;
    }

    /**
     * Parses the single-sample latest-majors body. A non-object body or a missing, non-numeric or
     * non-positive timestamp becomes an IOException, which the caller counts as a failure. The
     * level fields may all be absent and come back as 0.0.
     */
    private static MajorHistorySample parseLatestClassicMajors(String body)
            throws IOException {
        JSONObject root;
        try {
            root = new JSONObject(body);
        } catch (RuntimeException ex) {
            throw new IOException("The latest classic Majors response was not a JSON object.", ex);
        }
        Object rawTimestamp = root.opt("timestamp");
        if (rawTimestamp == null || JSONObject.NULL.equals(rawTimestamp)) {
            throw new IOException("The latest classic Majors response did not contain a timestamp.");
        }
        long timestamp;
        try {
            timestamp = rawTimestamp instanceof Number number
                    ? number.longValue()
                    : Long.parseLong(rawTimestamp.toString());
        } catch (NumberFormatException ex) {
            throw new IOException("The latest classic Majors timestamp was invalid.", ex);
        }
        long timestampMillis = normalizeUnixTimestampMillis(timestamp);
        if (timestampMillis <= 0L) {
            throw new IOException("The latest classic Majors timestamp was invalid.");
        }
        // Alias order here puts the *_vol names first, while parseMajorHistory puts the gamma
        // names first. Each alias list must match what its own endpoint returns.
        return new MajorHistorySample(
                timestampMillis,
                readMajorHistoryValue(root, "mpos_vol",
                        "major_call_gamma", "major_pos_vol"),
                readMajorHistoryValue(root, "mneg_vol",
                        "major_put_gamma", "major_neg_vol"),
                readMajorHistoryValue(root, "zero_gamma"));
    }

    /**
     * POSTs an empty body to <mwUrl>/<TICKER>/classic/<category>/majors. Unlike fetchGexData, the
     * ticker stays upper-case and is percent-encoded. A blank body becomes an IOException.
     */
    private MajorHistorySample fetchLatestClassicMajors(
            String mwUrl, MajorHistoryConfiguration configuration,
            String apiKey) throws Exception {
        String base = mwUrl.endsWith("/") ? mwUrl : mwUrl + "/";
        String endpoint = String.format("%s%s/classic/%s/majors",
                base, encodePathSegment(configuration.ticker()),
                configuration.category());
        String response = makeApiPostRequest(endpoint, apiKey);
        if (response == null || response.isBlank()) {
            throw new IOException("The latest classic Majors response was empty.");
        }
        return parseLatestClassicMajors(response);
    }

    /**
     * Parses the history array into samples sorted by time. Rows that are not objects or whose
     * timestamp is missing or invalid are skipped without error, and at most 100 000 rows are
     * read. All-zero rows are kept here, and the drawer filters zeros when it draws.
     */
    private static List<MajorHistorySample> parseMajorHistory(String body)
            throws IOException {
        JSONArray samples;
        try {
            samples = new JSONArray(body);
        } catch (RuntimeException ex) {
            throw new IOException("The historical Majors response was not a JSON array.", ex);
        }
        List<MajorHistorySample> output = new ArrayList<>();
        int sampleLimit = Math.min(samples.length(), 100_000);
        for (int index = 0; index < sampleLimit; index++) {
            JSONObject row = samples.optJSONObject(index);
            if (row == null) {
                continue;
            }
            Object rawTimestamp = row.opt("timestamp");
            if (rawTimestamp == null || JSONObject.NULL.equals(rawTimestamp)) {
                continue;
            }
            long timestamp;
            try {
                timestamp = rawTimestamp instanceof Number number
                        ? number.longValue()
                        : Long.parseLong(rawTimestamp.toString());
            } catch (NumberFormatException ignored) {
                continue;
            }
            long timestampMillis = normalizeUnixTimestampMillis(timestamp);
            if (timestampMillis <= 0L) {
                continue;
            }
            output.add(new MajorHistorySample(
                    timestampMillis,
                    readMajorHistoryValue(row, "major_call_gamma",
                            "major_positive", "major_pos_vol", "mpos_vol"),
                    readMajorHistoryValue(row, "major_put_gamma",
                            "major_negative", "major_neg_vol", "mneg_vol"),
                    readMajorHistoryValue(row, "zero_gamma")));
        }
        // The server's order is not relied on. Sorting lets mergeMajorHistory insert in time order
        // and keeps drawMajorHistory's early break correct.
        output.sort(Comparator.comparingLong(
                MajorHistorySample::timestampMillis));
        return output;
    }

    /**
     * Requests the session from startTimestamp to endTimestamp, in seconds, as a JSON body. The
     * configuration is checked before the request and again after parsing, so a response for
     * outdated settings is dropped. The drawer keeps only samples between open and close, in
     * milliseconds.
     */
    private void fetchHistoricalMajors(
            String mwUrl, String apiKey, MajorHistoryRequest request) {
        MajorHistoryConfiguration configuration = request.configuration();
        if (!isCurrentMajorHistoryConfiguration(configuration)) {
            return;
        }
        try {
            String base = mwUrl.endsWith("/") ? mwUrl : mwUrl + "/";
            String endpoint = String.format(
                    "%shist/%s/classic/%s/majors/%d", base,
                    encodePathSegment(configuration.ticker()),
                    configuration.category(), configuration.mask());
            // Locale.ROOT keeps %d free of locale digit grouping, so the server always receives
            // plain integers.
            String requestBody = String.format(
                    Locale.ROOT, "{\"start\":%d,\"end\":%d}",
                    configuration.startTimestamp(),
                    configuration.endTimestamp());
            String response = makeApiHistoryPostRequest(endpoint, apiKey, requestBody);
            List<MajorHistorySample> samples = parseMajorHistory(response);
            // Settings may have changed during the network call. Without this re-check, old-ticker
            // samples could be merged before the drawer's own key check ran.
            if (!isCurrentMajorHistoryConfiguration(configuration)) {
                return;
            }
            gexVolumeProfileDrawer.mergeMajorHistory(configuration.key(),
                    samples, configuration.startTimestamp() * 1_000L,
                    configuration.closeTimestamp() * 1_000L);
        } catch (SecurityException e) {
            // Failures of a stale configuration are not logged, since the user already changed the
            // settings that caused them.
            if (isCurrentMajorHistoryConfiguration(configuration)) {
                warning("Auth error fetching historical Majors: "
                        + e.getMessage());
            }
        } catch (Exception e) {
            // Unlike an auth error, another failure gives the claim back, so a later refresh
            // retries the backfill.
            releaseMajorHistoryRequest(request);
            if (isCurrentMajorHistoryConfiguration(configuration)) {
                warning("Historical Majors fetch failed: " + e.getMessage());
            }
        }
    }

    /**
     * URLEncoder produces form encoding, which turns a space into '+'. Replacing '+' with "%20"
     * makes it valid in a path, and a literal plus is already "%2B" at that point. For example,
     * "BRK B" becomes "BRK%20B".
     */
    private static String encodePathSegment(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8)
                .replace("+", "%20");
    }

    /**
     * SPX, NDX and RUT use additive conversion; other tickers use affine
     * conversion.
     */
    private static String futuresConversionModelFor(String ticker) {
        // Upper-cases again, so a lower-case ticker still matches. For example, "spx" gets
        // "additive" while "ES_SPX" and "NQ_NDX" fall to "affine".
        return switch (ticker.toUpperCase(Locale.ROOT)) {
            case "SPX", "NDX", "RUT" -> "additive";
            default -> "affine";
        };
    }

    /**
     * An empty key means no conversion. prepareFuturesConversion then applies identity and
     * shouldRefreshFuturesConversion refuses to fetch.
     */
    private static String futuresConversionKey(
            String originTicker, String futureTarget, String model) {
        if (Util.isEmpty(originTicker) || Util.isEmpty(futureTarget)) {
            return "";
        }
        return originTicker + '|' + futureTarget + '|' + model;
    }

    /**
     * A changed key throws away the cached rates, the attempt time and the auth flag, so the new
     * pair is fetched at once. Either way, the drawer receives the cached transform or identity.
     * It is synchronized with the worker's refresh check.
     */
    private synchronized void prepareFuturesConversion(String requestedKey) {
        if (!requestedKey.equals(futuresConversionKey)) {
            futuresConversionKey = requestedKey;
            futuresConversionSnapshot = null;
            lastFuturesConversionAttempt = 0L;
            futuresConversionAuthFailed = false;
        }
        FuturesConversionSnapshot snapshot = futuresConversionSnapshot;
        if (snapshot == null) {
            gexVolumeProfileDrawer.setFuturesTransform(1.0, 0.0);
        } else {
            gexVolumeProfileDrawer.setFuturesTransform(
                    snapshot.multiplier(), snapshot.additive());
        }
    }

    /**
     * Decides on the worker thread whether to request rates. It says no for an empty or outdated
     * key, after an auth failure, or while the snapshot is younger than 15 minutes. Otherwise it
     * says no when the last attempt was under 15 minutes ago, except during verbose retries
     * (attempt 2 or 3). When it says yes it records the attempt time.
     */
    private synchronized boolean shouldRefreshFuturesConversion(
            String requestedKey, boolean verboseLog, int attempt) {
        if (Util.isEmpty(requestedKey)
                || !requestedKey.equals(futuresConversionKey)
                || futuresConversionAuthFailed) {
            return false;
        }
        long now = System.currentTimeMillis();
        FuturesConversionSnapshot snapshot = futuresConversionSnapshot;
        if (snapshot != null && now - snapshot.fetchedAt()
                < FUTURES_CONVERSION_REFRESH_MS) {
            return false;
        }
        // For example, a verbose first attempt fails at time T, and retry attempt 2 at T+2 s
        // bypasses the throttle and asks again. A non-verbose tick at T+5 s does not.
        if (!verboseLog || attempt <= 1) {
            if (lastFuturesConversionAttempt > 0L
                    && now - lastFuturesConversionAttempt
                            < FUTURES_CONVERSION_REFRESH_MS) {
                return false;
            }
        }
        // Stamped before the request, so a failing conversion endpoint is hit at most once per 15
        // minutes by regular refreshes.
        lastFuturesConversionAttempt = now;
        return true;
    }

    /**
     * GETs the conversion for origin, future and model, and returns the contract name with a
     * multiplier and an additive term, stamped with the fetch time. Both numeric fields must be
     * present and finite, and a zero multiplier is rejected as an IOException.
     */
    private static FuturesConversionSnapshot fetchFuturesConversion(
            String endpoint, String origin, String futureTarget,
            String model, String apiKey) throws Exception {
        String query = "ticker="
                + URLEncoder.encode(origin, StandardCharsets.UTF_8)
                + "&future="
                + URLEncoder.encode(futureTarget, StandardCharsets.UTF_8)
                + "&model="
                + URLEncoder.encode(model, StandardCharsets.UTF_8);
        String body = makeApiGetRequest(endpoint + '?' + query, apiKey);
        JSONObject root = new JSONObject(body);
        Object rawMultiplier = root.opt("multiplier");
        Object rawAdditive = root.opt("additive");
        // Presence is checked first, so finiteJsonNumber's fallbacks below are never used for
        // these two fields.
        if (isMissingJsonValue(rawMultiplier) || isMissingJsonValue(rawAdditive)) {
            throw new IOException("The futures conversion response did not contain multiplier and additive fields.");
        }
        // The contract name is accepted under either spelling and falls back to the requested
        // target. It is used only in the debug log.
        Object rawFuture = root.opt("future_contract");
        if (isMissingJsonValue(rawFuture)) {
            rawFuture = root.opt("futureContract");
        }
        String futureContract = isMissingJsonValue(rawFuture)
                ? futureTarget : rawFuture.toString();
        double multiplier = finiteJsonNumber(root, "multiplier", 1.0);
        double additive = finiteJsonNumber(root, "additive", 0.0);
        // With a zero multiplier applyStrikeTransform would map every strike to the same price, so
        // the response is treated as a failure instead.
        if (multiplier == 0.0) {
            throw new IOException("The futures conversion multiplier was zero.");
        }
        return new FuturesConversionSnapshot(futureContract, multiplier,
                additive, System.currentTimeMillis());
    }

    /**
     * JSONObject.NULL's toString is "null", so this covers explicit JSON nulls, and it also treats
     * the literal string "null" as missing.
     */
    private static boolean isMissingJsonValue(Object value) {
        return value == null || "null".equalsIgnoreCase(value.toString());
    }

    /**
     * Returns the field as a finite double, or the fallback when it is absent. Strings are parsed,
     * and "NaN" or "Infinity" parse but are rejected as invalid, so a non-finite value never
     * reaches the drawer's transform.
     */
    private static double finiteJsonNumber(
            JSONObject root, String key, double fallback) throws IOException {
        Object rawValue = root.opt(key);
        if (isMissingJsonValue(rawValue)) {
            return fallback;
        }
        try {
            double parsed = rawValue instanceof Number number
                    ? number.doubleValue()
                    : Double.parseDouble(rawValue.toString());
            if (!Double.isFinite(parsed)) {
                throw new NumberFormatException("not finite");
            }
            return parsed;
        } catch (NumberFormatException e) {
            throw new IOException(
                    "The futures conversion field '" + key
                            + "' was invalid.", e);
        }
    }

    /**
     * Lenient reader for the data endpoints: a missing key gives 0.0, numbers pass through,
     * strings are parsed, and anything unparsable gives 0.0. A JSON null fails to parse as "null"
     * and also gives 0.0.
     */
    private double safeDouble(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value == null) {
            return 0.0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * The array counterpart. An index outside the array gives 0.0 instead of an exception, which
     * lets row parsing read optional trailing columns.
     */
    private double safeDouble(JSONArray arr, int index) {
        if (index < 0 || index >= arr.length()) {
            return 0.0;
        }
        Object value = arr.opt(index);
        if (value == null) {
            return 0.0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Numbers are truncated through longValue, but a decimal string such as "12.5" fails
     * Long.parseLong and gives 0.
     */
    private long safeLong(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Returns the value only when it really is an array. Objects, strings and nulls all give null,
     * which callers take to mean no data.
     */
    private JSONArray safeJSONArray(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value == null) {
            return null;
        }
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        return null;
    }

    /**
     * Bounds-checked, so an optional priors column past the end of a row simply reads as null.
     */
    private JSONArray safeJSONArray(JSONArray arr, int index) {
        if (index < 0 || index >= arr.length()) {
            return null;
        }
        Object value = arr.opt(index);
        if (value == null) {
            return null;
        }
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        return null;
    }

    /**
     * POSTs to <mwUrl>/<ticker in lower case>/<model>/<category> and parses the aggregate levels
     * plus a "strikes" array. Each row is [strike, volume, OI, priors[]]. The aggregate fields
     * fall back to 0 through safeDouble.
     */
    private GexDataSnapshot fetchGexData(String mwUrl, String ticker, String model, String category, String apiKey)
            throws Exception {
        String requestUrl = mwUrl;
        if (!requestUrl.endsWith("/")) {
            requestUrl += "/";
        }
        String fullUrl = String.format("%s%s/%s/%s", requestUrl, ticker.toLowerCase(), model, category);

        String response = makeApiPostRequest(fullUrl, apiKey);
        if (response == null) {
            return null;
        }

        JSONObject json = new JSONObject(response);
        double sumGexVol = safeDouble(json, "sum_gex_vol");
        double sumGexOi = safeDouble(json, "sum_gex_oi");
        double majorPosOi = safeDouble(json, "major_pos_oi");
        double majorNegOi = safeDouble(json, "major_neg_oi");
        double zeroGamma = safeDouble(json, "zero_gamma");
        double majorPosVol = safeDouble(json, "major_pos_vol");
        double majorNegVol = safeDouble(json, "major_neg_vol");
        long ts = safeLong(json, "timestamp");

        List<StrikeEntry> strikeList = new ArrayList<>();
        JSONArray strikesArray = safeJSONArray(json, "strikes");
        if (strikesArray != null) {
            for (int i = 0; i < strikesArray.length(); i++) {
                JSONArray s = safeJSONArray(strikesArray, i);
                // Rows with fewer than four columns are skipped entirely. A row whose fourth
                // column is not an array is kept with empty priors.
                if (s != null && s.length() >= 4) {
                    double strike = safeDouble(s, 0);
                    double strikeVol = safeDouble(s, 1);
                    double strikeOi = safeDouble(s, 2);
                    JSONArray priorsArr = safeJSONArray(s, 3);

                    double[] priors;
                    if (priorsArr != null) {
                        priors = new double[priorsArr.length()];
                        for (int j = 0; j < priorsArr.length(); j++) {
                            priors[j] = safeDouble(priorsArr, j);
                        }
                    } else {
                        priors = new double[0];
                    }

                    strikeList.add(new StrikeEntry(strike, strikeVol, strikeOi, priors));
                }
            }
        }

        // Argument order must follow the record's components. For example, swapping the sumGexVol
        // and sumGexOi arguments would show each net GEX in the other section of the levels table.
        return new GexDataSnapshot(ts, sumGexVol, sumGexOi, majorPosOi, majorNegOi, zeroGamma, majorPosVol, majorNegVol, strikeList);
    }

    /**
     * POSTs to the same path with "/maxchange" appended. It expects keys "one" through "thirty",
     * each an array [strike, value], and stores them in that order. If any key is missing the
     * whole result is null and the caller keeps the previous table.
     */
    private MaxChangeSnapshot fetchMaxChangeData(String mwUrl, String ticker, String model, String category, String apiKey) throws Exception {
        String requestUrl = mwUrl;
        if (!requestUrl.endsWith("/")) {
            requestUrl += "/";
        }
        String fullUrl = String.format("%s%s/%s/%s/maxchange", requestUrl, ticker.toLowerCase(), model, category);

        String response = makeApiPostRequest(fullUrl, apiKey);
        if (response == null || response.isBlank()) {
            return null;
        }

        JSONObject json = new JSONObject(response);
        String[] keys = {"one", "five", "ten", "fifteen", "thirty"};
        double[] strikes = new double[keys.length];
        double[] values = new double[keys.length];

        for (int i = 0; i < keys.length; i++) {
            JSONArray arr = safeJSONArray(json, keys[i]);
            if (arr == null) {
                return null;
            }
            strikes[i] = safeDouble(arr, 0);
            values[i] = safeDouble(arr, 1);
        }
        return new MaxChangeSnapshot(strikes, values);
    }

    /**
     * Always uses the "state" model segment, with the Greek profile option as category. Each
     * "mini_contracts" row reads as [strike, call value, put value, volume, priors[]]. The
     * response's major_positive and major_negative become the snapshot's call and put gamma.
     */
    private GreekDataSnapshot fetchGreekData(String mwUrl, String ticker, String greekProfile, String apiKey)
            throws Exception {
        String requestUrl = mwUrl;
        if (!requestUrl.endsWith("/")) {
            requestUrl += "/";
        }
        String fullUrl = String.format("%s%s/%s/%s", requestUrl, ticker.toLowerCase(), "state", greekProfile);

        String response = makeApiPostRequest(fullUrl, apiKey);
        if (response == null) {
            return null;
        }

        JSONObject json = new JSONObject(response);
        double majorLong = safeDouble(json, "major_long_gamma");
        double majorShort = safeDouble(json, "major_short_gamma");
        double majorPos = safeDouble(json, "major_positive");
        double majorNeg = safeDouble(json, "major_negative");
        long ts = safeLong(json, "timestamp");

        List<GreekStrikeEntry> contracts = new ArrayList<>();
        JSONArray contractsArr = safeJSONArray(json, "mini_contracts");
        if (contractsArr != null) {
            for (int i = 0; i < contractsArr.length(); i++) {
                JSONArray contract = safeJSONArray(contractsArr, i);
                // Only two columns are required. Shorter rows get 0.0 for the missing values and
                // empty priors, because the safe helpers are bounds-checked.
                if (contract != null && contract.length() >= 2) {
                    double strike = safeDouble(contract, 0);
                    double callIvol = safeDouble(contract, 1);
                    double putIvol = safeDouble(contract, 2);
                    double volume = safeDouble(contract, 3);

                    JSONArray priorsArr = safeJSONArray(contract, 4);
                    double[] priors;
                    if (priorsArr != null) {
                        priors = new double[priorsArr.length()];
                        for (int j = 0; j < priorsArr.length(); j++) {
                            priors[j] = safeDouble(priorsArr, j);
                        }
                    } else {
                        priors = new double[0];
                    }

                    // The constructor takes volume second, before the two ivol values, which is a
                    // different order from the JSON columns read above.
                    contracts.add(new GreekStrikeEntry(strike, volume, callIvol, putIvol, priors));
                }
            }
        }

        return new GreekDataSnapshot(ts, majorPos, majorNeg, majorLong, majorShort, contracts);
    }

    /**
     * Carriage returns and line feeds are stripped so the value cannot split the User-Agent header
     * line. Any exception keeps the previous value, which starts out empty.
     */
    private static void rememberPlatformVersion(Defaults defaults) {
        try {
            String value = defaults == null ? null : defaults.getVersion();
            if (value != null && !value.isBlank()) {
                platformVersion = value.replaceAll("[\\r\\n]", "").trim();
            }
        } catch (Exception ignored) {
            // The plugin version header can still identify this release.
        }
    }

    /**
     * Falls back to the bare platform name when no version was captured.
     */
    private static String userAgent() {
        return platformVersion == null || platformVersion.isBlank()
                ? "MotiveWave"
                : "MotiveWave " + platformVersion;
    }

    /**
     * GET used only for the futures conversion. A 401 or 403 becomes a SecurityException, which
     * callers treat as an auth failure that stops that request; other non-200 codes become an
     * IOException carrying the server's error text. The connection is always closed in the finally
     * block.
     */
    private static String makeApiGetRequest(String urlString, String apiKey)
            throws IOException, URISyntaxException {
        HttpURLConnection conn = getFuturesConversionConnection(urlString, apiKey);
        int responseCode;
        String responseMessage;
        try {
            responseCode = conn.getResponseCode();
            responseMessage = conn.getResponseMessage();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String errorText = "";
                if (conn.getErrorStream() != null) {
                    try (BufferedReader er = new BufferedReader(
                            new InputStreamReader(conn.getErrorStream(),
                                    StandardCharsets.UTF_8))) {
                        StringBuilder errorBuilder = new StringBuilder();
                        String line;
                        while ((line = er.readLine()) != null) {
                            errorBuilder.append(line);
                        }
                        errorText = errorBuilder.toString();
                    }
                }
                if (responseCode == 401 || responseCode == 403) {
                    throw new SecurityException("Auth failed: " + responseCode
                            + " " + responseMessage + " | " + errorText);
                }
                throw new IOException("Request failed. HTTP code: "
                        + responseCode + " | " + responseMessage
                        + " | Details: " + errorText);
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line is trimmed and the lines are joined without separators. JSON can't
                    // hold raw line breaks inside strings, so a JSON body survives this, but
                    // whitespace at a line edge inside a string would be lost.
                    body.append(line.trim());
                }
                return body.toString();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * POST with a JSON body and Basic authorization, used only for the history backfill. Error
     * handling is the same as makeApiGetRequest, with 401/403 giving a SecurityException and other
     * failures an IOException.
     */
    private static String makeApiHistoryPostRequest(String urlString, String apiKey,
            String jsonBody) throws IOException, URISyntaxException {
        HttpURLConnection conn = (HttpURLConnection) new URI(urlString).toURL().openConnection();
        conn.setConnectTimeout(REQUEST_TIMEOUT_MS);
        conn.setReadTimeout(REQUEST_TIMEOUT_MS);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("X-gexbot-plugin", PLUGIN_HEADER);
        conn.setRequestProperty("Authorization", "Basic " + apiKey);
        conn.setRequestProperty("User-Agent", userAgent());
        // setDoOutput has to be true before getOutputStream, and writing the body is what sends
        // the request before getResponseCode reads the reply.
        conn.setDoOutput(true);
        try {
            try (OutputStream out = conn.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String errorText = "";
                if (conn.getErrorStream() != null) {
                    try (BufferedReader er = new BufferedReader(new InputStreamReader(
                            conn.getErrorStream(), StandardCharsets.UTF_8))) {
                        StringBuilder errorBuilder = new StringBuilder();
                        String line;
                        while ((line = er.readLine()) != null) {
                            errorBuilder.append(line);
                        }
                        errorText = errorBuilder.toString();
                    }
                }
                if (responseCode == 401 || responseCode == 403) {
                    throw new SecurityException("Auth failed: " + responseCode
                            + " " + responseMessage + " | " + errorText);
                }
                throw new IOException("Request failed. HTTP code: "
                        + responseCode + " | " + responseMessage
                        + " | Details: " + errorText);
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    body.append(line.trim());
                }
            }
            return body.toString();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * POST with an empty body, used by every per-ticker data endpoint. It maps 401/403 to
     * SecurityException and other non-200 codes to IOException, and failures to read the error
     * stream are only logged at debug. It is an instance method so it can call debug.
     */
    private String makeApiPostRequest(String urlString, String apiKey) throws IOException, URISyntaxException {
        HttpURLConnection conn = getConnection(urlString, apiKey);

        int responseCode = conn.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            String errorText = "";
            if (conn.getErrorStream() != null) {
                // Unlike the other readers, the error stream here is decoded with the platform
                // default charset, so non-ASCII error details can come out garbled.
                try (BufferedReader er = new BufferedReader(new InputStreamReader(conn.getErrorStream()))) {
                    StringBuilder eb = new StringBuilder();
                    String line;
                    while ((line = er.readLine()) != null) {
                        eb.append(line);
                    }
                    errorText = eb.toString();
                } catch (IOException e) {
                    debug("Could not read error stream details: " + e.getMessage());
                }
            }
            conn.disconnect();
            if (responseCode == 401 || responseCode == 403) {
                throw new SecurityException("Auth Failed: " + responseCode + " " + conn.getResponseMessage() + " | " + errorText);
            }
            throw new IOException("Request Failed. HTTP Code: " + responseCode + " | " + conn.getResponseMessage() + " | Details: " + errorText);
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                result.append(line.trim());
            }
            conn.disconnect();
            return result.toString();
        }
    }

    /**
     * Configures a POST with Basic authorization, then writes a zero-length body. Opening the
     * output stream sends the request, so the caller only reads the response. The key is placed
     * after "Basic " exactly as entered, with no encoding added here.
     */
    private static HttpURLConnection getConnection(String urlString, String apiKey) throws IOException, URISyntaxException {
        HttpURLConnection conn = (HttpURLConnection) new URI(urlString).toURL().openConnection();
        conn.setConnectTimeout(REQUEST_TIMEOUT_MS);
        conn.setReadTimeout(REQUEST_TIMEOUT_MS);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("X-gexbot-plugin", PLUGIN_HEADER);
        conn.setRequestProperty("Authorization", "Basic " + apiKey);
        conn.setRequestProperty("User-Agent", userAgent());
        conn.setDoOutput(true);
        // Send an empty body
        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = "".getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }
        return conn;
    }

    /**
     * Unlike getConnection, this sends a GET with no body, and the request starts when the caller
     * first asks for the response code.
     */
    private static HttpURLConnection getFuturesConversionConnection(
            String urlString, String apiKey)
            throws IOException, URISyntaxException {
        HttpURLConnection conn =
                (HttpURLConnection) new URI(urlString).toURL().openConnection();
        conn.setConnectTimeout(REQUEST_TIMEOUT_MS);
        conn.setReadTimeout(REQUEST_TIMEOUT_MS);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("X-gexbot-plugin", PLUGIN_HEADER);
        // This endpoint takes the API key as a Bearer token, unlike the Basic
        // credential sent by the other requests.
        conn.setRequestProperty("Authorization", "Bearer " + apiKey);
        conn.setRequestProperty("User-Agent", userAgent());
        return conn;
    }

    /**
     * Five pairs in the order 1, 5, 10, 15, 30 minutes: strikes[i] is the level and values[i] its
     * change. A record stores the arrays as given, without copying them, and drawMaxChangeTable
     * needs at least five entries in each.
     */
    public record MaxChangeSnapshot(double[] strikes, double[] values) {
    }

    /**
     * Immutable view of one GEX response, holding the aggregate levels and per-strike rows. The
     * compact constructor copies the list (null becomes empty), and the accessor returns a fresh
     * copy, so callers can never change the stored strikes.
     */
    public record GexDataSnapshot(long timestampMillis, double sumGexVol, double sumGexOi,
                                  double majorPosOi, double majorNegOi, double zeroGamma,
                                  double majorPosVol, double majorNegVol, List<StrikeEntry> strikes) {
        public GexDataSnapshot {
            strikes = strikes != null ? new ArrayList<>(strikes) : new ArrayList<>();
        }

        @Override
        public List<StrikeEntry> strikes() {
            return new ArrayList<>(strikes);
        }
    }

    /**
     * Immutable result of the Greek profile request. The call and put gamma fields hold the
     * response's major positive and negative levels, while long and short gamma drive the
     * MAJOR_LONG_GAMMA and MAJOR_SHORT_GAMMA lines. The list is copied on the way in and on the
     * way out.
     */
    public static class GreekDataSnapshot {
        private final long timestampMillis;
        private final double majorCallGamma;
        private final double majorPutGamma;
        private final double majorLongGamma;
        private final double majorShortGamma;
        private final List<GreekStrikeEntry> strikes;

        public GreekDataSnapshot(long timestampMillis, double majorCallGamma, double majorPutGamma,
                                 double majorLongGamma, double majorShortGamma, List<GreekStrikeEntry> strikes) {
            this.timestampMillis = timestampMillis;
            this.majorCallGamma = majorCallGamma;
            this.majorPutGamma = majorPutGamma;
            this.majorLongGamma = majorLongGamma;
            this.majorShortGamma = majorShortGamma;
            this.strikes = strikes != null ? new ArrayList<>(strikes) : new ArrayList<>();
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }

        public double getMajorCallGamma() {
            return majorCallGamma;
        }

        public double getMajorPutGamma() {
            return majorPutGamma;
        }

        public double getMajorLongGamma() {
            return majorLongGamma;
        }

        public double getMajorShortGamma() {
            return majorShortGamma;
        }

        public List<GreekStrikeEntry> getStrikes() {
            return new ArrayList<>(strikes);
        }
    }

    // Interface to allow both Volume/OI and Greek strikes to be drawn by the same logic
    public interface IStrikeEntry {
        /**
         * The raw server strike. Callers apply applyStrikeTransform before converting it to a
         * screen position.
         */
        double getPrice();
        double getVolume();
        /**
         * Earlier bar values, one per prior-dot style. The i-th value is drawn with the i-th
         * PriorDotStyle, and values past the style list are ignored.
         */
        double[] getPriors();
    }

    // Strike Entry (Contains: OI for the OI Graph. Stored in the Volume Graph because it also contains Volume for the Volume Graph)
    public static class StrikeEntry implements IStrikeEntry {
        /**
         * One row of a GEX snapshot. The same object feeds the volume profile through getVolume
         * and the OI profile through getOI, so one snapshot shape serves both requests.
         */
        private final double price;
        private final double volume;
        private final double open_interest;
        private final double[] priors;

        public StrikeEntry(double price, double volume, double open_interest, double[] priors) {
            this.price = price;
            this.volume = volume;
            this.open_interest = open_interest;
            // The incoming array is cloned, so later changes by the caller do not alter the entry.
            // getPriors, however, returns the internal array itself.
            this.priors = priors != null ? priors.clone() : new double[0];
        }

        @Override
        public double getPrice() {
            return price;
        }

        @Override
        public double getVolume() {
            return volume;
        }

        @Override
        public double[] getPriors() {
            return priors;
        }

        public double getOI() {
            return open_interest;
        }
    }

    /**
     * One Greek profile row. getVolume is the bar value drawn by drawProfile, while the call and
     * put values are kept but not drawn anywhere in this file.
     */
    public static class GreekStrikeEntry implements IStrikeEntry {
        private final double price;
        private final double volume;
        private final double call_ivol;
        private final double put_ivol;
        private final double[] priors;

        public GreekStrikeEntry(double price, double volume, double callIvol, double putIvol, double[] priors) {
            this.price = price;
            this.volume = volume;
            this.call_ivol = callIvol;
            this.put_ivol = putIvol;
            this.priors = priors != null ? priors.clone() : new double[0];
        }

        @Override
        public double getPrice() {
            return price;
        }

        @Override
        public double getVolume() {
            return volume;
        }

        @Override
        public double[] getPriors() {
            return priors;
        }

        public double getCallIvol() {
            return call_ivol;
        }

        public double getPutIvol() {
            return put_ivol;
        }
    }

    /**
     * One line of the levels table. header rows are section titles drawn in bold with an empty
     * value, and other rows show a label on the left and a right-aligned value.
     */
    private record LevelRow(boolean header, String label, String value,
                            Color labelColor, Color valueColor) {
    }

    /**
     * Proof that a task owns the backfill for one configuration generation. It is produced only by
     * claimMajorHistoryRequest.
     */
    private record MajorHistoryRequest(MajorHistoryConfiguration configuration) {
    }

    /**
     * fetchedAt is wall-clock millis and ages the snapshot against FUTURES_CONVERSION_REFRESH_MS.
     * futureContract is used only in logs.
     */
    private record FuturesConversionSnapshot(String futureContract,
            double multiplier, double additive, long fetchedAt) {
    }

    /**
     * All three values are epoch seconds, as sent in the history request body. endTimestamp ≤
     * closeTimestamp always holds.
     */
    private record MajorHistorySession(long startTimestamp,
            long endTimestamp, long closeTimestamp) {
    }

    /**
     * Snapshot of the active history settings, including the generation read under the lock.
     * Workers compare it against the live key and generation to spot stale work.
     */
    private record MajorHistoryConfiguration(String key, String ticker,
            String category, int mask, long startTimestamp,
            long endTimestamp, long closeTimestamp, long generation) {
    }

    /**
     * Normalized historical Major sample. The latest point comes from the
     * classic majors endpoint; the hist endpoint backfills the session.
     */
    private record MajorHistorySample(long timestampMillis,
            double majorPositive, double majorNegative, double zeroGamma) {
    }

    /**
     * The single figure that paints all study output. Settings and snapshots are pushed in through
     * setters from updateDrawing and the worker, and draw reads them on paint. Snapshot fields are
     * volatile, settings fields are plain, and the history map is guarded by majorHistoryLock.
     */
    private static class GexVolumeProfileDrawer extends Figure {
        /**
         * Replaced as whole objects by the worker thread and read once per draw. Because they are
         * volatile, a paint never sees a half-built snapshot.
         */
        public volatile GexDataSnapshot gexVolumeCurrentSnapshot;
        public volatile GexDataSnapshot gexOICurrentSnapshot;
        public volatile GreekDataSnapshot greekCurrentSnapshot;

        /**
         * Five minutes (300 000 ms). A larger gap between consecutive samples starts a new line
         * segment, and the visible time window is padded by this amount on both sides.
         */
        private static final long MAX_MAJOR_HISTORY_GAP_MS = 5L * 60L * 1_000L;
        /**
         * Guards majorHistorySamples and majorHistoryKey, which the worker writes and the paint
         * thread reads.
         */
        private final Object majorHistoryLock = new Object();
        /**
         * Keyed by sample time in milliseconds, so values come out in time order and samples with
         * the same time merge into one entry.
         */
        private final TreeMap<Long, MajorHistorySample> majorHistorySamples =
                new TreeMap<>();
        private final Map<String, PathInfo> historicalMajorPaths =
                new ConcurrentHashMap<>();
        private volatile boolean historicalMajorsEnabled = false;
        /**
         * Only appends and merges carrying this exact key are accepted. The empty string turns all
         * of them away.
         */
        private String majorHistoryKey = "";
        /**
         * Two affine steps applied to every server price before drawing: the futures conversion
         * first, then the user's multiplier and offset.
         */
        private volatile double strikeMultFactor = 1.0;
        private volatile double strikeAddOffset = 0.0;
        private volatile double futuresMultFactor = 1.0;
        private volatile double futuresAddOffset = 0.0;
        /**
         * Plain public fields written by updateDrawing and read during draw. Unlike the snapshots
         * they are not volatile.
         */
        public boolean gexOIPlot;
        public int oiMaxWidthPercentage;
        public boolean oiSecondMaxScaling;
        public int oiLargestBarLength;
        public int oiBarThickness;
        public String oiBarAlignment;
        public int oiXAlignPositionPercentage;
        public Color callOIGexBarColor;
        public Color putOIGexBarColor;
        public boolean gexPlotStrikes;
        public boolean greekPlotStrikes;
        public int gexMaxWidthPercentage;
        public int greekMaxWidthPercentage;
        public boolean gexSecondMaxScaling;
        public boolean greekSecondMaxScaling;
        public int gexLargestBarLength;
        public int greekLargestBarLength;
        public int gexBarThickness;
        public int greekBarThickness;
        public Color callGexBarColor;
        public Color putGexBarColor;
        public Color longGammaBarColor;
        public Color shortGammaBarColor;
        public Color gexPriorOneMinPosDotColor;
        public Color gexPriorOneMinNegDotColor;
        public int gexPriorOneMinDotSize;
        public Color gexPriorFiveMinPosDotColor;
        public Color gexPriorFiveMinNegDotColor;
        public int gexPriorFiveMinDotSize;
        public Color gexPriorTenMinPosDotColor;
        public Color gexPriorTenMinNegDotColor;
        public int gexPriorTenMinDotSize;
        public Color gexPriorFifteenMinPosDotColor;
        public Color gexPriorFifteenMinNegDotColor;
        public int gexPriorFifteenMinDotSize;
        public Color gexPriorThirtyMinPosDotColor;
        public Color gexPriorThirtyMinNegDotColor;
        public int gexPriorThirtyMinDotSize;
        public Color greekPriorFiveMinPosDotColor;
        public Color greekPriorFiveMinNegDotColor;
        public int greekPriorFiveMinDotSize;
        public Color greekPriorFifteenMinPosDotColor;
        public Color greekPriorFifteenMinNegDotColor;
        public int greekPriorFifteenMinDotSize;
        public Color greekPriorThirtyMinPosDotColor;
        public Color greekPriorThirtyMinNegDotColor;
        public int greekPriorThirtyMinDotSize;
        public String gexBarAlignment;
        public int gexXAlignPositionPercentage;
        public String greekBarAlignment;
        public int greekXAlignPositionPercentage;
        /**
         * Line styles for the live majors, keyed by Majors name. setMajorPaths replaces the whole
         * map on each refresh.
         */
        private final Map<String, PathInfo> majorPaths = new ConcurrentHashMap<>();

        public void setStrikeTransform(double multFactor, double addOffset) {
            this.strikeMultFactor = multFactor;
            this.strikeAddOffset = addOffset;
        }

        public void setFuturesTransform(double multFactor,
                double additiveOffset) {
            this.futuresMultFactor = multFactor;
            this.futuresAddOffset = additiveOffset;
        }

        /**
         * For example, with a futures multiplier of 1, futures additive 30, strike multiplier 1
         * and offset 0, a 5 000 strike draws at 5 030. With futures 2 and +5, strike 100 gives
         * 205. The futures step always comes first.
         */
        private double applyStrikeTransform(double price) {
            return (price * futuresMultFactor + futuresAddOffset)
                    * strikeMultFactor + strikeAddOffset;
        }

        public void setGexVolumeDataSnapshot(GexDataSnapshot snapshot) {
            this.gexVolumeCurrentSnapshot = snapshot;
        }

        public void setGexOIDataSnapshot(GexDataSnapshot snapshot) {
            this.gexOICurrentSnapshot = snapshot;
        }

        public void setGreekDataSnapshot(GreekDataSnapshot snapshot) {
            this.greekCurrentSnapshot = snapshot;
        }

        public void setGexOIPlot(boolean gexOIPlot) {
            this.gexOIPlot = gexOIPlot;
        }

        public void setOIMaxWidthPercentage(int oiMaxWidthPercentage) {
            this.oiMaxWidthPercentage = oiMaxWidthPercentage;
        }

        public void setOISecondMaxScaling(boolean oiSecondMaxScaling) {
            this.oiSecondMaxScaling = oiSecondMaxScaling;
        }

        public void setOILargestBarLength(int oiLargestBarLength) {
            this.oiLargestBarLength = oiLargestBarLength;
        }

        public void setOIBarThickness(int oiBarThickness) {
            this.oiBarThickness = oiBarThickness;
        }

        public void setOIBarAlignment(String oiBarAlignment) {
            this.oiBarAlignment = oiBarAlignment;
        }

        public void setGexOIXAlignPositionPercentage(int oiXAlignPositionPercentage) {
            this.oiXAlignPositionPercentage = oiXAlignPositionPercentage;
        }

        public void setCallOIGexBarColor(Color callOIGexBarColor) {
            this.callOIGexBarColor = callOIGexBarColor;
        }

        public void setPutOIGexBarColor(Color putOIGexBarColor) {
            this.putOIGexBarColor = putOIGexBarColor;
        }

        public void setGexPlotStrikes(boolean gexPlotStrikes) {
            this.gexPlotStrikes = gexPlotStrikes;
        }

        public void setGreekPlotStrikes(boolean greekPlotStrikes) {
            this.greekPlotStrikes = greekPlotStrikes;
        }

        public void setGexMaxWidthPercentage(int gexMaxWidthPercentage) {
            this.gexMaxWidthPercentage = gexMaxWidthPercentage;
        }

        public void setGreekMaxWidthPercentage(int greekMaxWidthPercentage) {
            this.greekMaxWidthPercentage = greekMaxWidthPercentage;
        }

        public void setGexSecondMaxScaling(boolean gexSecondMaxScaling) {
            this.gexSecondMaxScaling = gexSecondMaxScaling;
        }

        public void setGexLargestBarLength(int gexLargestBarLength) {
            this.gexLargestBarLength = gexLargestBarLength;
        }

        public void setGreekSecondMaxScaling(boolean greekSecondMaxScaling) {
            this.greekSecondMaxScaling = greekSecondMaxScaling;
        }

        public void setGreekLargestBarLength(int greekLargestBarLength) {
            this.greekLargestBarLength = greekLargestBarLength;
        }

        public void setGexBarThickness(int gexBarThickness) {
            this.gexBarThickness = gexBarThickness;
        }

        public void setGreekBarThickness(int greekBarThickness) {
            this.greekBarThickness = greekBarThickness;
        }

        public void setCallGexBarColor(Color callGexBarColor) {
            this.callGexBarColor = callGexBarColor;
        }

        public void setPutGexBarColor(Color putGexBarColor) {
            this.putGexBarColor = putGexBarColor;
        }

        public void setLongGammaColor(Color longGammaBarColor) {
            this.longGammaBarColor = longGammaBarColor;
        }

        public void setShortGammaColor(Color shortGammaBarColor) {
            this.shortGammaBarColor = shortGammaBarColor;
        }

        public void setGexBarAlignment(String gexBarAlignment) {
            this.gexBarAlignment = gexBarAlignment;
        }

        public void setGreekBarAlignment(String greekBarAlignment) {
            this.greekBarAlignment = greekBarAlignment;
        }

        public void setGexXAlignPositionPercentage(int gexXAlignPositionPercentage) {
            this.gexXAlignPositionPercentage = gexXAlignPositionPercentage;
        }

        public void setGreekXAlignPositionPercentage(int greekXAlignPositionPercentage) {
            this.greekXAlignPositionPercentage = greekXAlignPositionPercentage;
        }

        /**
         * Clear-then-fill, so a path removed from settings also disappears here. A null map leaves
         * no major lines to draw.
         */
        public void setMajorPaths(Map<String, PathInfo> paths) {
            majorPaths.clear();
            if (paths != null) majorPaths.putAll(paths);
        }

        // Largest-bar filters (0 = unlimited)
        private volatile int gexFilterTop = 0;
        /**
         * 0 means unlimited. draw passes each pair straight to drawProfile.
         */
        private volatile int gexFilterBottom = 0;
        private volatile int oiFilterTop = 0;
        private volatile int oiFilterBottom = 0;
        private volatile int greekFilterTop = 0;
        private volatile int greekFilterBottom = 0;

        public void setGexFilter(int top, int bottom) {
            this.gexFilterTop = top;
            this.gexFilterBottom = bottom;
        }

        public void setOIFilter(int top, int bottom) {
            this.oiFilterTop = top;
            this.oiFilterBottom = bottom;
        }

        public void setGreekFilter(int top, int bottom) {
            this.greekFilterTop = top;
            this.greekFilterBottom = bottom;
        }
        /**
         * Alpha 170 of 255 makes the table backgrounds mostly opaque while the chart still shows
         * through.
         */
        private static final Color TABLE_BACKGROUND = new Color(0, 0, 0, 170);
        private static final Color TABLE_GREEN = new Color(0, 220, 0);
        private static final Color TABLE_RED = new Color(255, 70, 70);
        private static final Color TABLE_ORANGE = new Color(255, 160, 0);
        private static final Color TABLE_BLUE = new Color(120, 180, 255);

        /**
         * Null hides the max change table. The worker replaces it on success and clears it on auth
         * failure or when the table is turned off.
         */
        public volatile MaxChangeSnapshot maxChangeSnapshot;
        /**
         * Only decides number formatting: billions for the four SPX and NDX style tickers,
         * millions for everything else.
         */
        private volatile String tableTicker = "";
        private volatile boolean maxChangeTableVisible = false;
        private volatile String maxChangeCorner = "BOTTOM_LEFT";
        private volatile int maxChangeOffsetX = 10;
        private volatile int maxChangeOffsetY = 45;
        private volatile int maxChangeFontSize = 12;

        private volatile boolean levelsTableVisible = false;
        private volatile String levelsCorner = "BOTTOM_LEFT";
        private volatile int levelsOffsetX = 220;
        private volatile int levelsOffsetY = 45;
        private volatile int levelsFontSize = 12;

        /**
         * Indexes 0–6: zero gamma, volume positive, volume negative, volume net, OI positive, OI
         * negative, OI net. All start visible.
         */
        private volatile boolean[] levelsRows =
                {true, true, true, true, true, true, true};

        public void setMaxChangeSnapshot(MaxChangeSnapshot snapshot) {
            this.maxChangeSnapshot = snapshot;
        }

        public void setTableTicker(String ticker) {
            this.tableTicker = ticker != null ? ticker : "";
        }

        public void setMaxChangeTableSettings(boolean visible, String corner,
                int offsetX, int offsetY, int fontSize) {
            this.maxChangeTableVisible = visible;
            this.maxChangeCorner = corner;
            this.maxChangeOffsetX = offsetX;
            this.maxChangeOffsetY = offsetY;
            this.maxChangeFontSize = fontSize;
        }

        public void setLevelsTableSettings(boolean visible, String corner,
                int offsetX, int offsetY, int fontSize, boolean[] rows) {
            this.levelsTableVisible = visible;
            this.levelsCorner = corner;
            this.levelsOffsetX = offsetX;
            this.levelsOffsetY = offsetY;
            this.levelsFontSize = fontSize;
            // An array of any other length keeps the previous flags, so drawLevelsTable can always
            // index 0–6 safely.
            this.levelsRows = (rows != null && rows.length == 7) ? rows.clone() : this.levelsRows;
        }

        /**
         * Exact match after trimming and upper-casing. "ES_SPX" and "NQ_NDX" count as billions
         * tickers, but other futures tickers do not.
         */
        private boolean isBillionsTicker() {
            String t = tableTicker == null ? "" : tableTicker.trim().toUpperCase(Locale.ROOT);
            return t.equals("SPX") || t.equals("ES_SPX") || t.equals("NDX") || t.equals("NQ_NDX");
        }

        // SPX/NDX tickers are shown in billions; others use the given decimals.
        private String formatNetGex(double value, int nonBillionsDecimals) {
            // Values are divided by 1 000 with four decimals for billions tickers. For example,
            // SPX 1 234.5 shows "1.2345", while another ticker with 4 decimals shows "1234.5000".
            if (isBillionsTicker()) {
                return String.format(Locale.ROOT, "%.4f", value / 1000.0);
            }
            return String.format(Locale.ROOT, "%." + nonBillionsDecimals + "f", value);
        }

        /**
         * Table prices go through the same transforms as the drawn lines, so each table value
         * matches its line on the chart.
         */
        private String formatTablePrice(double price) {
            return String.format(Locale.ROOT, "%.2f", applyStrikeTransform(price));
        }

        /**
         * Anchors a width×height box in a corner. Right and bottom corners subtract the size and
         * offset from the far edge, clamped to the near edge. For example, with x=0, width 800,
         * table 150 and offset 10, TOP_RIGHT gives x=640. Any unrecognised corner measures from
         * the top-left.
         */
        private static Point tableOrigin(String corner, Rectangle bounds,
                int offsetX, int offsetY, int width, int height) {
            int x = ("TOP_RIGHT".equals(corner) || "BOTTOM_RIGHT".equals(corner))
                    ? Math.max(bounds.x, bounds.x + bounds.width - width - offsetX)
                    : bounds.x + offsetX;
            int y = ("BOTTOM_LEFT".equals(corner) || "BOTTOM_RIGHT".equals(corner))
                    ? Math.max(bounds.y, bounds.y + bounds.height - height - offsetY)
                    : bounds.y + offsetY;
            return new Point(x, y);
        }

        /**
         * Draws a fixed five-row table of period, converted strike and change value. It does
         * nothing when hidden, when there is no snapshot, or when fewer than five entries exist.
         * Column widths follow the widest text, and the font is restored afterwards.
         */
        private void drawMaxChangeTable(Graphics2D g, DrawContext ctx) {
            MaxChangeSnapshot snapshot = maxChangeSnapshot;
            if (!maxChangeTableVisible || snapshot == null) {
                return;
            }
            if (snapshot.strikes().length < 5 || snapshot.values().length < 5) {
                return;
            }

            // Stored values below 6 are raised to 6 so the table never becomes unreadable.
            int fontSize = Math.max(6, maxChangeFontSize);
            Font prevFont = g.getFont();
            Font titleFont = new Font("Arial", Font.BOLD, fontSize);
            Font rowFont = new Font("Arial", Font.PLAIN, fontSize);
            FontMetrics mTitle = g.getFontMetrics(titleFont);
            FontMetrics mRow = g.getFontMetrics(rowFont);

            String title = "max change gex";
            String[] periods = {"1 min", "5 min", "10 min", "15 min", "30 min"};
            boolean bn = isBillionsTicker();

            String[] priceTxt = new String[5];
            String[] valueTxt = new String[5];
            int periodW = 0;
            int priceW = 0;
            int valueW = 0;
            for (int i = 0; i < 5; i++) {
                double value = snapshot.values()[i];
                priceTxt[i] = formatTablePrice(snapshot.strikes()[i]);
                // The raw values are treated as millions: billions tickers divide by 1 000 and add
                // "Bn", others keep the value with "MM". For example, 2 500 on SPX shows
                // "2.5000Bn", and 12.3 on another ticker shows "12.30MM".
                valueTxt[i] = bn
                        ? String.format(Locale.ROOT, "%.4fBn", value / 1000.0)
                        : String.format(Locale.ROOT, "%.2fMM", value);
                periodW = Math.max(periodW, mRow.stringWidth(periods[i]));
                priceW = Math.max(priceW, mRow.stringWidth(priceTxt[i]));
                valueW = Math.max(valueW, mRow.stringWidth(valueTxt[i]));
            }

            int rowH = mRow.getHeight();
            int titleH = mTitle.getHeight();
            int padX = 7;
            int padY = 6;
            int colGap = 10;
            // The width is the larger of the title and the three columns plus two 10 px gaps, plus
            // 7 px padding on each side.
            int tableWidth = Math.max(
                            mTitle.stringWidth(title),
                            periodW + colGap + priceW + colGap + valueW)
                    + padX * 2;
            // Top pad, title, a 4 px gap, five rows each with a 2 px gap, then the bottom pad. For
            // example, with 15 px row and title heights: 6+15+4+75+10+6 = 116 px.
            int tableHeight = padY + titleH + 4 + rowH * 5 + 2 * 5 + padY;

            Point origin = tableOrigin(maxChangeCorner, ctx.getBounds(),
                    maxChangeOffsetX, maxChangeOffsetY, tableWidth, tableHeight);
            g.setColor(TABLE_BACKGROUND);
            g.fillRect(origin.x, origin.y, tableWidth, tableHeight);

            // drawString takes a baseline, so the title sits one ascent below the top padding. The
            // next line moves past the title's descent and the 4 px gap to the first row's
            // baseline.
            int y = origin.y + padY + mTitle.getAscent();
            g.setFont(titleFont);
            g.setColor(Color.WHITE);
            g.drawString(title, origin.x + padX, y);
            y += titleH - mTitle.getAscent() + 4;
            y += mRow.getAscent();

            g.setFont(rowFont);
            int periodX = origin.x + padX;
            int priceX = periodX + periodW + colGap;
            int valueX = priceX + priceW + colGap;
            for (int i = 0; i < 5; i++) {
                g.setColor(TABLE_BLUE);
                g.drawString(periods[i], periodX, y);
                g.setColor(TABLE_GREEN);
                g.drawString(priceTxt[i], priceX, y);
                g.setColor(snapshot.values()[i] >= 0 ? TABLE_GREEN : TABLE_RED);
                g.drawString(valueTxt[i], valueX, y);
                y += rowH + 2;
            }
            g.setFont(prevFont);
        }

        /**
         * Builds up to two sections from the current snapshots, then sizes and paints them. A
         * section header appears only when its section has at least one row, and nothing is drawn
         * when both sections are empty or both snapshots are missing.
         */
        private void drawLevelsTable(Graphics2D g, DrawContext ctx) {
            if (!levelsTableVisible) return;
            GexDataSnapshot vol = gexVolumeCurrentSnapshot;
            GexDataSnapshot oi = gexOICurrentSnapshot;
            if (vol == null && oi == null) return;

            boolean[] rows = levelsRows;
            List<LevelRow> data = new ArrayList<>();

            List<LevelRow> volRows = new ArrayList<>();
            if (vol != null || oi != null) {
                // Zero gamma comes from the volume snapshot when it is non-zero and otherwise from
                // the OI snapshot. That is why updateDrawing fetches OI for this row under the
                // "state" model.
                double zeroGamma = (vol != null && vol.zeroGamma() != 0.0)
                        ? vol.zeroGamma()
                        : (oi != null ? oi.zeroGamma() : 0.0);
                if (rows[0] && zeroGamma != 0.0) {
                    volRows.add(new LevelRow(false, "zero gamma",
                            formatTablePrice(zeroGamma), TABLE_ORANGE, Color.WHITE));
                }
            }
            if (vol != null) {
                if (rows[1] && vol.majorPosVol() != 0.0) {
                    volRows.add(new LevelRow(false, "major positive",
                            formatTablePrice(vol.majorPosVol()), TABLE_GREEN, Color.WHITE));
                }
                if (rows[2] && vol.majorNegVol() != 0.0) {
                    volRows.add(new LevelRow(false, "major negative",
                            formatTablePrice(vol.majorNegVol()), TABLE_RED, Color.WHITE));
                }
                // Net GEX appears even when it is zero. Its value is green only when strictly
                // positive, so zero shows red.
                if (rows[3]) {
                    volRows.add(new LevelRow(false, "net gex",
                            formatNetGex(vol.sumGexVol(), 4),
                            Color.WHITE, vol.sumGexVol() > 0 ? TABLE_GREEN : TABLE_RED));
                }
            }
            // Two sections: VOLUME (zero gamma, major positive/negative and
            // net GEX by volume) and OPEN INTEREST (major positive/negative
            // and net GEX by OI).
            if (!volRows.isEmpty()) {
                // Rows are gathered first so the header is only added when at least one row
                // exists.
                data.add(new LevelRow(true, "volume", "", Color.WHITE, Color.WHITE));
                data.addAll(volRows);
            }
            if (oi != null) {
                List<LevelRow> oiRows = new ArrayList<>();
                if (rows[4] && oi.majorPosOi() != 0.0) {
                    oiRows.add(new LevelRow(false, "major positive",
                            formatTablePrice(oi.majorPosOi()), TABLE_GREEN, Color.WHITE));
                }
                if (rows[5] && oi.majorNegOi() != 0.0) {
                    oiRows.add(new LevelRow(false, "major negative",
                            formatTablePrice(oi.majorNegOi()), TABLE_RED, Color.WHITE));
                }
                if (rows[6]) {
                    oiRows.add(new LevelRow(false, "net gex",
                            formatNetGex(oi.sumGexOi(), 2),
                            Color.WHITE, oi.sumGexOi() > 0 ? TABLE_GREEN : TABLE_RED));
                }
                if (!oiRows.isEmpty()) {
                    data.add(new LevelRow(true, "open interest", "", Color.WHITE, Color.WHITE));
                    data.addAll(oiRows);
                }
            }
            if (data.isEmpty()) return;

            int fontSize = Math.max(6, levelsFontSize);
            Font prevFont = g.getFont();
            Font headerFont = new Font("Arial", Font.BOLD, fontSize);
            Font rowFont = new Font("Arial", Font.PLAIN, fontSize);
            FontMetrics mHeader = g.getFontMetrics(headerFont);
            FontMetrics mRow = g.getFontMetrics(rowFont);
            int labelW = 0;
            int valueW = 0;
            int headerW = 0;
            // 12 covers 6 px of padding at the top and 6 at the bottom. Each header adds its
            // height plus 4, plus 6 more when it is not first, and each row adds its height plus
            // 2, matching the paint loop below.
            int tableHeight = 12;
            for (int i = 0; i < data.size(); i++) {
                LevelRow r = data.get(i);
                if (r.header()) {
                    headerW = Math.max(headerW, mHeader.stringWidth(r.label()));
                    tableHeight += mHeader.getHeight() + 4 + (i > 0 ? 6 : 0);
                } else {
                    labelW = Math.max(labelW, mRow.stringWidth(r.label()));
                    valueW = Math.max(valueW, mRow.stringWidth(r.value()));
                    tableHeight += mRow.getHeight() + 2;
                }
            }
            int padX = 7;
            // Labels and values are kept at least 14 px apart. A header wider than both columns
            // sets the width on its own.
            int tableWidth = Math.max(headerW, labelW + 14 + valueW) + padX * 2;

            Point origin = tableOrigin(levelsCorner, ctx.getBounds(),
                    levelsOffsetX, levelsOffsetY, tableWidth, tableHeight);
            g.setColor(TABLE_BACKGROUND);
            g.fillRect(origin.x, origin.y, tableWidth, tableHeight);

            int labelX = origin.x + padX;
            // Values are right-aligned against the inner edge by subtracting each string's width
            // from this x.
            int valueRight = origin.x + tableWidth - padX;
            int y = origin.y + 6;
            for (int i = 0; i < data.size(); i++) {
                LevelRow r = data.get(i);
                if (r.header()) {
                    if (i > 0) y += 6;
                    g.setFont(headerFont);
                    g.setColor(r.labelColor());
                    g.drawString(r.label(), labelX, y + mHeader.getAscent());
                    y += mHeader.getHeight() + 4;
                } else {
                    g.setFont(rowFont);
                    g.setColor(r.labelColor());
                    g.drawString(r.label(), labelX, y + mRow.getAscent());
                    g.setColor(r.valueColor());
                    g.drawString(r.value(), valueRight - mRow.stringWidth(r.value()),
                            y + mRow.getAscent());
                    y += mRow.getHeight() + 2;
                }
            }
            g.setFont(prevFont);
        }

        /**
         * Swaps in the enabled flag and a fresh copy of the series styles. drawMajorHistory reads
         * both on each paint.
         */
        public void setHistoricalMajorSettings(boolean enabled,
                Map<String, PathInfo> paths) {
            historicalMajorsEnabled = enabled;
            historicalMajorPaths.clear();
            if (paths != null) {
                historicalMajorPaths.putAll(paths);
            }
        }

        /**
         * Switches to a new key and drops all samples. Appends or merges still in flight under the
         * old key are then rejected.
         */
        public void resetMajorHistory(String key) {
            synchronized (majorHistoryLock) {
                majorHistoryKey = key;
                majorHistorySamples.clear();
            }
        }

        /**
         * Adds one polled sample under the current key. A sample older than the newest one stored
         * is ignored, and one with an equal time merges with the new values taking precedence.
         */
        public void appendMajorHistory(String key, MajorHistorySample sample) {
            if (sample == null) {
                return;
            }
            synchronized (majorHistoryLock) {
                if (!key.equals(majorHistoryKey)) {
                    return;
                }
                // Ignore samples older than the latest stored one.
                if (!majorHistorySamples.isEmpty() && sample.timestampMillis()
                        < majorHistorySamples.lastKey()) {
                    return;
                }
                MajorHistorySample existing =
                        majorHistorySamples.get(sample.timestampMillis());
                majorHistorySamples.put(sample.timestampMillis(),
                        mergeMajorHistorySample(existing, sample, true));
            }
        }

        /**
         * Folds a backfill into the trail, keeping only samples between open and close in
         * milliseconds. Samples already stored keep their non-zero values, so newer polled points
         * are not overwritten by older history data.
         */
        public void mergeMajorHistory(String key,
                List<MajorHistorySample> loadedSamples,
                long startTimestampMillis, long closeTimestampMillis) {
            if (loadedSamples == null || loadedSamples.isEmpty()) {
                return;
            }
            synchronized (majorHistoryLock) {
                if (!key.equals(majorHistoryKey)) {
                    return;
                }
                for (MajorHistorySample sample : loadedSamples) {
                    if (sample.timestampMillis() < startTimestampMillis
                            || sample.timestampMillis() > closeTimestampMillis) {
                        continue;
                    }
                    MajorHistorySample existing =
                            majorHistorySamples.get(sample.timestampMillis());
                    majorHistorySamples.put(sample.timestampMillis(),
                            mergeMajorHistorySample(existing, sample, false));
                }
            }
        }

        /**
         * Merges field by field, taking a non-zero value from the preferred sample and otherwise
         * the other one's. For example, with existing (5000, 0, 4980) and loaded (5010, 4900, 0)
         * and appended=false, the result is (5000, 4900, 4980).
         */
        private static MajorHistorySample mergeMajorHistorySample(
                MajorHistorySample existing, MajorHistorySample loaded,
                boolean appendedValuesTakePrecedence) {
            if (existing == null) {
                return loaded;
            }
            MajorHistorySample preferred =
                    appendedValuesTakePrecedence ? loaded : existing;
            MajorHistorySample fallback =
                    appendedValuesTakePrecedence ? existing : loaded;
            return new MajorHistorySample(loaded.timestampMillis(),
                    preferred.majorPositive() != 0.0
                            ? preferred.majorPositive() : fallback.majorPositive(),
                    preferred.majorNegative() != 0.0
                            ? preferred.majorNegative() : fallback.majorNegative(),
                    preferred.zeroGamma() != 0.0
                            ? preferred.zeroGamma() : fallback.zeroGamma());
        }

        /**
         * Lets draw keep painting when the only content is the history trail.
         */
        private boolean hasMajorHistory() {
            synchronized (majorHistoryLock) {
                return !majorHistorySamples.isEmpty();
            }
        }

        /**
         * Copies the values under the lock, so drawing works on a stable, time-ordered list while
         * the worker keeps adding samples.
         */
        private List<MajorHistorySample> majorHistorySnapshot() {
            synchronized (majorHistoryLock) {
                return new ArrayList<>(majorHistorySamples.values());
            }
        }

        public void setGexPriorOneMinPosDotColor(Color color) {
            this.gexPriorOneMinPosDotColor = color;
        }

        public void setGexPriorOneMinNegDotColor(Color color) {
            this.gexPriorOneMinNegDotColor = color;
        }

        public void setGexPriorOneMinDotSize(int size) {
            this.gexPriorOneMinDotSize = size;
        }

        public void setGexPriorFiveMinPosDotColor(Color color) {
            this.gexPriorFiveMinPosDotColor = color;
        }

        public void setGexPriorFiveMinNegDotColor(Color color) {
            this.gexPriorFiveMinNegDotColor = color;
        }

        public void setGexPriorFiveMinDotSize(int size) {
            this.gexPriorFiveMinDotSize = size;
        }

        public void setGexPriorTenMinPosDotColor(Color color) {
            this.gexPriorTenMinPosDotColor = color;
        }

        public void setGexPriorTenMinNegDotColor(Color color) {
            this.gexPriorTenMinNegDotColor = color;
        }

        public void setGexPriorTenMinDotSize(int size) {
            this.gexPriorTenMinDotSize = size;
        }

        public void setGexPriorFifteenMinPosDotColor(Color color) {
            this.gexPriorFifteenMinPosDotColor = color;
        }

        public void setGexPriorFifteenMinNegDotColor(Color color) {
            this.gexPriorFifteenMinNegDotColor = color;
        }

        public void setGexPriorFifteenMinDotSize(int size) {
            this.gexPriorFifteenMinDotSize = size;
        }

        public void setGexPriorThirtyMinPosDotColor(Color color) {
            this.gexPriorThirtyMinPosDotColor = color;
        }

        public void setGexPriorThirtyMinNegDotColor(Color color) {
            this.gexPriorThirtyMinNegDotColor = color;
        }

        public void setGexPriorThirtyMinDotSize(int size) {
            this.gexPriorThirtyMinDotSize = size;
        }

        public void setGreekPriorFiveMinPosDotColor(Color color) {
            this.greekPriorFiveMinPosDotColor = color;
        }

        public void setGreekPriorFiveMinNegDotColor(Color color) {
            this.greekPriorFiveMinNegDotColor = color;
        }

        public void setGreekPriorFiveMinDotSize(int size) {
            this.greekPriorFiveMinDotSize = size;
        }

        public void setGreekPriorFifteenMinPosDotColor(Color color) {
            this.greekPriorFifteenMinPosDotColor = color;
        }

        public void setGreekPriorFifteenMinNegDotColor(Color color) {
            this.greekPriorFifteenMinNegDotColor = color;
        }

        public void setGreekPriorFifteenMinDotSize(int size) {
            this.greekPriorFifteenMinDotSize = size;
        }

        public void setGreekPriorThirtyMinPosDotColor(Color color) {
            this.greekPriorThirtyMinPosDotColor = color;
        }

        public void setGreekPriorThirtyMinNegDotColor(Color color) {
            this.greekPriorThirtyMinNegDotColor = color;
        }

        public void setGreekPriorThirtyMinDotSize(int size) {
            this.greekPriorThirtyMinDotSize = size;
        }

        /**
         * Paint order sets layering: profiles first, then the history trail and major lines, and
         * both tables last so they sit on top. Every snapshot is read through its volatile field.
         */
        @Override
        public void draw(Graphics2D g, DrawContext ctx) {
            // Returns only when nothing at all has arrived. It does not check visibility settings,
            // so each part below still applies its own on/off check.
            if (gexVolumeCurrentSnapshot == null
                    && gexOICurrentSnapshot == null
                    && greekCurrentSnapshot == null
                    && maxChangeSnapshot == null
                    && !hasMajorHistory()) return;
            
            if (gexPlotStrikes && gexVolumeCurrentSnapshot != null) {
                List<StrikeEntry> strikes = gexVolumeCurrentSnapshot.strikes();
                if (!strikes.isEmpty()) {
                    // The style order must match the priors array from the server: index 0 for 1
                    // minute through index 4 for 30 minutes.
                    List<PriorDotStyle> priorStyles = new ArrayList<>();
                    priorStyles.add(new PriorDotStyle(gexPriorOneMinPosDotColor, gexPriorOneMinNegDotColor, gexPriorOneMinDotSize));
                    priorStyles.add(new PriorDotStyle(gexPriorFiveMinPosDotColor, gexPriorFiveMinNegDotColor, gexPriorFiveMinDotSize));
                    priorStyles.add(new PriorDotStyle(gexPriorTenMinPosDotColor, gexPriorTenMinNegDotColor, gexPriorTenMinDotSize));
                    priorStyles.add(new PriorDotStyle(gexPriorFifteenMinPosDotColor, gexPriorFifteenMinNegDotColor, gexPriorFifteenMinDotSize));
                    priorStyles.add(new PriorDotStyle(gexPriorThirtyMinPosDotColor, gexPriorThirtyMinNegDotColor, gexPriorThirtyMinDotSize));

                    drawProfile(g, ctx, strikes, gexMaxWidthPercentage, gexSecondMaxScaling, gexLargestBarLength, gexXAlignPositionPercentage, gexBarAlignment, callGexBarColor, putGexBarColor, gexBarThickness, priorStyles, false, gexFilterTop, gexFilterBottom);
                }
            }

            if (gexOIPlot && gexOICurrentSnapshot != null) {
                List<StrikeEntry> strikes = gexOICurrentSnapshot.strikes();
                if (!strikes.isEmpty()) {
                    // The OI profile gets an empty style list and isOiProfile=true, so prior dots
                    // are never drawn and bars use open interest instead of volume.
                    List<PriorDotStyle> priorStyles = new ArrayList<>();
                    drawProfile(g, ctx, strikes, oiMaxWidthPercentage, oiSecondMaxScaling, oiLargestBarLength, oiXAlignPositionPercentage, oiBarAlignment, callOIGexBarColor, putOIGexBarColor, oiBarThickness, priorStyles, true, oiFilterTop, oiFilterBottom);
                }
            }
            if (greekPlotStrikes && greekCurrentSnapshot != null) {
                List<GreekStrikeEntry> strikes = greekCurrentSnapshot.getStrikes();
                if (strikes != null && !strikes.isEmpty()) {
                    List<PriorDotStyle> priorStyles = new ArrayList<>();
                    priorStyles.add(new PriorDotStyle(greekPriorFiveMinPosDotColor, greekPriorFiveMinNegDotColor, greekPriorFiveMinDotSize));
                    priorStyles.add(new PriorDotStyle(greekPriorFifteenMinPosDotColor, greekPriorFifteenMinNegDotColor, greekPriorFifteenMinDotSize));
                    priorStyles.add(new PriorDotStyle(greekPriorThirtyMinPosDotColor, greekPriorThirtyMinNegDotColor, greekPriorThirtyMinDotSize));

                    drawProfile(g, ctx, strikes, greekMaxWidthPercentage, greekSecondMaxScaling, greekLargestBarLength, greekXAlignPositionPercentage, greekBarAlignment, longGammaBarColor, shortGammaBarColor, greekBarThickness, priorStyles, false, greekFilterTop, greekFilterBottom);
                }
            }

            drawMajorHistory(g, ctx);
            drawMajorLines(g, ctx);
            drawMaxChangeTable(g, ctx);
            drawLevelsTable(g, ctx);
        }

        /**
         * Draws each enabled historical series as points and/or a broken line within the visible
         * time range. Each series keeps its own stroke and dash, and the caller's stroke is
         * restored at the end.
         */
        private void drawMajorHistory(Graphics2D g, DrawContext ctx) {
            if (!historicalMajorsEnabled || historicalMajorPaths.isEmpty()) {
                return;
            }
            List<MajorHistorySample> samples = majorHistorySnapshot();
            if (samples.isEmpty()) {
                return;
            }
            Rectangle bounds = ctx.getBounds();
            // One bar width beyond each edge, plus the 5-minute margin below, keeps the line
            // segments that cross the screen edge drawn.
            long leftTime = ctx.translate2Time(
                    bounds.x - Math.max(1, ctx.getBarWidth()));
            long rightTime = ctx.translate2Time(
                    bounds.x + bounds.width + Math.max(1, ctx.getBarWidth()));
            long visibleStart = Math.min(leftTime, rightTime)
                    - MAX_MAJOR_HISTORY_GAP_MS;
            long visibleEnd = Math.max(leftTime, rightTime)
                    + MAX_MAJOR_HISTORY_GAP_MS;
            Stroke previousStroke = g.getStroke();
            for (HistoricalMajors historicalMajor : HistoricalMajors.values()) {
                PathInfo path = historicalMajorPaths.get(
                        historicalMajor.toString());
                if (path == null || !path.isEnabled() || path.getColor() == null) {
                    continue;
                }
                boolean showPath = path.isShowPath();
                boolean showPoints = path.isShowPoints();
                if (!showPath && !showPoints) {
                    continue;
                }
                // A floor of 0.1 keeps BasicStroke valid, since a negative width would throw.
                float pathWidth = Math.max(0.1f, path.getStrokeWidth());
                g.setColor(path.getColor());
                // A dash pattern is used only for the connecting line, so point outlines are drawn
                // solid.
                g.setStroke(new BasicStroke(pathWidth, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_BEVEL, 0,
                        showPath ? path.getDash() : null, 0));
                Path2D.Double segment = showPath ? new Path2D.Double() : null;
                long previousTimestamp = 0L;
                boolean hasSegment = false;
                for (MajorHistorySample sample : samples) {
                    long timestamp = sample.timestampMillis();
                    // Samples are in time order, so once one lies past the visible end the rest
                    // can be skipped.
                    if (timestamp < visibleStart) {
                        continue;
                    }
                    if (timestamp > visibleEnd) {
                        break;
                    }
                    double value = majorHistoryValue(sample, historicalMajor);
                    // A zero or non-finite value resets previousTimestamp, which breaks the line
                    // instead of joining across the missing level.
                    if (value == 0.0 || !Double.isFinite(value)) {
                        previousTimestamp = 0L;
                        continue;
                    }
                    int x = ctx.translateTime(timestamp);
                    int y = ctx.translateValue(applyStrikeTransform(value));
                    if (showPoints) {
                        drawMajorHistoryPoint(g, x, y, path);
                    }
                    if (showPath) {
                        // A segment also starts over after more than 5 minutes without samples.
                        // The tiny lineTo gives a lone first point a visible stroke even if no
                        // second point follows.
                        if (previousTimestamp == 0L
                                || timestamp - previousTimestamp > MAX_MAJOR_HISTORY_GAP_MS) {
                            segment.moveTo(x, y);
                            segment.lineTo(x + 0.01, y);
                        } else {
                            segment.lineTo(x, y);
                        }
                        hasSegment = true;
                    }
                    previousTimestamp = timestamp;
                }
                if (hasSegment) {
                    g.draw(segment);
                }
            }
            g.setStroke(previousStroke);
        }

        /**
         * Draws one marker of the configured shape centred on (x, y), defaulting to a filled dot.
         * CIRCLE and DASH are outlines while SQUARE and the triangles are filled.
         */
        private static void drawMajorHistoryPoint(Graphics2D g, int x, int y,
                PathInfo path) {
            int size = majorHistoryPointSize(path.getPointSize());
            int halfSize = size / 2;
            Enums.PointType type = path.getPointType() == null
                    ? Enums.PointType.DOT : path.getPointType();
            switch (type) {
                case CIRCLE -> g.drawOval(x - halfSize, y - halfSize, size, size);
                case SQUARE -> g.fillRect(x - halfSize, y - halfSize, size, size);
                case TRIANGLE_UP -> g.fillPolygon(
                        new int[] {x, x - halfSize, x + halfSize},
                        new int[] {y - halfSize, y + halfSize, y + halfSize},
                        3);
                case TRIANGLE_DOWN -> g.fillPolygon(
                        new int[] {x - halfSize, x + halfSize, x},
                        new int[] {y - halfSize, y - halfSize, y + halfSize},
                        3);
                case DASH -> g.drawLine(x - halfSize, y, x + halfSize, y);
                case X -> {
                    g.drawLine(x - halfSize, y - halfSize,
                            x + halfSize, y + halfSize);
                    g.drawLine(x - halfSize, y + halfSize,
                            x + halfSize, y - halfSize);
                }
                default -> g.fillOval(x - halfSize, y - halfSize, size, size);
            }
        }

        /**
         * Maps the SDK size enum to pixel diameters. For example, VERY_SMALL gives 2 px and LARGE
         * gives 7 px, and a missing size gives 3 px.
         */
        private static int majorHistoryPointSize(Enums.Size size) {
            if (size == null) {
                return 3;
            }
            return switch (size) {
                case VERY_SMALL -> 2;
                case SMALL -> 3;
                case MEDIUM -> 5;
                case LARGE -> 7;
                case VERY_LARGE -> 9;
            };
        }

        /**
         * Picks the sample field drawn for a given historical series.
         */
        private static double majorHistoryValue(MajorHistorySample sample,
                HistoricalMajors major) {
            return switch (major) {
                case HISTORICAL_MAJOR_POS_VOL -> sample.majorPositive();
                case HISTORICAL_MAJOR_NEG_VOL -> sample.majorNegative();
                case HISTORICAL_ZERO_GAMMA -> sample.zeroGamma();
            };
        }

        /**
         * Draws one full-width horizontal line with a price label for each live major level. Zero
         * gamma here always comes from the OI snapshot. Zero values and disabled or missing styles
         * are skipped, and the value is converted with the same transform as the profile bars.
         */
        private void drawMajorLines(Graphics2D g, DrawContext ctx) {
            if (majorPaths.isEmpty()) return;
            
            Map<String, Double> values = new ConcurrentHashMap<>();
            if (gexOICurrentSnapshot != null) {
                values.put(Majors.MAJOR_POS_OI.toString(), gexOICurrentSnapshot.majorPosOi());
                values.put(Majors.MAJOR_NEG_OI.toString(), gexOICurrentSnapshot.majorNegOi());
                values.put(Majors.ZERO_GAMMA.toString(), gexOICurrentSnapshot.zeroGamma());
            }
            if (gexVolumeCurrentSnapshot != null) {
                values.put(Majors.MAJOR_POS_VOL.toString(), gexVolumeCurrentSnapshot.majorPosVol());
                values.put(Majors.MAJOR_NEG_VOL.toString(), gexVolumeCurrentSnapshot.majorNegVol());
            }
            if (greekCurrentSnapshot != null) {
                values.put(Majors.MAJOR_LONG_GAMMA.toString(), greekCurrentSnapshot.getMajorLongGamma());
                values.put(Majors.MAJOR_SHORT_GAMMA.toString(), greekCurrentSnapshot.getMajorShortGamma());
            }
            if (values.isEmpty()) return;

            Rectangle bounds = ctx.getBounds();
            int startX = bounds.x;
            int endX = startX + bounds.width;

            Stroke oldStroke = g.getStroke();
            Font oldFont = g.getFont();
            Font labelFont = new Font("SansSerif", Font.PLAIN, 10);
            g.setFont(labelFont);
            FontMetrics fm = g.getFontMetrics(labelFont);

            for (Map.Entry<String, Double> entry : values.entrySet()) {
                String key = entry.getKey();
                Double val = entry.getValue();
                // Zero means the server gave no level, so no line is drawn at that price.
                if (val == null || val == 0.0) continue;
                val = applyStrikeTransform(val);
                
                PathInfo pi = majorPaths.get(key);
                if (pi == null || !pi.isEnabled()) continue;
                
                float thickness = pi.getStrokeWidth();
                float[] dash = pi.getDash();
                int y = ctx.translateValue(val);
                
                g.setColor(pi.getColor());
                g.setStroke(new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, dash, 0));
                g.drawLine(startX, y, endX, y);

                String priceStr = formatPrice(val);
                int strWidth = fm.stringWidth(priceStr);
                int strHeight = fm.getAscent();
                
                // The label sits 20 px left of the chart's right edge, vertically centred on the
                // line, over a half-transparent black box slightly larger than the text.
                int labelX = endX - strWidth - 20;
                int labelY = y + (strHeight / 2) - 2;
                
                g.setColor(new Color(0, 0, 0, 128));
                g.fillRect(labelX - 2, labelY - strHeight, strWidth + 4, strHeight + 4);
                g.setColor(pi.getColor());
                g.drawString(priceStr, labelX, labelY);
            }
            g.setStroke(oldStroke);
            g.setFont(oldFont);
        }

        /**
         * Fewer decimals for larger prices. For example, 5030 shows "5030.0" and 45.678 shows
         * "45.678". String.format without a locale uses the default locale, so the decimal
         * separator can be a comma.
         */
        private String formatPrice(double price) {
            if (price >= 1000) return String.format("%.1f", price);
            if (price >= 100) return String.format("%.2f", price);
            if (price >= 10) return String.format("%.3f", price);
            return String.format("%.4f", price);
        }

        /**
         * Colours for positive and negative prior values and the dot diameter in pixels, one style
         * per prior index.
         */
        public record PriorDotStyle(Color positiveColor, Color negativeColor, int size) {
        }

        /**
         * Draws one horizontal profile. Entries are filtered, then scaled against the reference
         * magnitude from calculateProfileScale, with the reference bar maxWidthPct of chart width
         * long. Each bar starts at the origin x (alignPct of chart width) and extends by direction
         * and sign. Prior dots are drawn at their scaled lengths for volume and Greek profiles
         * only.
         */
        private void drawProfile(Graphics2D g, DrawContext ctx, List<? extends IStrikeEntry> strikes,
                                 int maxWidthPct, boolean secondMax, int largestBarExtension,
                                 int alignPct, String alignmentDirection,
                                 Color posColor, Color negColor,
                                 int thickness, List<PriorDotStyle> priorStyles, boolean isOiProfile,
                                 int filterTop, int filterBottom) {

            // Largest-bar filter: keep all priors for kept strikes, drop
            // filtered strikes wholesale.
            strikes = filterLargestBars(strikes, isOiProfile, filterTop, filterBottom);

            Rectangle bounds = ctx.getBounds();
            int chartW = bounds.width;
            int chartX = bounds.x;
            // A zero-width chart leaves nothing to scale against and would put every bar at 0 px.
            if (chartW == 0) return;

            ProfileScale scale = calculateProfileScale(strikes, isOiProfile, secondMax);
            // A zero reference means every value is zero or non-finite. Returning here avoids
            // dividing by zero in calculateProfileWidth.
            if (scale.referenceAbsValue() == 0) {
                return;
            }

            // For example, a 1 000 px chart at 25 % gives maxPx = 250, and an origin of 75 % gives
            // baseX = chart x + 750.
            double maxPx = chartW * (maxWidthPct / 100.0);
            int baseX = chartX + (int) (chartW * (alignPct / 100.0));

            for (IStrikeEntry entry : strikes) {
                double price = applyStrikeTransform(entry.getPrice());
                double volume = profileBarValue(entry, isOiProfile);

                int y = ctx.translateValue(price);
                // Bars scale against the profile's reference magnitude (the
                // largest |value|, or the second largest when enabled).
                int barLength = calculateProfileWidth(volume, maxPx, scale, largestBarExtension);

                if (barLength >= 1) {
                    int x = baseX;
                    // "RIGHT" or any other value falls through with x = baseX, so bars grow
                    // rightward. "LEFT" grows them leftward, and "CENTER" sends positive values
                    // right and negative values left.
                    switch (alignmentDirection) {
                        case "LEFT" -> x = baseX - barLength;
                        case "CENTER" -> {
                            x = volume >= 0 ? baseX : baseX - barLength;
                        }
                    }
                    g.setColor(volume >= 0 ? posColor : negColor);
                    // The bar is centred on the strike's y. With thickness 2 it spans y−1 to y+1,
                    // and integer division rounds an odd thickness toward the top.
                    g.fillRect(x, y - thickness / 2, barLength, thickness);
                }
                
                double[] priors = entry.getPriors();
                // Dots are skipped for the OI profile, whose priors belong to the volume data.
                // Each prior uses the same scale as the bars, so dots line up with bar ends.
                if (priors != null && priors.length > 0 && !isOiProfile) {
                    // Stops at whichever runs out first, the priors or the styles. Greek rows
                    // therefore show at most three dots.
                    for (int i = 0; i < priors.length && i < priorStyles.size(); i++) {
                        double pVal = priors[i];
                        if (pVal == 0) continue;
                        PriorDotStyle style = priorStyles.get(i);
                        if (style == null) continue;
                        g.setColor(pVal >= 0 ? style.positiveColor() : style.negativeColor());

                        // With direction "RIGHT" the dot goes to baseX + length whatever the sign,
                        // while "CENTER" puts negative priors left of the origin.
                        int pLen = calculateProfileWidth(pVal, maxPx, scale, largestBarExtension);
                        int pX = baseX + pLen;
                        switch (alignmentDirection) {
                            case "LEFT" -> {
                                pX = baseX - pLen;
                            }
                            case "CENTER" -> {
                                pX = pVal >= 0 ? baseX + pLen : baseX - pLen;
                            }
                        }
                        int dSize = style.size();
                        g.fillOval(pX - dSize / 2, y - dSize / 2, dSize, dSize);
                    }
                }
            }
        }

        /**
         * Keep only the N largest positive and N largest negative bars (by raw
         * volume / open interest). A filter of 0 leaves that side unlimited.
         * All priors of a surviving strike are preserved.
         */
        private static List<? extends IStrikeEntry> filterLargestBars(
                List<? extends IStrikeEntry> strikes, boolean isOiProfile,
                int filterTop, int filterBottom) {
            // With both filters at 0, the list is returned unchanged. That keeps zero-valued
            // strikes and the server's order, which the filtering path below does not.
            if (filterTop <= 0 && filterBottom <= 0) {
                return strikes;
            }
            List<IStrikeEntry> positive = new ArrayList<>();
            List<IStrikeEntry> negative = new ArrayList<>();
            // Once filtering is active, zero and non-finite entries are dropped. For example,
            // top=2 and bottom=0 on values 5, −3, 8, 1, −7 keep 8, 5, −7 and −3.
            for (IStrikeEntry e : strikes) {
                double v = profileBarValue(e, isOiProfile);
                if (!Double.isFinite(v)) continue;
                if (v > 0.0) {
                    positive.add(e);
                } else if (v < 0.0) {
                    negative.add(e);
                }
            }
            // Positive entries sort largest first and negative entries sort most negative first,
            // so subList(0, n) takes the n largest magnitudes on each side.
            positive.sort((a, b) -> Double.compare(
                profileBarValue(b, isOiProfile), profileBarValue(a, isOiProfile)));
            negative.sort((a, b) -> Double.compare(
                profileBarValue(a, isOiProfile), profileBarValue(b, isOiProfile)));

            List<IStrikeEntry> kept = new ArrayList<>();
            int topCount = filterTop <= 0
                ? positive.size()
                : Math.min(filterTop, positive.size());
            kept.addAll(positive.subList(0, topCount));

            int bottomCount = filterBottom <= 0
                ? negative.size()
                : Math.min(filterBottom, negative.size());
            kept.addAll(negative.subList(0, bottomCount));
            return kept;
        }

        /**
         * Finds the largest and second-largest bar magnitudes, plus the overall maximum including
         * prior values for non-OI profiles. For example, bars 100, 80 and −60 with a prior of 120
         * give max 100, second 80 and overall 120. With second-largest scaling the reference is
         * 80; otherwise it is 120, so dots never overflow.
         */
        private static ProfileScale calculateProfileScale(
                List<? extends IStrikeEntry> strikes, boolean isOiProfile,
                boolean secondMaxScaling) {
            double maxAbs = 0.0;
            double secondMaxAbs = 0.0;
            double allMaxAbs = 0.0;
            for (IStrikeEntry entry : strikes) {
                double value = profileBarValue(entry, isOiProfile);
                double abs = Math.abs(value);
                if (Double.isFinite(abs)) {
                    allMaxAbs = Math.max(allMaxAbs, abs);
                    if (abs > maxAbs) {
                        secondMaxAbs = maxAbs;
                        maxAbs = abs;
                    } else if (abs > secondMaxAbs) {
                        secondMaxAbs = abs;
                    }
                }
                if (!isOiProfile && entry.getPriors() != null) {
                    for (double prior : entry.getPriors()) {
                        double priorAbs = Math.abs(prior);
                        if (Double.isFinite(priorAbs)) {
                            allMaxAbs = Math.max(allMaxAbs, priorAbs);
                        }
                    }
                }
            }
            // A second maximum of 0 means only one non-zero bar exists, so the method falls back
            // to overall-maximum scaling.
            if (secondMaxScaling && secondMaxAbs > 0.0) {
                return new ProfileScale(secondMaxAbs, true);
            }
            return new ProfileScale(allMaxAbs, false);
        }

        /**
         * OI bars read open interest, which only StrikeEntry carries. Any other entry type counts
         * as 0 in an OI profile.
         */
        private static double profileBarValue(IStrikeEntry entry, boolean isOiProfile) {
            if (!isOiProfile) {
                return entry.getVolume();
            }
            return entry instanceof StrikeEntry strike ? strike.getOI() : 0.0;
        }

        /**
         * Scales a value linearly against the reference. With second-largest scaling on, anything
         * above the reference is capped at maxPx plus the extension. For example, with maxPx 250,
         * reference 80 and extension 10, a value of 100 gives 260 px and 40 gives 125 px. The
         * result is truncated toward zero.
         */
        private static int calculateProfileWidth(double value, double maxPx,
                ProfileScale scale, int extensionPx) {
            double absValue = Math.abs(value);
            if (!Double.isFinite(absValue) || absValue == 0.0) {
                return 0;
            }
            if (scale.secondMaxScaling() && absValue > scale.referenceAbsValue()) {
                return (int) maxPx + Math.max(0, extensionPx);
            }
            double ratio = absValue / scale.referenceAbsValue();
            return (int) (ratio * maxPx);
        }

        /**
         * The magnitude that maps to maxPx, and whether values above it are capped plus the
         * extension instead of drawn past maxPx.
         */
        private record ProfileScale(double referenceAbsValue, boolean secondMaxScaling) {
        }
    }
}
