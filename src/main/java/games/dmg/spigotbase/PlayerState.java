/*
 * Holds one player's base progress, counters, toggles and timestamps as an immutable record. The
 * compact constructor turns null Optionals and a null map into empty ones and copies the cooldown
 * map. It then checks every numeric range and the rules that tie each feature to a base or flight
 * tier. Every with method builds a whole new record through that constructor, so every change is
 * checked again. A change that leaves the fields out of line, such as lowering the base level
 * while a feature that depends on it is still on, throws IllegalArgumentException instead of
 * returning a state.
 */
package games.dmg.spigotbase;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Durable progression and preference state for one base player. */
public record PlayerState(
        UUID playerId,
        String latestName,
        Optional<BaseLocation> base,
        int baseLevel,
        int sizeLevel,
        int flightLevel,
        int warmupLevel,
        int cooldownLevel,
        long grassAndDirtBroken,
        long stoneBroken,
        long deepslateBroken,
        long obsidianBroken,
        long blocksPlacedInBase,
        long blocksBrokenInBase,
        boolean navigationEnabled,
        boolean flightEnabled,
        boolean bossBarEnabled,
        boolean visitorsEnabled,
        Optional<Instant> lastBaseSet,
        Optional<Instant> lastBaseTeleport,
        Map<UUID, Instant> visitorCooldownUntil) {

    /**
     * Parameters are assigned before the checks run. Those assignments become the stored field
     * values, and the checks below see the normalized values.
     */
    public PlayerState {
        if (playerId == null) {
            throw new IllegalArgumentException("player ID is required");
        }
        if (latestName == null || latestName.isBlank()) {
            throw new IllegalArgumentException("latest player name is required");
        }
        // A missing Optional is stored as empty, so state loaded without a base or timestamps
        // reads as "none" rather than null.
        base = base == null ? Optional.empty() : base;
        lastBaseSet = lastBaseSet == null ? Optional.empty() : lastBaseSet;
        lastBaseTeleport = lastBaseTeleport == null ? Optional.empty() : lastBaseTeleport;
        // Map.copyOf stores an unmodifiable copy, so later changes to the caller's map cannot
        // reach this record. This is also why withVisitorCooldown copies into a HashMap before
        // adding an entry.
        visitorCooldownUntil = visitorCooldownUntil == null ? Map.of() : Map.copyOf(visitorCooldownUntil);

        // The bounds are inclusive: base and cooldown levels run from 0 to 4, and size, flight and
        // warm-up levels from 0 to 3. For example, a size level of 4 throws "size level must be
        // between 0 and 3".
        requireLevel(baseLevel, 0, 4, "base level");
        requireLevel(sizeLevel, 0, 3, "size level");
        requireLevel(flightLevel, 0, 3, "flight level");
        requireLevel(warmupLevel, 0, 3, "warm-up level");
        requireLevel(cooldownLevel, 0, 4, "cooldown level");
        // The counters are longs and may be zero but never negative.
        requireNonNegative(grassAndDirtBroken, "grass and dirt broken");
        requireNonNegative(stoneBroken, "stone broken");
        requireNonNegative(deepslateBroken, "deepslate broken");
        requireNonNegative(obsidianBroken, "obsidian broken");
        requireNonNegative(blocksPlacedInBase, "blocks placed in base");
        requireNonNegative(blocksBrokenInBase, "blocks broken in base");

        // The tier rules below tie each unlock to an earlier one. For example, a base level of 0
        // with a size level of 1 throws. Lowering the base level alone throws whenever a dependent
        // field still needs the old tier.
        if (baseLevel == 0 && (sizeLevel > 0 || flightLevel > 0)) {
            throw new IllegalArgumentException("secondary progression requires Base I");
        }
        if (baseLevel < 2 && navigationEnabled) {
            throw new IllegalArgumentException("navigation requires Base II");
        }
        // Flight can only be switched on when the flight tier is at least 1. This rule does not
        // depend on the base level.
        if (flightLevel == 0 && flightEnabled) {
            throw new IllegalArgumentException("enabled flight requires an unlocked flight tier");
        }
        if (baseLevel < 3 && (warmupLevel > 0 || cooldownLevel > 0)) {
            throw new IllegalArgumentException("teleport upgrades require Base III");
        }
        // Visitor access needs Base IV, which is the check BaseVisitorsCommand makes before it
        // toggles this field.
        if (baseLevel < 4 && visitorsEnabled) {
            throw new IllegalArgumentException("visitor access requires Base IV");
        }
        if (visitorCooldownUntil.entrySet().stream()
                .anyMatch(entry -> entry.getKey() == null || entry.getValue() == null)) {
            throw new IllegalArgumentException("visitor cooldowns must be complete");
        }
    }

    /**
     * New players start with every level and counter at 0, no base and no timestamps. The boss bar
     * is on and the other toggles are off, which passes every rule because nothing depends on a
     * tier they lack.
     */
    public static PlayerState newPlayer(UUID playerId, String latestName) {
        return new PlayerState(
                playerId,
                latestName,
                Optional.empty(),
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                false,
                false,
                true,
                false,
                Optional.empty(),
                Optional.empty(),
                Map.of());
    }

    /**
     * The constructor rejects a null or blank new name.
     */
    public PlayerState withLatestName(String newLatestName) {
        return new PlayerState(
                playerId,
                newLatestName,
                base,
                baseLevel,
                sizeLevel,
                flightLevel,
                warmupLevel,
                cooldownLevel,
                grassAndDirtBroken,
                stoneBroken,
                deepslateBroken,
                obsidianBroken,
                blocksPlacedInBase,
                blocksBrokenInBase,
                navigationEnabled,
                flightEnabled,
                bossBarEnabled,
                visitorsEnabled,
                lastBaseSet,
                lastBaseTeleport,
                visitorCooldownUntil);
    }

    /**
     * The grass and dirt counter and the base level are set together. Dropping the base level here
     * still throws if size, flight, teleport or visitor settings need the old level.
     */
    public PlayerState withGrassAndDirtProgress(long newCount, int newBaseLevel) {
        return new PlayerState(
                playerId,
                latestName,
                base,
                newBaseLevel,
                sizeLevel,
                flightLevel,
                warmupLevel,
                cooldownLevel,
                newCount,
                stoneBroken,
                deepslateBroken,
                obsidianBroken,
                blocksPlacedInBase,
                blocksBrokenInBase,
                navigationEnabled,
                flightEnabled,
                bossBarEnabled,
                visitorsEnabled,
                lastBaseSet,
                lastBaseTeleport,
                visitorCooldownUntil);
    }

    /**
     * No rule involves the boss bar, so only the unchanged fields can make this call fail.
     */
    public PlayerState withBossBarEnabled(boolean newBossBarEnabled) {
        return new PlayerState(
                playerId,
                latestName,
                base,
                baseLevel,
                sizeLevel,
                flightLevel,
                warmupLevel,
                cooldownLevel,
                grassAndDirtBroken,
                stoneBroken,
                deepslateBroken,
                obsidianBroken,
                blocksPlacedInBase,
                blocksBrokenInBase,
                navigationEnabled,
                flightEnabled,
                newBossBarEnabled,
                visitorsEnabled,
                lastBaseSet,
                lastBaseTeleport,
                visitorCooldownUntil);
    }

    /**
     * Turning navigation on below Base II throws. Turning it off always passes the navigation
     * rule.
     */
    public PlayerState withNavigationEnabled(boolean newNavigationEnabled) {
        return new PlayerState(
                playerId,
                latestName,
                base,
                baseLevel,
                sizeLevel,
                flightLevel,
                warmupLevel,
                cooldownLevel,
                grassAndDirtBroken,
                stoneBroken,
                deepslateBroken,
                obsidianBroken,
                blocksPlacedInBase,
                blocksBrokenInBase,
                newNavigationEnabled,
                flightEnabled,
                bossBarEnabled,
                visitorsEnabled,
                lastBaseSet,
                lastBaseTeleport,
                visitorCooldownUntil);
    }

    /**
     * The three stone-type counters and the size level change together. A size level above 0 needs
     * a base level of at least 1.
     */
    public PlayerState withSizeProgress(long newStoneBroken, long newDeepslateBroken, long newObsidianBroken, int newSizeLevel) {
        return new PlayerState(
                playerId,
                latestName,
                base,
                baseLevel,
                newSizeLevel,
                flightLevel,
                warmupLevel,
                cooldownLevel,
                grassAndDirtBroken,
                newStoneBroken,
                newDeepslateBroken,
                newObsidianBroken,
                blocksPlacedInBase,
                blocksBrokenInBase,
                navigationEnabled,
                flightEnabled,
                bossBarEnabled,
                visitorsEnabled,
                lastBaseSet,
                lastBaseTeleport,
                visitorCooldownUntil);
    }

    /**
     * The tier and the on flag are checked together. For example, withFlightLevel(0, true) throws,
     * while withFlightLevel(0, false) turns flight off and clears the tier.
     */
    public PlayerState withFlightLevel(int newFlightLevel, boolean newFlightEnabled) {
        return new PlayerState(
                playerId,
                latestName,
                base,
                baseLevel,
                sizeLevel,
                newFlightLevel,
                warmupLevel,
                cooldownLevel,
                grassAndDirtBroken,
                stoneBroken,
                deepslateBroken,
                obsidianBroken,
                blocksPlacedInBase,
                blocksBrokenInBase,
                navigationEnabled,
                newFlightEnabled,
                bossBarEnabled,
                visitorsEnabled,
                lastBaseSet,
                lastBaseTeleport,
                visitorCooldownUntil);
    }

    /** Updates only the enabled preference while leaving the locked tier unchanged. */
    public PlayerState withFlightEnabled(boolean newFlightEnabled) {
        // Passing true while the flight level is 0 throws, because the tier is kept as it is.
        return withFlightLevel(flightLevel, newFlightEnabled);
    }

    /**
     * The base level is set in the same call as the warm-up and cooldown levels. That lets one
     * update reach Base III and its first teleport upgrade together. With a new base level of 2
     * and a warm-up level of 1, it throws.
     */
    public PlayerState withTeleportProgress(
            long newPlaced,
            long newBroken,
            int newWarmupLevel,
            int newCooldownLevel,
            int newBaseLevel) {
        return new PlayerState(
                playerId,
                latestName,
                base,
                newBaseLevel,
                sizeLevel,
                flightLevel,
                newWarmupLevel,
                newCooldownLevel,
                grassAndDirtBroken,
                stoneBroken,
                deepslateBroken,
                obsidianBroken,
                newPlaced,
                newBroken,
                navigationEnabled,
                flightEnabled,
                bossBarEnabled,
                visitorsEnabled,
                lastBaseSet,
                lastBaseTeleport,
                visitorCooldownUntil);
    }

    public PlayerState withTeleportLevels(int newWarmupLevel, int newCooldownLevel) {
        // Keeps both in-base counters and the current base level, so raising warm-up or cooldown
        // still needs Base III to be in place already.
        return withTeleportProgress(
                blocksPlacedInBase,
                blocksBrokenInBase,
                newWarmupLevel,
                newCooldownLevel,
                baseLevel);
    }

    /**
     * Records when the personal base teleport was last used. Optional.of throws
     * NullPointerException for a null time.
     */
    public PlayerState withLastBaseTeleport(Instant usedAt) {
        return new PlayerState(
                playerId,
                latestName,
                base,
                baseLevel,
                sizeLevel,
                flightLevel,
                warmupLevel,
                cooldownLevel,
                grassAndDirtBroken,
                stoneBroken,
                deepslateBroken,
                obsidianBroken,
                blocksPlacedInBase,
                blocksBrokenInBase,
                navigationEnabled,
                flightEnabled,
                bossBarEnabled,
                visitorsEnabled,
                lastBaseSet,
                Optional.of(usedAt),
                visitorCooldownUntil);
    }

    /**
     * Only the base level changes. For example, going from 4 to 3 with visitors on throws.
     */
    public PlayerState withBaseLevel(int newBaseLevel) {
        return new PlayerState(
                playerId,
                latestName,
                base,
                newBaseLevel,
                sizeLevel,
                flightLevel,
                warmupLevel,
                cooldownLevel,
                grassAndDirtBroken,
                stoneBroken,
                deepslateBroken,
                obsidianBroken,
                blocksPlacedInBase,
                blocksBrokenInBase,
                navigationEnabled,
                flightEnabled,
                bossBarEnabled,
                visitorsEnabled,
                lastBaseSet,
                lastBaseTeleport,
                visitorCooldownUntil);
    }

    /**
     * Replaces all six counters at once and leaves levels and toggles alone. So in practice only
     * the non-negative checks can fail here.
     */
    public PlayerState withProgressCounters(
            long newGrassAndDirtBroken,
            long newStoneBroken,
            long newDeepslateBroken,
            long newObsidianBroken,
            long newBlocksPlacedInBase,
            long newBlocksBrokenInBase) {
        return new PlayerState(
                playerId,
                latestName,
                base,
                baseLevel,
                sizeLevel,
                flightLevel,
                warmupLevel,
                cooldownLevel,
                newGrassAndDirtBroken,
                newStoneBroken,
                newDeepslateBroken,
                newObsidianBroken,
                newBlocksPlacedInBase,
                newBlocksBrokenInBase,
                navigationEnabled,
                flightEnabled,
                bossBarEnabled,
                visitorsEnabled,
                lastBaseSet,
                lastBaseTeleport,
                visitorCooldownUntil);
    }

    /** Applies a complete validated administrative preference and progression correction. */
    public PlayerState withAdministrativeLevels(
            int newBaseLevel,
            int newSizeLevel,
            int newFlightLevel,
            int newWarmupLevel,
            int newCooldownLevel,
            boolean newNavigationEnabled,
            boolean newFlightEnabled,
            boolean newVisitorsEnabled) {
        return new PlayerState(
                playerId,
                latestName,
                base,
                newBaseLevel,
                newSizeLevel,
                newFlightLevel,
                newWarmupLevel,
                newCooldownLevel,
                grassAndDirtBroken,
                stoneBroken,
                deepslateBroken,
                obsidianBroken,
                blocksPlacedInBase,
                blocksBrokenInBase,
                newNavigationEnabled,
                newFlightEnabled,
                bossBarEnabled,
                newVisitorsEnabled,
                lastBaseSet,
                lastBaseTeleport,
                visitorCooldownUntil);
    }

    /**
     * Turning visitors on below Base IV throws.
     */
    public PlayerState withVisitorsEnabled(boolean newVisitorsEnabled) {
        return new PlayerState(
                playerId,
                latestName,
                base,
                baseLevel,
                sizeLevel,
                flightLevel,
                warmupLevel,
                cooldownLevel,
                grassAndDirtBroken,
                stoneBroken,
                deepslateBroken,
                obsidianBroken,
                blocksPlacedInBase,
                blocksBrokenInBase,
                navigationEnabled,
                flightEnabled,
                bossBarEnabled,
                newVisitorsEnabled,
                lastBaseSet,
                lastBaseTeleport,
                visitorCooldownUntil);
    }

    public PlayerState withVisitorCooldown(UUID ownerId, Instant availableAt) {
        // The stored map cannot be changed, so it is copied into a HashMap first. put replaces any
        // earlier time for the same owner, so each owner has at most one cooldown. The constructor
        // then makes an unmodifiable copy again.
        Map<UUID, Instant> newCooldowns = new HashMap<>(visitorCooldownUntil);
        newCooldowns.put(ownerId, availableAt);
        return new PlayerState(
                playerId,
                latestName,
                base,
                baseLevel,
                sizeLevel,
                flightLevel,
                warmupLevel,
                cooldownLevel,
                grassAndDirtBroken,
                stoneBroken,
                deepslateBroken,
                obsidianBroken,
                blocksPlacedInBase,
                blocksBrokenInBase,
                navigationEnabled,
                flightEnabled,
                bossBarEnabled,
                visitorsEnabled,
                lastBaseSet,
                lastBaseTeleport,
                newCooldowns);
    }

    /**
     * Only the last personal teleport time is cleared. Visitor cooldowns stay.
     */
    public PlayerState withoutPersonalCooldown() {
        return new PlayerState(
                playerId,
                latestName,
                base,
                baseLevel,
                sizeLevel,
                flightLevel,
                warmupLevel,
                cooldownLevel,
                grassAndDirtBroken,
                stoneBroken,
                deepslateBroken,
                obsidianBroken,
                blocksPlacedInBase,
                blocksBrokenInBase,
                navigationEnabled,
                flightEnabled,
                bossBarEnabled,
                visitorsEnabled,
                lastBaseSet,
                Optional.empty(),
                visitorCooldownUntil);
    }

    /**
     * Every visitor cooldown is dropped, while the personal teleport time stays.
     */
    public PlayerState withoutVisitorCooldowns() {
        return new PlayerState(
                playerId,
                latestName,
                base,
                baseLevel,
                sizeLevel,
                flightLevel,
                warmupLevel,
                cooldownLevel,
                grassAndDirtBroken,
                stoneBroken,
                deepslateBroken,
                obsidianBroken,
                blocksPlacedInBase,
                blocksBrokenInBase,
                navigationEnabled,
                flightEnabled,
                bossBarEnabled,
                visitorsEnabled,
                lastBaseSet,
                lastBaseTeleport,
                Map.of());
    }

    /**
     * The base and the time it was set are always replaced together. Optional.of throws for a null
     * base or a null time.
     */
    public PlayerState withBase(BaseLocation newBase, Instant setAt) {
        return new PlayerState(
                playerId,
                latestName,
                Optional.of(newBase),
                baseLevel,
                sizeLevel,
                flightLevel,
                warmupLevel,
                cooldownLevel,
                grassAndDirtBroken,
                stoneBroken,
                deepslateBroken,
                obsidianBroken,
                blocksPlacedInBase,
                blocksBrokenInBase,
                navigationEnabled,
                flightEnabled,
                bossBarEnabled,
                visitorsEnabled,
                Optional.of(setAt),
                lastBaseTeleport,
                visitorCooldownUntil);
    }

    /**
     * Both bounds are inclusive, so a value equal to either one passes.
     */
    private static void requireLevel(int value, int minimum, int maximum, String name) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " must be between " + minimum + " and " + maximum);
        }
    }

    /**
     * Zero is allowed; only values below zero throw.
     */
    private static void requireNonNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative");
        }
    }
}
