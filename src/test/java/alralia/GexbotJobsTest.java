package alralia;

import com.motivewave.platform.sdk.common.PathInfo;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import static alralia.StudyHarness.API;
import static alralia.StudyHarness.GREEN;
import static alralia.StudyHarness.ORANGE;
import static alralia.StudyHarness.RED;
import static alralia.StudyHarness.array;
import static alralia.StudyHarness.count;
import static alralia.StudyHarness.gex;
import static alralia.StudyHarness.requests;
import static alralia.StudyHarness.row;
import static alralia.StudyHarness.span;
import static alralia.StudyHarness.write;
import static alralia.StudyHarness.x;
import static alralia.StudyHarness.y;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test for each job 2-13, through the study as the host drives it. */
class GexbotJobsTest {
    /**
     * The colours the tests expect for positive and negative gamma, both in the gamma profile and
     * in the major gamma lines.
     */
    static final Color CYAN = new Color(0, 255, 255);
    static final Color PURPLE = new Color(174, 74, 213);
    /**
     * A disabled path style, set on major lines so they draw nothing.
     */
    static final PathInfo OFF = new PathInfo(Color.GRAY, 1f, null, false, false, false, null, null);
    /** Profiles off, with the major lines that would still fetch their snapshots off too. */
    static final Object[] VOLUME_ONLY = {Gexbot.GEX_OI_PLOT, false, Gexbot.GREEK_PLOT_STRIKES, false,
            "MAJOR_POS_OI", OFF, "MAJOR_NEG_OI", OFF, "ZERO_GAMMA", OFF, "MAJOR_LONG_GAMMA", OFF, "MAJOR_SHORT_GAMMA", OFF};
    /**
     * Like VOLUME_ONLY, but the volume profile and the volume major lines are off too, so only
     * tables or history can paint.
     */
    static final Object[] NO_PROFILES = {Gexbot.GEX_PLOT_STRIKES, false, Gexbot.GEX_OI_PLOT, false,
            Gexbot.GREEK_PLOT_STRIKES, false, "MAJOR_POS_OI", OFF, "MAJOR_NEG_OI", OFF, "ZERO_GAMMA", OFF,
            "MAJOR_POS_VOL", OFF, "MAJOR_NEG_VOL", OFF, "MAJOR_LONG_GAMMA", OFF, "MAJOR_SHORT_GAMMA", OFF};

    /**
     * Empties the data folder, the request list and the log, so counts and log checks see only
     * this test.
     */
    @BeforeEach
    void reset() throws IOException {
        StudyHarness.reset();
    }

    /**
     * An all-zero snapshot holding the given strike rows. Each row is strike, volume value,
     * open-interest value, then prior values; the first prior places the one-minute dot.
     */
    static JSONObject volumeBars(Object... rows) {
        return gex(0, 0, 0, 0, 0, 0, 0).put("strikes", array(rows));
    }

    @Test
    void volumeProfileDrawsBarsAndPriorDotsFromTheVolumeOrigin() throws Exception {
        // Strike 5000 has volume 100 and a one-minute prior of 50. Strike 4960 has volume -50.
        write("SPX/state/full.json", volumeBars(array(5000, 100, 7, array(50, 0, 0, 0, 0)),
                array(4960, -50, 7, array())));
        // The harness is AutoCloseable, so close() destroys the study and stops its worker even
        // when an assertion fails.
        try (StudyHarness h = new StudyHarness("SPX", VOLUME_ONLY)) {
            h.set(Gexbot.GEX_PRIOR_ONE_MIN_POS_DOT_COLOR, Color.MAGENTA);
            // open() returns only after the first refresh has drawn, so paint() sees the fetched
            // bars.
            BufferedImage image = h.open().paint();
            // Origin at 75 % of 1000 px, bars leftward, the largest 25 % long.
            assertArrayEquals(new int[] {500, 749}, span(image, GREEN, y(5000) - 1));
            // Half the largest value, so 125 px long: 750 - 125 = 625.
            assertArrayEquals(new int[] {625, 749}, span(image, RED, y(4960)));
            // A prior of 50 is half of 100 and lands 125 px left of the origin near x 625; the box
            // is 7 by 7 px around it.
            assertTrue(count(image, Color.MAGENTA, 622, 629, y(5000) - 3, y(5000) + 3) > 0);
        }
    }

