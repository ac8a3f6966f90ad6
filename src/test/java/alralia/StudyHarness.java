package alralia;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.PathInfo;
import com.motivewave.platform.sdk.draw.Figure;
import gexapi.GexApiServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test helper doing the host's part: one GEX API stand-in for the test JVM (the study reads its
 * base URL once), with data each test writes; a study opened on an instrument as the platform
 * opens it, painted on the event thread onto a 1000x500 chart of prices 4900-5100 over the
 * current New York session; the study's log lines.
 */
final class StudyHarness implements AutoCloseable {
    static final String KEY = "test-key";
    static final int WIDTH = 1000;
    static final int HEIGHT = 500;
    static final double LOW = 4900;
    static final double HIGH = 5100;
    static final Defaults DEFAULTS = new Defaults();
    static final Color GREEN = DEFAULTS.getGreen();
    static final Color RED = DEFAULTS.getRed();
    static final Color ORANGE = DEFAULTS.getOrange();
    static final ZoneId NEW_YORK = ZoneId.of("America/New_York");
    static final GexApiServer API;
    private static final Path DATA;
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static {
        try {
            DATA = Files.createTempDirectory("gex-api-data");
            API = new GexApiServer(0, DATA, KEY);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // No trailing slash: the study adds it.
        System.setProperty("gexbot.apiBaseUrl", "http://127.0.0.1:" + API.port());
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                synchronized (LOG) {
                    LOG.write(b);
                }
            }
        }, true));
    }

    final Gexbot study = new Gexbot();
    final DataContext ctx;

    /** A study on the symbol, initialized, with the key and the settings given as key, value pairs. */
    StudyHarness(String symbol, Object... settings) {
        ctx = new DataContext(new Instrument(symbol));
        study.initialize(DEFAULTS);
        set(Gexbot.API_KEY, KEY);
        set(settings);
    }

    /** Empties the data folder, the request list and the log. */
    static void reset() throws IOException {
        try (Stream<Path> files = Files.walk(DATA)) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(DATA)).forEach(p -> p.toFile().delete());
        }
        API.requests().clear();
        synchronized (LOG) {
            LOG.reset();
        }
    }

    static String log() {
        synchronized (LOG) {
            return LOG.toString();
        }
    }

    static void write(String file, Object json) throws IOException {
        Path path = DATA.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, json.toString());
    }

    static JSONArray array(Object... values) {
        return new JSONArray(values);
    }

    /** A GEX snapshot with the given majors and no strikes: add rows with .put("strikes", ...). */
    static JSONObject gex(double zeroGamma, double posVol, double negVol, double sumVol,
            double posOi, double negOi, double sumOi) {
        return new JSONObject().put("timestamp", 1).put("zero_gamma", zeroGamma)
                .put("major_pos_vol", posVol).put("major_neg_vol", negVol).put("sum_gex_vol", sumVol)
                .put("major_pos_oi", posOi).put("major_neg_oi", negOi).put("sum_gex_oi", sumOi)
                .put("strikes", new JSONArray());
    }

    void set(Object... settings) {
        for (int i = 0; i < settings.length; i += 2) {
            study.getSettings().setValue((String) settings[i], settings[i + 1]);
        }
    }

    /** A path setting's default style, enabled or not, with its points and line as given. */
    PathInfo path(String key, boolean enabled, boolean showPath, boolean showPoints) {
        PathInfo p = study.getSettings().getPath(key);
        return new PathInfo(p.getColor(), p.getStrokeWidth(), p.getDash(), enabled, showPath, showPoints,
                p.getPointType(), p.getPointSize());
    }

    /** Opens the chart and waits for the refresh it starts. */
    StudyHarness open() {
        int redraws = study.getRedrawCount();
        study.open(ctx, DEFAULTS);
        return awaitRedraws(redraws + 2);
    }

    /** The host's settings change, waited for. */
    StudyHarness settingsUpdated() {
        int redraws = study.getRedrawCount();
        study.onSettingsUpdated(ctx);
        return awaitRedraws(redraws + 2);
    }

    /** Every refresh asks for two repaints, the last when it has drawn what it fetched. */
    StudyHarness awaitRedraws(int count) {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (study.getRedrawCount() < count && System.currentTimeMillis() < deadline) {
            sleep(20);
        }
        assertTrue(study.getRedrawCount() >= count, "the study's refresh did not end");
        return this;
    }

    BufferedImage paint() {
        return paint(Color.BLACK);
    }

    BufferedImage paint(Color background) {
        long[] session = session();
        DrawContext drawContext = new DrawContext(new Rectangle(0, 0, WIDTH, HEIGHT), LOW, HIGH,
                session[0], session[1]);
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        try {
            EventQueue.invokeAndWait(() -> {
                for (Figure figure : study.getFigures()) {
                    figure.draw(g, drawContext);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        g.dispose();
        return image;
    }

    static int y(double price) {
        return (int) Math.round((HIGH - price) / (HIGH - LOW) * HEIGHT);
    }

    static int x(long millis) {
        long[] session = session();
        return (int) Math.round((double) (millis - session[0]) * WIDTH / (session[1] - session[0]));
    }

    /** Pixels of the colour in the rectangle x0 <= x < x1, y0 <= y < y1. */
    static int count(BufferedImage image, Color color, int x0, int x1, int y0, int y1) {
        int n = 0;
        for (int x = Math.max(0, x0); x < Math.min(WIDTH, x1); x++) {
            for (int y = Math.max(0, y0); y < Math.min(HEIGHT, y1); y++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == (color.getRGB() & 0xFFFFFF)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Pixels of the colour in the row y from x0 to x1 (exclusive). */
    static int row(BufferedImage image, Color color, int x0, int x1, int y) {
        return count(image, color, x0, x1, y, y + 1);
    }

    /** The first and last x of the colour in the row y, or null. */
    static int[] span(BufferedImage image, Color color, int y) {
        int first = -1;
        int last = -1;
        for (int x = 0; x < WIDTH; x++) {
            if ((image.getRGB(x, y) & 0xFFFFFF) == (color.getRGB() & 0xFFFFFF)) {
                first = first < 0 ? x : first;
                last = x;
            }
        }
        return first < 0 ? null : new int[] {first, last};
    }

    /** Lines of text in x0 <= x < x1: runs of rows holding a pixel other than the background. */
    static int textLines(BufferedImage image, int x0, int x1, Color background) {
        int lines = 0;
        boolean inLine = false;
        for (int y = 0; y < HEIGHT; y++) {
            boolean ink = false;
            for (int x = x0; x < x1 && !ink; x++) {
                ink = (image.getRGB(x, y) & 0xFFFFFF) != (background.getRGB() & 0xFFFFFF);
            }
            lines += ink && !inLine ? 1 : 0;
            inLine = ink;
        }
        return lines;
    }

    /** The New York session the study asks history for: open, close, and its end now (millis). */
    static long[] session() {
        ZonedDateTime now = ZonedDateTime.now(NEW_YORK);
        LocalDate day = now.toLocalDate();
        if (isWeekend(day) || now.toLocalTime().isBefore(LocalTime.of(9, 30))) {
            do {
                day = day.minusDays(1);
            } while (isWeekend(day));
        }
        long open = day.atTime(9, 30).atZone(NEW_YORK).toInstant().toEpochMilli();
        long close = day.atTime(16, 0).atZone(NEW_YORK).toInstant().toEpochMilli();
        return new long[] {open, close, Math.min(close, System.currentTimeMillis())};
    }

    static boolean isMarketHours() {
        ZonedDateTime now = ZonedDateTime.now(NEW_YORK);
        LocalTime time = now.toLocalTime();
        return !isWeekend(now.toLocalDate()) && !time.isBefore(LocalTime.of(9, 30))
                && time.isBefore(LocalTime.of(16, 0));
    }

    private static boolean isWeekend(LocalDate day) {
        return day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    static long requests(String pathPart) {
        return API.requests().stream().filter(r -> r.contains(pathPart)).count();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        study.destroy();
    }
}
