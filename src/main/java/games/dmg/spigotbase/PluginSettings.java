/*
 * Turns a loose key-to-value configuration map into one immutable settings record whose values are
 * validated and normalized. The from factory reads each hyphenated key and falls back to a
 * built-in default when the key is absent. It then coerces numbers and material lists through the
 * private helpers. Every value then passes through the compact constructor, which enforces sign
 * rules, strict ordering between tiers and material-name normalization, so a record built directly
 * rather than through from is held to the same rules. Any broken rule ends construction with an
 * IllegalArgumentException that names the offending key.
 */
package games.dmg.spigotbase;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/** Immutable, validated runtime configuration. */
public record PluginSettings(
        int baseUnlockBlocks, int navigationUnlockBlocks, int initialRadius, int initialVerticalRange,
        int stoneExpansionBlocks, int deepslateExpansionBlocks, int obsidianExpansionBlocks,
        int firstExpandedRadius, int secondExpandedRadius, int thirdExpandedRadius,
        long relocationCooldownSeconds, int flightWarningBuffer, int secondFlightVerticalRange,
        int teleportUnlockPlacements, int secondWarmupPlacements, int thirdWarmupPlacements,
        int instantWarmupPlacements, int initialWarmupSeconds, int secondWarmupSeconds,
        int thirdWarmupSeconds, int firstCooldownBreaks, int secondCooldownBreaks,
        int thirdCooldownBreaks, int instantCooldownBreaks, long initialTeleportCooldownSeconds,
        long secondTeleportCooldownSeconds, long thirdTeleportCooldownSeconds,
        long fourthTeleportCooldownSeconds, int visitorUnlockDiamondCost,
        Set<String> baseUnlockMaterials, String stoneExpansionMaterial,
        String deepslateExpansionMaterial, String obsidianExpansionMaterial,
        String visitorCurrencyMaterial, Set<String> cooldownExcludedMaterials,
        int bossBarDurationTicks, int navigationParticleCount, int titleFadeInTicks,
        int titleStayTicks, int titleFadeOutTicks) {

    /**
     * Defaults used by from when a key is missing; together they satisfy every ordering rule in
     * the constructor, e.g. radii 10 < 25 < 75 < 150 and teleport cooldowns 10800 > 7200 > 3600 >
     * 1800 seconds.
     */
    private static final int DEFAULT_BASE_UNLOCK_BLOCKS = 250, DEFAULT_NAVIGATION_UNLOCK_BLOCKS = 500;
    private static final int DEFAULT_INITIAL_RADIUS = 10, DEFAULT_INITIAL_VERTICAL_RANGE = 25;
    private static final int DEFAULT_STONE_EXPANSION_BLOCKS = 500;
    private static final int DEFAULT_DEEPSLATE_EXPANSION_BLOCKS = 1_000;
    private static final int DEFAULT_OBSIDIAN_EXPANSION_BLOCKS = 1_000;
    private static final int DEFAULT_FIRST_EXPANDED_RADIUS = 25;
    private static final int DEFAULT_SECOND_EXPANDED_RADIUS = 75;
    private static final int DEFAULT_THIRD_EXPANDED_RADIUS = 150;
    private static final long DEFAULT_RELOCATION_COOLDOWN_SECONDS = 86_400L;
    private static final int DEFAULT_FLIGHT_WARNING_BUFFER = 5, DEFAULT_SECOND_FLIGHT_VERTICAL_RANGE = 100;
    private static final int DEFAULT_TELEPORT_UNLOCK_PLACEMENTS = 200;
    private static final int DEFAULT_SECOND_WARMUP_PLACEMENTS = 1_000;
    private static final int DEFAULT_THIRD_WARMUP_PLACEMENTS = 2_000;
    private static final int DEFAULT_INSTANT_WARMUP_PLACEMENTS = 12_000;
    private static final int DEFAULT_INITIAL_WARMUP_SECONDS = 30, DEFAULT_SECOND_WARMUP_SECONDS = 15;
    private static final int DEFAULT_THIRD_WARMUP_SECONDS = 5;
    private static final int DEFAULT_FIRST_COOLDOWN_BREAKS = 1_000, DEFAULT_SECOND_COOLDOWN_BREAKS = 2_000;
    private static final int DEFAULT_THIRD_COOLDOWN_BREAKS = 3_000, DEFAULT_INSTANT_COOLDOWN_BREAKS = 5_000;
    private static final long DEFAULT_INITIAL_TELEPORT_COOLDOWN_SECONDS = 10_800L;
    private static final long DEFAULT_SECOND_TELEPORT_COOLDOWN_SECONDS = 7_200L;
    private static final long DEFAULT_THIRD_TELEPORT_COOLDOWN_SECONDS = 3_600L;
    private static final long DEFAULT_FOURTH_TELEPORT_COOLDOWN_SECONDS = 1_800L;
    private static final int DEFAULT_VISITOR_UNLOCK_DIAMOND_COST = 128;
    private static final int DEFAULT_BOSS_BAR_DURATION_TICKS = 60;
    private static final int DEFAULT_NAVIGATION_PARTICLE_COUNT = 5;
    private static final int DEFAULT_TITLE_FADE_IN_TICKS = 10, DEFAULT_TITLE_STAY_TICKS = 70;
    private static final int DEFAULT_TITLE_FADE_OUT_TICKS = 20;

    /**
     * Compact constructor: it runs for every instance, whether built by from or directly, and
     * replaces the material fields with their normalized forms before the record stores them.
     * Checks run in declaration order, so the first failing rule is the one reported.
     */
    public PluginSettings {
        requirePositive(baseUnlockBlocks, "base-unlock-blocks");
        requirePositive(navigationUnlockBlocks, "navigation-unlock-blocks");
        // The navigation threshold may equal the base threshold but not fall below it; with the
        // defaults, 500 >= 250 passes.
        if (navigationUnlockBlocks < baseUnlockBlocks)
            throw new IllegalArgumentException("navigation-unlock-blocks must be at least base-unlock-blocks");
        requirePositive(initialRadius, "initial-radius");
        requirePositive(initialVerticalRange, "initial-vertical-range");
        requirePositive(stoneExpansionBlocks, "stone-expansion-blocks");
        requirePositive(deepslateExpansionBlocks, "deepslate-expansion-blocks");
        requirePositive(obsidianExpansionBlocks, "obsidian-expansion-blocks");
        requirePositive(firstExpandedRadius, "first-expanded-radius");
        requirePositive(secondExpandedRadius, "second-expanded-radius");
        requirePositive(thirdExpandedRadius, "third-expanded-radius");
        // The increase is strict and starts from initialRadius, so equal neighbouring tiers are
        // rejected, e.g. initial 10 with first 10 fails.
        if (!(firstExpandedRadius > initialRadius && secondExpandedRadius > firstExpandedRadius
                && thirdExpandedRadius > secondExpandedRadius))
            throw new IllegalArgumentException("expanded radii must increase at each tier");
        requireNonNegative(relocationCooldownSeconds, "relocation-cooldown-seconds");
        requireNonNegative(flightWarningBuffer, "flight-warning-buffer");
        // Since initialVerticalRange is already required positive, this strict comparison also
        // forces the second range to be positive.
        if (secondFlightVerticalRange <= initialVerticalRange)
            throw new IllegalArgumentException("second-flight-vertical-range must exceed the initial range");
        requirePositive(teleportUnlockPlacements, "teleport-unlock-placements");
        // Only teleportUnlockPlacements is checked for sign; the strict chain then makes each
        // later threshold larger still, e.g. 200 < 1000 < 2000 < 12000.
        if (!(secondWarmupPlacements > teleportUnlockPlacements
                && thirdWarmupPlacements > secondWarmupPlacements
                && instantWarmupPlacements > thirdWarmupPlacements))
            throw new IllegalArgumentException("warm-up placement thresholds must increase");
        requirePositive(initialWarmupSeconds, "initial-warmup-seconds");
        requirePositive(secondWarmupSeconds, "second-warmup-seconds");
        requirePositive(thirdWarmupSeconds, "third-warmup-seconds");
        // Warm-up durations run the other way: each later tier must be strictly shorter, 30 > 15 >
        // 5 by default, and all stay positive.
        if (!(secondWarmupSeconds < initialWarmupSeconds && thirdWarmupSeconds < secondWarmupSeconds))
            throw new IllegalArgumentException("warm-up durations must decrease");
        // The firstCooldownBreaks > 0 term gives the chain its positive floor, so these four need
        // no separate requirePositive calls.
        if (!(firstCooldownBreaks > 0
                && secondCooldownBreaks > firstCooldownBreaks
                && thirdCooldownBreaks > secondCooldownBreaks
                && instantCooldownBreaks > thirdCooldownBreaks))
            throw new IllegalArgumentException("cooldown break thresholds must increase");
        requireNonNegative(initialTeleportCooldownSeconds, "initial-teleport-cooldown-seconds");
        requireNonNegative(secondTeleportCooldownSeconds, "second-teleport-cooldown-seconds");
        requireNonNegative(thirdTeleportCooldownSeconds, "third-teleport-cooldown-seconds");
        requireNonNegative(fourthTeleportCooldownSeconds, "fourth-teleport-cooldown-seconds");
        // Each cooldown is non-negative and strictly below the one before, so only the fourth can
        // be zero, and the initial cooldown is at least 3 seconds.
        if (!(secondTeleportCooldownSeconds < initialTeleportCooldownSeconds
                && thirdTeleportCooldownSeconds < secondTeleportCooldownSeconds
                && fourthTeleportCooldownSeconds < thirdTeleportCooldownSeconds))
            throw new IllegalArgumentException("teleport cooldown durations must decrease");
        requirePositive(visitorUnlockDiamondCost, "visitor-unlock-diamond-cost");
        // Base unlock materials must hold at least one name; every entry is trimmed and
        // upper-cased, and entries that differ only in case or spacing collapse into one.
        baseUnlockMaterials = normalizedSet(baseUnlockMaterials, "base-unlock-materials", false);
        stoneExpansionMaterial = normalizedName(stoneExpansionMaterial, "stone-expansion-material");
        deepslateExpansionMaterial = normalizedName(deepslateExpansionMaterial, "deepslate-expansion-material");
        obsidianExpansionMaterial = normalizedName(obsidianExpansionMaterial, "obsidian-expansion-material");
        visitorCurrencyMaterial = normalizedName(visitorCurrencyMaterial, "visitor-currency-material");
        // Unlike the base unlock set, an empty exclusion list is allowed here, though a null set
        // is still rejected.
        cooldownExcludedMaterials = normalizedSet(
                cooldownExcludedMaterials, "cooldown-excluded-materials", true);
        requirePositive(bossBarDurationTicks, "boss-bar-duration-ticks");
        requirePositive(navigationParticleCount, "navigation-particle-count");
        // Fades may be zero ticks, while the stay time and the boss bar duration must be at least
        // one tick.
        requireNonNegative(titleFadeInTicks, "title-fade-in-ticks");
        requirePositive(titleStayTicks, "title-stay-ticks");
        requireNonNegative(titleFadeOutTicks, "title-fade-out-ticks");
    }

    /**
     * Builds settings from raw values, using the default for each key that is absent or mapped to
     * null. Present values are type-checked by the helpers and then validated by the constructor.
     * A null map fails immediately with a NullPointerException.
     */
    public static PluginSettings from(Map<String, ?> values) {
        Objects.requireNonNull(values, "values");
        return new PluginSettings(
                integer(values, "base-unlock-blocks", DEFAULT_BASE_UNLOCK_BLOCKS),
                integer(values, "navigation-unlock-blocks", DEFAULT_NAVIGATION_UNLOCK_BLOCKS),
                integer(values, "initial-radius", DEFAULT_INITIAL_RADIUS),
                integer(values, "initial-vertical-range", DEFAULT_INITIAL_VERTICAL_RANGE),
                integer(values, "stone-expansion-blocks", DEFAULT_STONE_EXPANSION_BLOCKS),
                integer(values, "deepslate-expansion-blocks", DEFAULT_DEEPSLATE_EXPANSION_BLOCKS),
                integer(values, "obsidian-expansion-blocks", DEFAULT_OBSIDIAN_EXPANSION_BLOCKS),
                integer(values, "first-expanded-radius", DEFAULT_FIRST_EXPANDED_RADIUS),
                integer(values, "second-expanded-radius", DEFAULT_SECOND_EXPANDED_RADIUS),
                integer(values, "third-expanded-radius", DEFAULT_THIRD_EXPANDED_RADIUS),
                longInteger(values, "relocation-cooldown-seconds", DEFAULT_RELOCATION_COOLDOWN_SECONDS),
                integer(values, "flight-warning-buffer", DEFAULT_FLIGHT_WARNING_BUFFER),
                integer(values, "second-flight-vertical-range", DEFAULT_SECOND_FLIGHT_VERTICAL_RANGE),
                integer(values, "teleport-unlock-placements", DEFAULT_TELEPORT_UNLOCK_PLACEMENTS),
                integer(values, "second-warmup-placements", DEFAULT_SECOND_WARMUP_PLACEMENTS),
                integer(values, "third-warmup-placements", DEFAULT_THIRD_WARMUP_PLACEMENTS),
                integer(values, "instant-warmup-placements", DEFAULT_INSTANT_WARMUP_PLACEMENTS),
                integer(values, "initial-warmup-seconds", DEFAULT_INITIAL_WARMUP_SECONDS),
                integer(values, "second-warmup-seconds", DEFAULT_SECOND_WARMUP_SECONDS),
                integer(values, "third-warmup-seconds", DEFAULT_THIRD_WARMUP_SECONDS),
                integer(values, "first-cooldown-breaks", DEFAULT_FIRST_COOLDOWN_BREAKS),
                integer(values, "second-cooldown-breaks", DEFAULT_SECOND_COOLDOWN_BREAKS),
                integer(values, "third-cooldown-breaks", DEFAULT_THIRD_COOLDOWN_BREAKS),
                integer(values, "instant-cooldown-breaks", DEFAULT_INSTANT_COOLDOWN_BREAKS),
                longInteger(values, "initial-teleport-cooldown-seconds", DEFAULT_INITIAL_TELEPORT_COOLDOWN_SECONDS),
                longInteger(values, "second-teleport-cooldown-seconds", DEFAULT_SECOND_TELEPORT_COOLDOWN_SECONDS),
                longInteger(values, "third-teleport-cooldown-seconds", DEFAULT_THIRD_TELEPORT_COOLDOWN_SECONDS),
                longInteger(values, "fourth-teleport-cooldown-seconds", DEFAULT_FOURTH_TELEPORT_COOLDOWN_SECONDS),
                integer(values, "visitor-unlock-diamond-cost", DEFAULT_VISITOR_UNLOCK_DIAMOND_COST),
                stringSet(values, "base-unlock-materials", Set.of("GRASS_BLOCK", "DIRT")),
                string(values, "stone-expansion-material", "STONE"),
                string(values, "deepslate-expansion-material", "DEEPSLATE"),
                string(values, "obsidian-expansion-material", "OBSIDIAN"),
                string(values, "visitor-currency-material", "DIAMOND"),
                stringSet(values, "cooldown-excluded-materials", Set.of()),
                integer(values, "boss-bar-duration-ticks", DEFAULT_BOSS_BAR_DURATION_TICKS),
                integer(values, "navigation-particle-count", DEFAULT_NAVIGATION_PARTICLE_COUNT),
                integer(values, "title-fade-in-ticks", DEFAULT_TITLE_FADE_IN_TICKS),
                integer(values, "title-stay-ticks", DEFAULT_TITLE_STAY_TICKS),
                integer(values, "title-fade-out-ticks", DEFAULT_TITLE_FADE_OUT_TICKS));
    }

    /**
     * An absent key yields the fallback unchanged; any present value is turned to text with
     * toString and normalized, so a number such as 5 becomes the name "5" rather than an error.
     */
    private static String string(Map<String, ?> values, String key, String fallback) {
        Object value = values.get(key);
        return value == null ? fallback : normalizedName(value.toString(), key);
    }

    /**
     * Reads a list-valued key as a set of strings; entries are only converted with toString here,
     * and trimming and upper-casing are left to the constructor.
     */
    private static Set<String> stringSet(Map<String, ?> values, String key, Set<String> fallback) {
        Object value = values.get(key);
        if (value == null) {
            return fallback;
        }
        // A single scalar such as a bare string is refused rather than wrapped into a one-element
        // set.
        if (!(value instanceof List<?> entries)) {
            throw new IllegalArgumentException(key + " must be a list");
        }
        // Duplicate entries collapse into one element; an empty list yields an empty set, which
        // the constructor may still reject.
        return entries.stream().map(Object::toString).collect(Collectors.toUnmodifiableSet());
    }

    /**
     * allowEmpty decides whether an empty set is acceptable; null is refused either way, and each
     * element must pass normalizedName.
     */
    private static Set<String> normalizedSet(Set<String> values, String key, boolean allowEmpty) {
        if (values == null || (!allowEmpty && values.isEmpty())) {
            throw new IllegalArgumentException(key + " must not be empty");
        }
        return values.stream()
                .map(value -> normalizedName(value, key))
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Rejects null and whitespace-only names; otherwise a value such as " stone " becomes "STONE".
     */
    private static String normalizedName(String value, String key) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(key + " contains an empty material name");
        }
        // Locale.ROOT keeps upper-casing independent of the server's default locale, so a name
        // containing the letter i is not turned into a locale-specific form.
        return value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Reads through longInteger so the type and whole-number checks are shared, then narrows to
     * int only when the value fits.
     */
    private static int integer(Map<String, ?> values, String key, int fallback) {
        long value = longInteger(values, key, fallback);
        // For example, 3000000000 is a whole number but exceeds Integer.MAX_VALUE, so it is
        // rejected instead of wrapping to a negative int on the cast.
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
            throw new IllegalArgumentException(key + " must be a 32-bit integer");
        }
        return (int) value;
    }

    /**
     * Accepts any Number type; a missing key gives the fallback, and a non-number such as the
     * string "10" is rejected.
     */
    private static long longInteger(Map<String, ?> values, String key, long fallback) {
        Object value = values.get(key);
        if (value == null) {
            return fallback;
        }
        if (!(value instanceof Number number)) {
            throw new IllegalArgumentException(key + " must be an integer");
        }
        // Floating-point values pass only when they are finite with no fractional part: 12.0
        // becomes 12, while 12.5, NaN and infinity are rejected.
        if (number instanceof Float || number instanceof Double) {
            double decimal = number.doubleValue();
            if (!Double.isFinite(decimal) || decimal != Math.rint(decimal)) {
                throw new IllegalArgumentException(key + " must be an integer");
            }
        }
        // For integral types this is a plain conversion; for an accepted Float or Double it
        // returns the whole-number value.
        return number.longValue();
    }

    /**
     * Takes a long so that int and long settings share one check; zero counts as failing.
     */
    private static void requirePositive(long value, String name) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive");
        }
    }

    /**
     * Zero passes; only values below zero fail.
     */
    private static void requireNonNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative");
        }
    }
}