    @Test
    void openInterestProfileDrawsClassicOpenInterestWithoutDots() throws Exception {
        // The third field (80, -40) is the open-interest value that is drawn. The volume 999 and
        // the priors must be ignored, and AGG_PERIOD_OI "zero" selects the classic/zero file.
        write("SPX/classic/zero.json", volumeBars(array(5000, 999, 80, array(60, 60, 60, 60, 60)),
                array(5040, 999, -40, array())));
        // The volume profile keeps its default, but it has no state/full.json to draw from here.
        try (StudyHarness h = new StudyHarness("SPX", Gexbot.GEX_PLOT_STRIKES, false,
                Gexbot.GREEK_PLOT_STRIKES, false, Gexbot.AGG_PERIOD_OI, "zero")) {
            h.set(Gexbot.GEX_PRIOR_ONE_MIN_POS_DOT_COLOR, Color.MAGENTA);
            BufferedImage image = h.open().paint();
            // These bars grow rightward from x 0, so 80 gives 250 px (0-249) and -40 gives half
            // that (0-124).
            assertArrayEquals(new int[] {0, 249}, span(image, GREEN, y(5000)));
            assertArrayEquals(new int[] {0, 124}, span(image, RED, y(5040)));
            // The one-minute dot colour is set, yet no magenta may appear: this profile draws no
            // prior dots.
            assertEquals(0, count(image, Color.MAGENTA, 0, 1000, 0, 500));
        }
    }

    @Test
    void gammaProfileDrawsTheGreekEndpointWithThreePriorDots() throws Exception {
        // Each mini_contracts row is strike, two unused fields, the drawn value, and priors for
        // five, fifteen and thirty minutes. The greek category names the file
        // state/gamma_one.json.
        write("SPX/state/gamma_one.json", new JSONObject().put("mini_contracts", array(
                array(5000, 1, 2, 60, array(30, -12, 15)), array(4980, 0, 0, -30, array()))));
        try (StudyHarness h = new StudyHarness("SPX", Gexbot.GEX_PLOT_STRIKES, false,
                Gexbot.GEX_OI_PLOT, false, Gexbot.GREEK_CATEGORY, "gamma_one",
                Gexbot.GREEK_PRIOR_FIVE_MIN_POS_DOT_COLOR, Color.MAGENTA,
                Gexbot.GREEK_PRIOR_FIFTEEN_MIN_NEG_DOT_COLOR, Color.YELLOW,
                Gexbot.GREEK_PRIOR_THIRTY_MIN_POS_DOT_COLOR, Color.BLUE)) {
            BufferedImage image = h.open().paint();
            // Both signs grow rightward from x 250. Value 60 gives 250 px (250-499), and -30 gives
            // 125 px (250-374).
            assertArrayEquals(new int[] {250, 499}, span(image, CYAN, y(5000)));
            assertArrayEquals(new int[] {250, 374}, span(image, PURPLE, y(4980)));
            // Five-minute prior 30 is half of 60, so 125 px gives x 375.
            assertTrue(count(image, Color.MAGENTA, 372, 379, 247, 254) > 0);
            // The fifteen-minute prior -12 sits at 12/60 of 250 px, that is 50 px, so x 300; a
            // negative prior uses the NEG dot colour.
            assertTrue(count(image, Color.YELLOW, 297, 304, 247, 254) > 0);
            // Thirty-minute prior 15 is 62.5 px, so x 312.5, checked in 309-316.
            assertTrue(count(image, Color.BLUE, 309, 316, 247, 254) > 0);
        }
    }

