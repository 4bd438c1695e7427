/*
 * Lets administrators change a player's levels, progress counters or whole paths while keeping
 * dependent levels consistent. Each method returns a new PlayerState built through
 * withAdministrativeLevels and withProgressCounters. setLevel rejects out-of-range levels, then
 * raises or clears the levels that depend on base. Size and flight need base I, and warm-up and
 * cooldown need base III. setProgress replaces one counter and raises levels to whatever the
 * current settings thresholds grant, never lowering any. resetPath clears the counters behind a
 * path and then delegates to setLevel with level 0.
 */
package games.dmg.spigotbase;

import java.util.Map;

/**
 * Applies authoritative administrative adjustments while preserving the plugin's progression invariants.
 */
public final class AdminProgressionService {
    /**
     * Read through current() on each setProgress call and each warm-up reset, so updates to the
     * provider apply without rebuilding this service.
     */
    private final PluginSettingsProvider settings;

    public AdminProgressionService() {
        // Uses settings built from an empty map.
        this(new PluginSettingsProvider(PluginSettings.from(Map.of())));
    }

    public AdminProgressionService(PluginSettingsProvider settings) {
        this.settings = settings;
    }

    /**
     * Only the chosen path takes the requested value; the other levels start from the state and
     * are adjusted to fit. For example, setting WARMUP to 2 on a base-I player raises base to 3.
     * Out-of-range levels throw IllegalArgumentException before anything changes.
     */
    public PlayerState setLevel(PlayerState state, ProgressionPath path, int level) {
        int base = state.baseLevel();
        int size = state.sizeLevel();
        int flight = state.flightLevel();
        int warmup = state.warmupLevel();
        int cooldown = state.cooldownLevel();

        switch (path) {
            case BASE -> {
                requireRange(level, 0, 4, "base");
                base = level;
                // Lowering base clears every upgrade that needs a higher base. For example,
                // setting base 2 on a player with warm-up 3 and size 2 gives warm-up 0 and
                // cooldown 0, and size stays 2.
                if (base < 3) {
                    warmup = 0;
                    cooldown = 0;
                }
                if (base < 1) {
                    size = 0;
                    flight = 0;
                }
            }
            case SIZE -> {
                requireRange(level, 0, 3, "size");
                size = level;
                // A positive level only raises base; setting 0 leaves base as it was.
                if (level > 0) base = Math.max(base, 1);
            }
            case FLIGHT -> {
                requireRange(level, 0, 3, "flight");
                flight = level;
                if (level > 0) base = Math.max(base, 1);
            }
            case WARMUP -> {
                requireRange(level, 0, 3, "warm-up");
                warmup = level;
                if (level > 0) base = Math.max(base, 3);
            }
            case COOLDOWN -> {
                requireRange(level, 0, 4, "cooldown");
                cooldown = level;
                if (level > 0) base = Math.max(base, 3);
            }
        }

        // A toggle stays on only if the player had it on and the new levels still allow it:
        // navigation needs base II, visitors base IV, and flight a flight level above 0.
        boolean navigation = base >= 2 && state.navigationEnabled();
        boolean flightEnabled = flight > 0 && state.flightEnabled();
        boolean visitors = base >= 4 && state.visitorsEnabled();
        // A direct base change forces navigation and visitors to match the new level, switching
        // them on when it allows them even if they were off.
        if (path == ProgressionPath.BASE) {
            navigation = base >= 2;
            visitors = base >= 4;
        }
        // A direct flight change likewise turns flight on for any level above 0 and off at 0.
        if (path == ProgressionPath.FLIGHT) {
            flightEnabled = flight > 0;
        }
        return state.withAdministrativeLevels(
                base, size, flight, warmup, cooldown, navigation, flightEnabled, visitors);
    }

