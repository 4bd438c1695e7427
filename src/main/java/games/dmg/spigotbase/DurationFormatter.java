package games.dmg.spigotbase;

import java.time.Duration;
import java.util.StringJoiner;

/** Short texts such as "1h 30m" for warm-ups, cooldowns and the time left. */
final class DurationFormatter {
    private DurationFormatter() {}

    static String friendly(Duration duration) {
        // A part of a second rounds up, so a time left never reads as zero.
        long seconds = duration.getSeconds() + (duration.getNano() > 0 ? 1 : 0);
        if (seconds <= 0) return "instant";
        StringJoiner text = new StringJoiner(" ");
        if (seconds >= 3_600) text.add(seconds / 3_600 + "h");
        if (seconds % 3_600 >= 60) text.add(seconds % 3_600 / 60 + "m");
        if (seconds % 60 > 0) text.add(seconds % 60 + "s");
        return text.toString();
    }
}