    @Test
    void majorLinesSpanTheChartStyledByTheirPaths() throws Exception {
        // Each major comes from its own endpoint: open-interest majors and zero gamma from
        // classic, volume majors from state, gamma majors from state/gamma.
        write("SPX/classic/full.json", gex(5010, 0, 0, 0, 5080, 4920, 0));
        write("SPX/state/full.json", gex(0, 5060, 4940, 0, 0, 0, 0));
        write("SPX/state/gamma.json", new JSONObject().put("major_long_gamma", 5030).put("major_short_gamma", 4970));
        try (StudyHarness h = new StudyHarness("SPX")) {
            // Disabling the path must hide the negative volume line at 4940 even though its data
            // exists.
            h.set("MAJOR_NEG_VOL", h.path("MAJOR_NEG_VOL", false, true, false));
            // Width 3 makes the line cover the rows y-1, y and y+1, which the next two asserts
            // check.
            h.set("MAJOR_POS_OI", new PathInfo(Color.MAGENTA, 3f, null,
                    true, true, false, null, null));
            BufferedImage image = h.open().paint();
            // Only the left 800 px are checked; the line must fill every one of them.
            assertEquals(800, row(image, Color.MAGENTA, 0, 800, y(5080)));
            assertEquals(1600, row(image, Color.MAGENTA, 0, 800, y(5080) - 1) + row(image, Color.MAGENTA, 0, 800, y(5080) + 1));
            assertEquals(800, row(image, RED, 0, 800, y(4920)));
            // A lower bound, not a full row: the default styles of these lines need not be solid.
            assertTrue(row(image, ORANGE, 0, 800, y(5010)) >= 300);
            assertTrue(row(image, GREEN, 0, 800, y(5060)) >= 300);
            assertEquals(0, row(image, RED, 0, 800, y(4940)));
            assertTrue(row(image, CYAN, 0, 800, y(5030)) >= 300);
            assertTrue(row(image, PURPLE, 0, 800, y(4970)) >= 300);

            // With every profile hidden and the tables off, the lines still follow new data.
            write("SPX/classic/full.json", gex(5010, 0, 0, 0, 5090, 4920, 0));
            // The majors move (OI 5080 to 5090, volume 5060 to 5050, long gamma 5030 to 5020)
            // while the settings below turn every profile off.
            write("SPX/state/full.json", gex(0, 5050, 4940, 0, 0, 0, 0));
            write("SPX/state/gamma.json", new JSONObject().put("major_long_gamma", 5020).put("major_short_gamma", 4970));
            h.set(Gexbot.GEX_PLOT_STRIKES, false, Gexbot.GEX_OI_PLOT, false, Gexbot.GREEK_PLOT_STRIKES, false);
            // settingsUpdated() makes the study fetch again. The lines drawn at the new prices
            // show that the snapshots are still fetched for the lines alone.
            image = h.settingsUpdated().paint();
            assertEquals(800, row(image, Color.MAGENTA, 0, 800, y(5090)));
            assertTrue(row(image, GREEN, 0, 800, y(5050)) >= 300);
            assertTrue(row(image, CYAN, 0, 800, y(5020)) >= 300);
        }
    }

    /** The drawn width of a table on a white chart, from one of its padding rows. */
    static int tableWidth(BufferedImage image, int y) {
        // Counts, not the first and last x, so only the table's own pixels are measured. A row
        // through the padding holds no text gaps.
        int width = 0;
        for (int x = 0; x < StudyHarness.WIDTH; x++) {
            int rgb = image.getRGB(x, y) & 0xFFFFFF;
            width += rgb != 0xFFFFFF ? 1 : 0;
        }
        return width;
    }

    /** The table's width as drawMaxChangeTable lays out these texts. */
    static int expectedTableWidth(String[] prices, String[] values) {
        // A scratch graphics object, used only to measure text with the same fonts the table uses.
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        FontMetrics rowFont = g.getFontMetrics(new Font("Arial", Font.PLAIN, 12));
        int periodW = 0;
        int priceW = 0;
        int valueW = 0;
        String[] periods = {"1 min", "5 min", "10 min", "15 min", "30 min"};
        // Each column is as wide as its widest text among the five rows.
        for (int i = 0; i < 5; i++) {
            periodW = Math.max(periodW, rowFont.stringWidth(periods[i]));
            priceW = Math.max(priceW, rowFont.stringWidth(prices[i]));
            valueW = Math.max(valueW, rowFont.stringWidth(values[i]));
        }
        // The bold title can be wider than the three columns together.
        int title = g.getFontMetrics(new Font("Arial", Font.BOLD, 12)).stringWidth("max change gex");
        // Columns plus 20 px of gaps, or the title if wider, plus 14 px of padding. E.g. columns
        // 30, 45, 60 and title 90 give max(90, 155) + 14 = 169.
        return Math.max(title, periodW + priceW + valueW + 20) + 14;
    }