    /**
     * Levels are only ever raised with Math.max, so lowering a counter never takes a level away.
     * The flight level and all toggles are carried over unchanged.
     */
    public PlayerState setProgress(PlayerState state, ProgressCounter counter, long value) {
        if (value < 0) throw new IllegalArgumentException("progress amount must not be negative");
        long grass = state.grassAndDirtBroken();
        long stone = state.stoneBroken();
        long deepslate = state.deepslateBroken();
        long obsidian = state.obsidianBroken();
        long placed = state.blocksPlacedInBase();
        long broken = state.blocksBrokenInBase();

        switch (counter) {
            case GRASS_DIRT -> grass = value;
            case STONE -> stone = value;
            case DEEPSLATE -> deepslate = value;
            case OBSIDIAN -> obsidian = value;
            case PLACEMENTS -> placed = value;
            case BASE_BREAKS -> broken = value;
        }

        PluginSettings current = settings.current();
        int base = state.baseLevel();
        // If grass/dirt meets navigationUnlockBlocks, base is at least 2. Otherwise meeting
        // baseUnlockBlocks gives at least 1.
        if (grass >= current.navigationUnlockBlocks()) base = Math.max(base, 2);
        else if (grass >= current.baseUnlockBlocks()) base = Math.max(base, 1);

        int size = state.sizeLevel();
        // These are separate ifs rather than an else-if chain, so the highest threshold met wins
        // through max. Meeting only the obsidian threshold still gives size 3 and base 1.
        if (stone >= current.stoneExpansionBlocks()) {
            base = Math.max(base, 1);
            size = Math.max(size, 1);
        }
        if (deepslate >= current.deepslateExpansionBlocks()) {
            base = Math.max(base, 1);
            size = Math.max(size, 2);
        }
        if (obsidian >= current.obsidianExpansionBlocks()) {
            base = Math.max(base, 1);
            size = Math.max(size, 3);
        }

        int warmup = state.warmupLevel();
        if (placed >= current.teleportUnlockPlacements()) base = Math.max(base, 3);
        // The chain checks the highest tier first. If placements meet thirdWarmupPlacements but
        // not instantWarmupPlacements, warm-up becomes at least 2.
        if (placed >= current.instantWarmupPlacements()) warmup = Math.max(warmup, 3);
        else if (placed >= current.thirdWarmupPlacements()) warmup = Math.max(warmup, 2);
        else if (placed >= current.secondWarmupPlacements()) warmup = Math.max(warmup, 1);

        int cooldown = state.cooldownLevel();
        // Reaching the first cooldown threshold also unlocks base III, just as the teleport
        // placement threshold does above.
        if (broken >= current.firstCooldownBreaks()) base = Math.max(base, 3);
        if (broken >= current.instantCooldownBreaks()) cooldown = Math.max(cooldown, 4);
        else if (broken >= current.thirdCooldownBreaks()) cooldown = Math.max(cooldown, 3);
        else if (broken >= current.secondCooldownBreaks()) cooldown = Math.max(cooldown, 2);
        else if (broken >= current.firstCooldownBreaks()) cooldown = Math.max(cooldown, 1);

        // Counters are applied first and the levels are set on that result. The toggles are read
        // back from it unchanged.
        PlayerState counters = state.withProgressCounters(grass, stone, deepslate, obsidian, placed, broken);
        return counters.withAdministrativeLevels(
                base,
                size,
                counters.flightLevel(),
                warmup,
                cooldown,
                counters.navigationEnabled(),
                counters.flightEnabled(),
                counters.visitorsEnabled());
    }

    /**
     * A BASE reset replaces the player with a fresh state that keeps only id and name. Any other
     * path clears its counters and sets its level to 0. Base stays where it is, so the other paths
     * survive.
     */
    public PlayerState resetPath(PlayerState state, ProgressionPath path) {
        if (path == ProgressionPath.BASE) {
            return PlayerState.newPlayer(state.playerId(), state.latestName());
        }
        PlayerState reset = switch (path) {
            // Unreachable because BASE returned above; the case exists only because a switch
            // expression over an enum must cover every constant.
            case BASE -> throw new IllegalStateException("base reset already handled");
            case SIZE -> state.withProgressCounters(state.grassAndDirtBroken(), 0, 0, 0, state.blocksPlacedInBase(), state.blocksBrokenInBase());
            // Flight has no counter, so only its level is cleared, and setLevel also turns the
            // flight toggle off.
            case FLIGHT -> state;
            case WARMUP -> {
                // Players at Base III keep just enough placements to retain the teleport unlock.
                long placements = state.baseLevel() >= 3 ? settings.current().teleportUnlockPlacements() : 0L;
                yield state.withProgressCounters(state.grassAndDirtBroken(), state.stoneBroken(), state.deepslateBroken(),
                        state.obsidianBroken(), placements, state.blocksBrokenInBase());
            }
            case COOLDOWN -> state.withProgressCounters(state.grassAndDirtBroken(), state.stoneBroken(), state.deepslateBroken(),
                    state.obsidianBroken(), state.blocksPlacedInBase(), 0);
        };
        // Level 0 never lowers base on a non-base path, so only the target path and its toggle
        // change.
        return setLevel(reset, path, 0);
    }

    /**
     * Both bounds are inclusive. The path label appears in the message that administrators see.
     */
    private static void requireRange(int value, int minimum, int maximum, String path) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(path + " level must be between " + minimum + " and " + maximum);
        }
    }
}
