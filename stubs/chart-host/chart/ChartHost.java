/*
 * Stands in for the MotiveWave platform opening a chart with the study, and no more: it creates
 * alralia.Gexbot, initializes it, applies key=value settings by the study's own keys, opens it on
 * an instrument, waits for its refresh to settle, paints its figures onto a chart image of the
 * current New York session and writes it as a PNG, then destroys the study.
 * Arguments: key=value settings (a path key takes true or false for enabled), and the options
 * --symbol=SPX --width=1200 --height=700 --low=5930 --high=6070 --out=chart.png
 */
package chart;

import alralia.Gexbot;
import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.PathInfo;
import com.motivewave.platform.sdk.common.desc.SettingDescriptor;
import com.motivewave.platform.sdk.draw.Figure;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

public final class ChartHost {
    private ChartHost() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("symbol", "SPX", "width", "1200",
                "height", "700", "low", "5930", "high", "6070", "out", "chart.png"));
        Defaults defaults = new Defaults();
        Gexbot study = new Gexbot();
        study.initialize(defaults);
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            if (kv[0].startsWith("--")) {
                options.put(kv[0].substring(2), kv[1]);
                continue;
            }
            SettingDescriptor declared = study.createSD().getDescriptor(kv[0]);
            if (declared == null) {
                throw new IllegalArgumentException("The study has no setting " + kv[0]);
            }
            study.getSettings().setValue(kv[0], parse(declared.getDefaultValue(), kv[1]));
        }

        study.open(new DataContext(new Instrument(options.get("symbol"))), defaults);
        // Settled: no repaint asked for in 1.5 s, or 10 s gone.
        long deadline = System.currentTimeMillis() + 10_000L;
        int seen = -1;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 1_500L) {
            Thread.sleep(100L);
            if (study.getRedrawCount() != seen) {
                seen = study.getRedrawCount();
                quietSince = System.currentTimeMillis();
            }
        }

        int width = Integer.parseInt(options.get("width"));
        int height = Integer.parseInt(options.get("height"));
        long[] session = session();
        DrawContext ctx = new DrawContext(new Rectangle(0, 0, width, height),
                Double.parseDouble(options.get("low")), Double.parseDouble(options.get("high")),
                session[0], session[1]);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(18, 18, 24));
        g.fillRect(0, 0, width, height);
        // The platform paints on the event thread, where the study swaps its figure.
        EventQueue.invokeAndWait(() -> {
            for (Figure figure : study.getFigures()) {
                figure.draw(g, ctx);
            }
        });
        g.dispose();
        File out = new File(options.get("out"));
        ImageIO.write(image, "png", out);
        System.out.println(out.getAbsolutePath());
        study.destroy();
        System.exit(0);
    }

    private static Object parse(Object declared, String text) {
        if (declared instanceof Boolean) {
            return Boolean.parseBoolean(text);
        }
        if (declared instanceof Integer) {
            return Integer.parseInt(text);
        }
        if (declared instanceof Double) {
            return Double.parseDouble(text);
        }
        if (declared instanceof Color) {
            return Color.decode(text);
        }
        if (declared instanceof PathInfo p) {
            return new PathInfo(p.getColor(), p.getStrokeWidth(), p.getDash(), Boolean.parseBoolean(text),
                    p.isShowPath(), p.isShowPoints(), p.getPointType(), p.getPointSize());
        }
        return text;
    }

    /** Open and close of the New York session: today's, or the last weekday's before the open. */
    private static long[] session() {
        ZoneId newYork = ZoneId.of("America/New_York");
        ZonedDateTime now = ZonedDateTime.now(newYork);
        LocalDate day = now.toLocalDate();
        if (isWeekend(day) || now.toLocalTime().isBefore(LocalTime.of(9, 30))) {
            do {
                day = day.minusDays(1);
            } while (isWeekend(day));
        }
        return new long[] {day.atTime(9, 30).atZone(newYork).toInstant().toEpochMilli(),
                day.atTime(16, 0).atZone(newYork).toInstant().toEpochMilli()};
    }

    private static boolean isWeekend(LocalDate day) {
        return day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY;
    }
}