    static void writeMaxChange(String ticker) throws IOException {
        write(ticker + "/state/full.json", gex(0, 0, 0, 0, 0, 0, 0));
        // One [price, value] pair for each period one to thirty. The values are chosen to test
        // rounding, sign and a five-digit number in both unit formats.
        write(ticker + "/state/full.maxchange.json", new JSONObject().put("one", array(5000, 2500))
                .put("five", array(4990, -1250.5)).put("ten", array(5010, 12.3))
                .put("fifteen", array(5020, -0.4)).put("thirty", array(4980, 99999)));
    }

    static final String[] MAX_CHANGE_PRICES = {"5000.00", "4990.00", "5010.00", "5020.00", "4980.00"};

    @Test
    void maxChangeTableShowsFiveRowsInBillionsForSpxInItsCorner() throws Exception {
        // Writes state/full.json as well, since the study fetches the volume snapshot alongside
        // the max-change file.
        writeMaxChange("SPX");
        try (StudyHarness h = new StudyHarness("SPX", VOLUME_ONLY)) {
            h.set(Gexbot.SHOW_MAX_CHANGE_TABLE, true, Gexbot.MAX_CHANGE_CORNER, "TOP_RIGHT");
            // A white background makes every table pixel count as non-white in tableWidth and
            // firstNonWhite.
            BufferedImage image = h.open().paint(Color.WHITE);
            int width = expectedTableWidth(MAX_CHANGE_PRICES,
                    new String[] {"2.5000Bn", "-1.2505Bn", "0.0123Bn", "-0.0004Bn", "99.9990Bn"});
            // Top right, 10 px from the right edge and 45 px from the top.
            assertEquals(width, tableWidth(image, 45));
            // The right edge of the table sits 10 px in from x 1000.
            assertEquals(1000 - 10 - width, firstNonWhite(image, 45));
            // Row 44 is empty, so row 45 is the table's first row.
            assertEquals(0, tableWidth(image, 44));
            // The title and five rows.
            assertEquals(6, StudyHarness.textLines(h.paint(), 0, 1000, Color.BLACK));
        }
    }

