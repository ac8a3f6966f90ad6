/*
 * Checks the rules the drawing jobs depend on, with the same harness and helpers as
 * GexbotJobsTest. The rules are the largest-N filters, second-largest scaling with a length cap,
 * bar direction by alignment, table number formats and row hiding, history parsing, futures
 * conversion checks and the retry count. Each test writes its data, opens a study with its
 * settings and checks pixels, request counts or the log.
 */
package alralia;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;

import static alralia.GexbotJobsTest.VOLUME_ONLY;
import static alralia.GexbotJobsTest.near;
import static alralia.GexbotJobsTest.volumeBars;
import static alralia.StudyHarness.GREEN;
import static alralia.StudyHarness.ORANGE;
import static alralia.StudyHarness.RED;
import static alralia.StudyHarness.array;
import static alralia.StudyHarness.count;
import static alralia.StudyHarness.gex;
import static alralia.StudyHarness.requests;
import static alralia.StudyHarness.span;
import static alralia.StudyHarness.write;
import static alralia.StudyHarness.x;
import static alralia.StudyHarness.y;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the jobs rest on: filters, scaling, direction, table formats, history, conversion, retries. */
class GexbotRulesTest {
    /**
     * Starts each test with no data files, no requests and an empty log.
     */
    @BeforeEach
    void reset() throws IOException {
        StudyHarness.reset();
    }

    @Test
    void largestNFiltersThenSecondLargestScalingCapsTheLargestBar() throws Exception {
        // Five strikes. Only the two largest positives (100, 80) and the largest negative (-60)
        // pass the filters below.
        write("SPX/state/full.json", volumeBars(array(5000, 100, 0, array()), array(4990, 80, 0, array()),
                array(4980, 30, 0, array()), array(4970, -20, 0, array()), array(4960, -60, 0, array())));
        try (StudyHarness h = new StudyHarness("SPX", VOLUME_ONLY)) {
            // Keeps 2 positive and 1 negative bar, scales to the second-largest kept bar, and lets
            // any longer bar exceed the 250 px length by at most 10 px.
            h.set(Gexbot.FILTER_VOLUME_TOP, 2, Gexbot.FILTER_VOLUME_BOTTOM, 1,
                    Gexbot.GEX_SECOND_MAX_SCALING, true, Gexbot.GEX_LARGEST_BAR_LENGTH, 10);
            BufferedImage image = h.open().paint();
            // Reference 80 (second largest kept): 100 is capped at 250 + 10 px, -60 is 187 px.
            assertArrayEquals(new int[] {490, 749}, span(image, GREEN, y(5000)));
            assertArrayEquals(new int[] {500, 749}, span(image, GREEN, y(4990)));
            // 60/80 of 250 is 187.5 px, so the bar starts at x 563.
            assertArrayEquals(new int[] {563, 749}, span(image, RED, y(4960)));
            // 30 and -20 were filtered out, so nothing is drawn at their strikes.
            assertNull(span(image, GREEN, y(4980)));
            assertNull(span(image, RED, y(4970)));
        }
    }

    @Test
    void centerSplitsBarsAndDotsBySignAndRightGrowsEveryBarRightward() throws Exception {
        // The one-minute prior of -50 is negative, so it takes the NEG dot colour.
        write("SPX/state/full.json", volumeBars(array(5000, 100, 0, array(-50)), array(4960, -50, 0, array())));
        try (StudyHarness h = new StudyHarness("SPX", VOLUME_ONLY)) {
            h.set(Gexbot.GEX_BAR_ALIGNMENT, "CENTER", Gexbot.GEX_PRIOR_ONE_MIN_NEG_DOT_COLOR, Color.MAGENTA);
            BufferedImage image = h.open().paint();
            // With CENTER, positive values grow rightward from the origin at 750 and negative ones
            // leftward.
            assertArrayEquals(new int[] {750, 999}, span(image, GREEN, y(5000)));
            assertArrayEquals(new int[] {625, 749}, span(image, RED, y(4960)));
            // A prior of -50 lies 125 px left of 750, near x 625.
            assertTrue(count(image, Color.MAGENTA, 622, 629, 247, 254) > 0);

            h.set(Gexbot.GEX_BAR_ALIGNMENT, "RIGHT");
            image = h.settingsUpdated().paint();
            // With RIGHT, the negative bar also grows rightward: 750 + 125 - 1 = 874.
            assertArrayEquals(new int[] {750, 874}, span(image, RED, y(4960)));
            // The dot follows its bar to x 875.
            assertTrue(count(image, Color.MAGENTA, 872, 879, 247, 254) > 0);
        }
    }

    @Test
    void maxChangeTableShowsMillionsForOtherTickers() throws Exception {
        // Same values as the SPX test. This ticker shows plain values with two decimals and MM,
        // not values divided by 1000.
        GexbotJobsTest.writeMaxChange("QQQ");
        try (StudyHarness h = new StudyHarness("QQQ", VOLUME_ONLY)) {
            h.set(Gexbot.SHOW_MAX_CHANGE_TABLE, true);
            // The corner is left at its default, bottom left.
            BufferedImage image = h.open().paint(Color.WHITE);
            int width = GexbotJobsTest.expectedTableWidth(GexbotJobsTest.MAX_CHANGE_PRICES,
                    new String[] {"2500.00MM", "-1250.50MM", "12.30MM", "-0.40MM", "99999.00MM"});
            // Bottom left, 10 px from the left edge and 45 px from the bottom.
            assertEquals(width, GexbotJobsTest.tableWidth(image, StudyHarness.HEIGHT - 46));
            assertEquals(10, GexbotJobsTest.firstNonWhite(image, StudyHarness.HEIGHT - 46));
        }
    }

