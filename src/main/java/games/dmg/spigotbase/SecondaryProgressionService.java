package games.dmg.spigotbase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Natural progression from play: elytra held raise flight, and block breaks and placements raise
 * base, size, warm-up and cooldown. It follows the thresholds of AdminProgressionService.setProgress,
 * but each counter raises only its own path.
 */
final class SecondaryProgressionService {
    private static final String[] BASE_NAMES = {"0", "I", "II", "III", "IV"};

    private final PluginSettingsProvider settings;

    SecondaryProgressionService(PluginSettingsProvider settings) {
        this.settings = settings;
    }

    /** From Base I, holding more elytra at once than the flight level raises it and turns flight on. */
    ProgressionUpdate observeElytraCount(PlayerState state, int count) {
        if (state.baseLevel() < 1 || count <= state.flightLevel()) {
            return new ProgressionUpdate(state, false, List.of(), Optional.empty());
        }
        return new ProgressionUpdate(state.withFlightLevel(count, true), true, List.of(), Optional.empty());
    }

    /** A block of this material broken by the player; inBase when it lay inside their base. */
    ProgressionUpdate observeBreak(PlayerState state, String material, boolean inBase) {
        PluginSettings current = settings.current();
        PlayerState next = state;
        Optional<ProgressionUpdate.Progress> progress = Optional.empty();
        if (current.baseUnlockMaterials().contains(material)) {
            long grass = state.grassAndDirtBroken() + 1;
            int reached = grass >= current.navigationUnlockBlocks() ? 2 : grass >= current.baseUnlockBlocks() ? 1 : 0;
            next = next.withGrassAndDirtProgress(grass, Math.max(state.baseLevel(), reached));
            if (next.baseLevel() < 2) {
                progress = toward("Base " + BASE_NAMES[next.baseLevel() + 1], grass,
                        next.baseLevel() == 0 ? current.baseUnlockBlocks() : current.navigationUnlockBlocks());
            }
        }
        int tier = material.equals(current.stoneExpansionMaterial()) ? 1
                : material.equals(current.deepslateExpansionMaterial()) ? 2
                : material.equals(current.obsidianExpansionMaterial()) ? 3 : 0;
        if (tier > 0 && next.baseLevel() >= 1) {
            long stone = next.stoneBroken() + (tier == 1 ? 1 : 0);
            long deepslate = next.deepslateBroken() + (tier == 2 ? 1 : 0);
            long obsidian = next.obsidianBroken() + (tier == 3 ? 1 : 0);
            int reached = obsidian >= current.obsidianExpansionBlocks() ? 3
                    : deepslate >= current.deepslateExpansionBlocks() ? 2
                    : stone >= current.stoneExpansionBlocks() ? 1 : 0;
            next = next.withSizeProgress(stone, deepslate, obsidian, Math.max(next.sizeLevel(), reached));
            if (progress.isEmpty() && tier > next.sizeLevel()) {
                progress = switch (tier) {
                    case 1 -> toward("Base Size 1", stone, current.stoneExpansionBlocks());
                    case 2 -> toward("Base Size 2", deepslate, current.deepslateExpansionBlocks());
                    default -> toward("Base Size 3", obsidian, current.obsidianExpansionBlocks());
                };
            }
        }
        if (inBase && !current.cooldownExcludedMaterials().contains(material)) {
            next = teleportProgress(next, next.blocksPlacedInBase(), next.blocksBrokenInBase() + 1);
            if (progress.isEmpty() && next.cooldownLevel() < 4) {
                progress = toward("Teleport Cooldown " + (next.cooldownLevel() + 1), next.blocksBrokenInBase(),
                        cooldownThresholds(current)[next.cooldownLevel()]);
            }
        }
        return update(state, next, progress);
    }

    /** A block placed by the player; only placements inside their base count. */
    ProgressionUpdate observePlacement(PlayerState state, boolean inBase) {
        if (!inBase) return update(state, state, Optional.empty());
        PluginSettings current = settings.current();
        PlayerState next = teleportProgress(state, state.blocksPlacedInBase() + 1, state.blocksBrokenInBase());
        long placed = next.blocksPlacedInBase();
        Optional<ProgressionUpdate.Progress> progress = Optional.empty();
        if (next.baseLevel() < 3) {
            progress = toward("Base III", placed, current.teleportUnlockPlacements());
        } else if (next.warmupLevel() < 3) {
            progress = toward("Teleport Warm-up " + (next.warmupLevel() + 1), placed,
                    warmupThresholds(current)[next.warmupLevel()]);
        }
        return update(state, next, progress);
    }

    /**
     * Base II becomes III at the placement threshold; from Base III the counters give their best
     * warm-up and cooldown tiers, so counts made before Base III apply in the same step.
     */
    private PlayerState teleportProgress(PlayerState state, long placed, long broken) {
        PluginSettings current = settings.current();
        int base = state.baseLevel() == 2 && placed >= current.teleportUnlockPlacements() ? 3 : state.baseLevel();
        int warmup = state.warmupLevel();
        int cooldown = state.cooldownLevel();
        if (base >= 3) {
            warmup = Math.max(warmup, tier(placed, warmupThresholds(current)));
            cooldown = Math.max(cooldown, tier(broken, cooldownThresholds(current)));
        }
        return state.withTeleportProgress(placed, broken, warmup, cooldown, base);
    }

    /** Placements for warm-up levels 1 to 3. */
    private static long[] warmupThresholds(PluginSettings current) {
        return new long[] {current.secondWarmupPlacements(), current.thirdWarmupPlacements(),
                current.instantWarmupPlacements()};
    }

    /** In-base breaks for cooldown levels 1 to 4. */
    private static long[] cooldownThresholds(PluginSettings current) {
        return new long[] {current.firstCooldownBreaks(), current.secondCooldownBreaks(),
                current.thirdCooldownBreaks(), current.instantCooldownBreaks()};
    }

    /** PluginSettings makes the thresholds increase, so the tier is how many the count has reached. */
    private static int tier(long count, long[] thresholds) {
        int tier = 0;
        while (tier < thresholds.length && count >= thresholds[tier]) tier++;
        return tier;
    }

    private static Optional<ProgressionUpdate.Progress> toward(String path, long count, long threshold) {
        return Optional.of(new ProgressionUpdate.Progress(path, count, threshold));
    }

    private static ProgressionUpdate update(
            PlayerState before, PlayerState after, Optional<ProgressionUpdate.Progress> progress) {
        List<String> unlocked = new ArrayList<>();
        for (int level = before.baseLevel() + 1; level <= after.baseLevel(); level++) {
            unlocked.add("Base " + BASE_NAMES[level]);
        }
        if (after.sizeLevel() > before.sizeLevel()) unlocked.add("Base Size " + after.sizeLevel());
        if (after.warmupLevel() > before.warmupLevel()) unlocked.add("Teleport Warm-up " + after.warmupLevel());
        if (after.cooldownLevel() > before.cooldownLevel()) unlocked.add("Teleport Cooldown " + after.cooldownLevel());
        return new ProgressionUpdate(after, false, List.copyOf(unlocked), progress);
    }
}