    /**
     * The x of the first non-white pixel in the row, or -1 if the whole row is white.
     */
    static int firstNonWhite(BufferedImage image, int y) {
        for (int x = 0; x < StudyHarness.WIDTH; x++) {
            if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                return x;
            }
        }
        return -1;
    }

    @Test
    void levelsTableShowsTheVolumeAndOpenInterestSections() throws Exception {
        // Levels far off the price range, so their lines fall outside the chart.
        write("SPX/state/full.json", gex(6002, 6010, 5960, 3120.25, 0, 0, 0));
        // Zero gamma 6000 and majors at 6030 and 5980, all above the 5100 top, so their lines add
        // no text-like ink to the counted band.
        write("SPX/classic/full.json", gex(6000, 0, 0, 0, 6030, 5980, -980));
        // The profiles are off so no bars fall inside the x 220-700 band that textLines scans.
        try (StudyHarness h = new StudyHarness("SPX", NO_PROFILES)) {
            h.set(Gexbot.SHOW_LEVELS_TABLE, true);
            BufferedImage image = h.open().paint();
            // Headers "volume" and "open interest", four volume rows and three open interest rows.
            assertEquals(9, StudyHarness.textLines(image, 220, 700, Color.BLACK));
            // At least one row is drawn in this orange.
            assertTrue(count(image, new Color(255, 160, 0), 220, 700, 0, 500) > 0);
        }
    }

    @Test
    void historicalMajorsTrailShowsBackfillAndLatestAndDropsAnOldBackfill() throws Exception {
        // A quarter and half of the way through the session so far, so both samples fall inside
        // the painted time range.
        long t1 = inSession(4);
        long t2 = inSession(2);
        // The latest polled volume majors: zero gamma 4990, positive 5050, negative 4950.
        write("SPX/classic/full.json", gex(4990, 5050, 4950, 0, 0, 0, 0));
        write("SPX/hist/gex_full.json", array(
                new JSONObject().put("timestamp", t1).put("major_pos_vol", 5040).put("major_neg_vol", 4960).put("zero_gamma", 5000),
                new JSONObject().put("timestamp", t2).put("major_pos_vol", 5030).put("major_neg_vol", 4970).put("zero_gamma", 5005)));
        // The zero-period files differ (5020 at t1), so the later switch can be told apart from
        // the full-period trail.
        write("SPX/classic/zero.json", gex(0, 5020, 0, 0, 0, 0, 0));
        write("SPX/hist/gex_zero.json", array(new JSONObject().put("timestamp", t1).put("major_pos_vol", 5020)));
        try (StudyHarness h = new StudyHarness("SPX", NO_PROFILES)) {
            h.set(Gexbot.SHOW_CLASSIC_HISTORICAL_MAJORS, true);
            BufferedImage image = h.open().paint();
            // History timestamps are in seconds, so they are turned into millis to find their x.
            assertTrue(near(image, GREEN, t1 * 1000L, 5040));
            assertTrue(near(image, RED, t1 * 1000L, 4960));
            assertTrue(near(image, ORANGE, t1 * 1000L, 5000));
            assertTrue(near(image, GREEN, t2 * 1000L, 5030));
            // The latest polled sample joins the trail while the session runs.
            assertEquals(StudyHarness.isMarketHours(), near(image, GREEN, System.currentTimeMillis(), 5050));

            // Changing the volume period must replace the trail with the zero-period history, not
            // add to it.
            h.set(Gexbot.AGG_PERIOD_VOLUME, "zero");
            image = h.settingsUpdated().paint();
            assertTrue(near(image, GREEN, t1 * 1000L, 5020));
            // The full-period points must be gone after the switch.
            assertTrue(!near(image, GREEN, t1 * 1000L, 5040) && !near(image, GREEN, t2 * 1000L, 5030));
        }
    }

    /** Epoch seconds 1/part of the way from the session's open to its end so far. */
    static long inSession(int part) {
        // Elements are open, close and the session end so far (the close, or now if earlier).
        long[] session = StudyHarness.session();
        // E.g. open 9:30 and now 11:30 with part 2 gives 10:30, returned in epoch seconds.
        return (session[0] + (session[2] - session[0]) / part) / 1000L;
    }

    static boolean near(BufferedImage image, Color color, long millis, double price) {
        // A 7 by 7 px box centred on the point, tolerating rounding in where a point lands.
        return count(image, color, x(millis) - 3, x(millis) + 4, y(price) - 3, y(price) + 4) > 0;
    }

    @Test
    void strikesGoThroughTheFuturesConversionThenTheUserTransform() throws Exception {
        write("SPX/state/full.json", volumeBars(array(4970, 100, 0, array())));
        // The additive model adds 20 to each strike, with a multiplier of 1.
        write("conversions.json", array(new JSONObject().put("ticker", "SPX").put("future", "ES")
                .put("model", "additive").put("future_contract", "ESH7").put("multiplier", 1).put("additive", 20)));
        try (StudyHarness h = new StudyHarness("SPX", VOLUME_ONLY)) {
            h.set(Gexbot.TICKER, "spx", Gexbot.FUTURES_TARGET, "ES",
                    Gexbot.STRIKE_MULT_FACTOR, 2.0, Gexbot.STRIKE_ADD_OFFSET, -4960.0);
            // (4970 + 20) * 2 - 4960 = 5020
            assertArrayEquals(new int[] {500, 749}, span(h.open().paint(), GREEN, y(5020)));
        }
        // Clears the requests of the first study, so the next count starts from zero.
        API.requests().clear();
        try (StudyHarness h = new StudyHarness("SPX", VOLUME_ONLY)) {
            h.set(Gexbot.FUTURES_TARGET, "ES");
            h.open();
            // A futures target without a ticker stops the study before any fetch.
            assertTrue(StudyHarness.log().contains("Ticker is required when Futures Target"));
            // Gives a worker time to send a request, if it were going to.
            StudyHarness.sleep(300);
            assertEquals(0, API.requests().size());
        }
    }

    @Test
    void blankTickerFollowsTheChartSymbol() {
        // Each chart symbol and the ticker the study should derive from it when the ticker setting
        // is blank.
        for (String[] symbolAndTicker : new String[][] {{"NQZ6", "nq_ndx"}, {"/ESH7", "es_spx"}, {"aapl", "aapl"}}) {
            try (StudyHarness h = new StudyHarness(symbolAndTicker[0], VOLUME_ONLY)) {
                h.open();
            }
            // One request for the derived ticker. The symbol is the failure message, so a failing
            // case names itself.
            assertEquals(1, requests("/v2/motivewave/" + symbolAndTicker[1] + "/state/full"), symbolAndTicker[0]);
        }
    }

    @Test
    void barUpdatesRefreshAtMostOnceASecondInMarketHours() throws Exception {
        write("SPX/state/full.json", volumeBars());
        // open() has already waited for the first refresh.
        try (StudyHarness h = new StudyHarness("SPX", VOLUME_ONLY).open()) {
            assertEquals(1, requests("/state/full"));
            // Waits past the one-second limit, so the next update may refresh.
            StudyHarness.sleep(1_100);
            int redraws = h.study.getRedrawCount();
            // Two bar updates and a bar close in quick succession must merge into a single
            // refresh.
            h.study.onBarUpdate(h.ctx);
            h.study.onBarUpdate(h.ctx);
            h.study.onBarClose(h.ctx);
            if (StudyHarness.isMarketHours()) {
                h.awaitRedraws(redraws + 2);
                StudyHarness.sleep(300);
                // One refresh, two redraws and one more request.
                assertEquals(2, requests("/state/full"));
            } else {
                StudyHarness.sleep(300);
                // Outside market hours bar events neither fetch nor repaint.
                assertEquals(1, requests("/state/full"));
                assertEquals(redraws, h.study.getRedrawCount());
            }
        }
    }

    @Test
    void missingOrRefusedKeyStopsFetchingUntilTheSettingsChange() throws Exception {
        write("SPX/state/full.json", volumeBars(array(5000, 100, 0, array())));
        try (StudyHarness h = new StudyHarness("SPX", VOLUME_ONLY)) {
            // An empty key is reported and no request is made.
            h.set(Gexbot.API_KEY, "");
            h.open();
            assertTrue(StudyHarness.log().contains("API Key is missing"));
            StudyHarness.sleep(300);
            assertEquals(0, API.requests().size());

            h.set(Gexbot.API_KEY, "wrong-key");
            assertNull(span(h.settingsUpdated().paint(), GREEN, y(5000)));
            assertTrue(StudyHarness.log().contains("Auth Error fetching GEX Volume: Auth Failed: 401"));
            assertEquals(1, requests("/state/full"));
            // The key is corrected, but the host has not yet reported a settings change.
            h.set(Gexbot.API_KEY, StudyHarness.KEY);
            if (StudyHarness.isMarketHours()) {
                StudyHarness.sleep(1_100);
                int redraws = h.study.getRedrawCount();
                // The bar update still repaints twice, yet the request count stays at one: after
                // the refusal, fetching waits for a settings change.
                h.study.onBarUpdate(h.ctx);
                h.awaitRedraws(redraws + 2);
                assertEquals(1, requests("/state/full"));
            }
            // The settings change lifts the stop, and the bars appear.
            assertArrayEquals(new int[] {500, 749}, span(h.settingsUpdated().paint(), GREEN, y(5000)));
        }
    }

    @Test
    void destroyStopsTheWorker() throws Exception {
        write("SPX/state/full.json", volumeBars());
        // Closed at once, after the single opening request.
        StudyHarness h = new StudyHarness("SPX", VOLUME_ONLY).open();
        h.close();
        int redraws = h.study.getRedrawCount();
        // Events after destroy must neither queue work, fetch nor repaint.
        h.study.onSettingsUpdated(h.ctx);
        h.study.onBarUpdate(h.ctx);
        StudyHarness.sleep(500);
        assertEquals(1, API.requests().size());
        assertEquals(redraws, h.study.getRedrawCount());
        // The calls are dropped quietly rather than failing to reach a stopped worker.
        assertFalse(StudyHarness.log().contains("Could not queue"));
    }
}