    @Test
    void levelsRowsHideOnZeroAndAnEmptySectionHidesItsHeader() throws Exception {
        // Only the volume positive major is non-zero; the other majors and net gex volume are
        // zero.
        write("SPX/state/full.json", gex(0, 6010, 0, 0, 0, 0, 0));
        // The only open-interest value is net gex -980, and its row is turned off below, so that
        // whole section is empty.
        write("SPX/classic/full.json", gex(0, 0, 0, 0, 0, 0, -980));
        try (StudyHarness h = new StudyHarness("SPX", GexbotJobsTest.NO_PROFILES)) {
            h.set(Gexbot.SHOW_LEVELS_TABLE, true, Gexbot.LEVELS_SHOW_NET_GEX_OI, false);
            BufferedImage image = h.open().paint();
            // "volume", major positive and a zero net gex, shown in red.
            assertEquals(3, StudyHarness.textLines(image, 220, 700, Color.BLACK));
            // The red shade used for the zero net gex value.
            assertTrue(count(image, new Color(255, 70, 70), 220, 700, 0, 500) > 0);
        }
    }

    @Test
    void historyKeepsTheEnabledSeriesSkipsZerosAndTakesSecondsOrMillis() throws Exception {
        long t1 = GexbotJobsTest.inSession(4);
        long t2 = GexbotJobsTest.inSession(2);
        write("SPX/classic/full.json", gex(0, 0, 0, 0, 0, 0, 0));
        // The t2 timestamp is in millis. The t1 zero gamma of 0 must be skipped, and t2 has no
        // negative volume.
        write("SPX/hist/gex_full.json", array(
                new JSONObject().put("timestamp", t1).put("major_pos_vol", 5040).put("major_neg_vol", 4960).put("zero_gamma", 0),
                new JSONObject().put("timestamp", t2 * 1000L).put("major_pos_vol", 5030).put("zero_gamma", 5005)));
        try (StudyHarness h = new StudyHarness("SPX", GexbotJobsTest.NO_PROFILES)) {
            h.set(Gexbot.SHOW_CLASSIC_HISTORICAL_MAJORS, true);
            // The historical negative-volume series is disabled, so its t1 value is not drawn.
            h.set("HISTORICAL_MAJOR_NEG_VOL", h.path("HISTORICAL_MAJOR_NEG_VOL", false, false, true));
            BufferedImage image = h.open().paint();
            // One history request for these majors, made when the setting is on.
            assertEquals(1, requests("/majors/5"));
            assertTrue(near(image, GREEN, t1 * 1000L, 5040));
            assertFalse(near(image, RED, t1 * 1000L, 4960));
            // No orange anywhere in the t1 column: a zero value draws no point.
            assertEquals(0, count(image, ORANGE, x(t1 * 1000L) - 3, x(t1 * 1000L) + 4, 0, 500));
            assertTrue(near(image, GREEN, t2 * 1000L, 5030));
            // The millisecond timestamp is placed at the same x as seconds would be.
            assertTrue(near(image, ORANGE, t2 * 1000L, 5005));
        }
    }

    @Test
    void futuresConversionWithZeroMultiplierOrMissingFieldsIsRejected() throws Exception {
        write("SPX/state/full.json", volumeBars(array(4970, 100, 0, array())));
        JSONObject conversion = new JSONObject().put("ticker", "SPX").put("future", "ES").put("model", "additive")
                .put("multiplier", 0).put("additive", 20);
        // Two rejected answers: a zero multiplier, and a multiplier of 1 with no additive value.
        for (JSONObject answer : new JSONObject[] {conversion, new JSONObject(conversion.toMap()).put("multiplier", 1)
                .put("additive", JSONObject.NULL)}) {
            // Each pass replaces conversions.json before the study opens.
            write("conversions.json", array(answer));
            try (StudyHarness h = new StudyHarness("SPX", VOLUME_ONLY)) {
                h.set(Gexbot.TICKER, "SPX", Gexbot.FUTURES_TARGET, "ES");
                // The strikes stay where they are.
                assertArrayEquals(new int[] {500, 749}, span(h.open().paint(), GREEN, y(4970)));
            }
        }
        // Each rejection is logged, one message per answer.
        assertTrue(StudyHarness.log().contains("The futures conversion multiplier was zero."));
        assertTrue(StudyHarness.log().contains("did not contain multiplier and additive fields"));
    }

    @Test
    void aFailingVerboseRefreshIsTriedThreeTimes() {
        // No data file is written, so every fetch of state/full fails.
        try (StudyHarness h = new StudyHarness("SPX", VOLUME_ONLY).open()) {
            // Each attempt still repaints twice, so six redraws means three attempts.
            h.awaitRedraws(6);
            StudyHarness.sleep(2_500);
            // Waits for any further retry; there must be none after the third.
            assertEquals(3, requests("/state/full"));
            assertTrue(StudyHarness.log().contains("GEX Volume fetch failed (3)"));
        }
    }
}
