/*
 * Unit-tests the rule classes directly, with no server. The cases cover PlayerState's level-gating
 * invariants and its unmodifiable cooldown map, AdminProgressionService's level and progress
 * setters, and the TeleportPolicy and BaseBoundsService tiers. They also cover DurationFormatter
 * output, BaseService relocation timing, and SecondaryProgressionService's response to elytra,
 * placements and breaks. Every test shares one default settings provider, one new player and one
 * fixed instant.
 */
package games.dmg.spigotbase;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** The rules under the jobs: state invariants, level tiers, durations and natural progression. */
class ProgressionRulesTest {
    /**
     * Settings built from an empty map, so every value is a default, and the expected numbers
     * below are those defaults.
     */
    private static final PluginSettingsProvider DEFAULTS = new PluginSettingsProvider(PluginSettings.from(Map.of()));
    private static final PlayerState FRESH = PlayerState.newPlayer(UUID.randomUUID(), "Steve");
    /**
     * A fixed instant, so durations computed against it come out exact.
     */
    private static final Instant NOW = Instant.parse("2026-01-01T00:00:00Z");

    @Test
    void playerStateRefusesWhatItsBaseLevelDoesNotUnlock() {
        // Each line breaks one gate. Size needs Base I, flight levels need Base I, navigation
        // needs Base II, teleport levels need Base III and visitors need Base IV. Flight cannot be
        // enabled at flight level 0, 4 is the highest base, counters cannot be negative and a name
        // cannot be blank.
        assertThrows(IllegalArgumentException.class, () -> FRESH.withSizeProgress(500, 0, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> FRESH.withFlightLevel(1, false));
        assertThrows(IllegalArgumentException.class, () -> FRESH.withBaseLevel(1).withNavigationEnabled(true));
        assertThrows(IllegalArgumentException.class, () -> FRESH.withBaseLevel(4).withFlightEnabled(true));
        assertThrows(IllegalArgumentException.class, () -> FRESH.withBaseLevel(2).withTeleportLevels(0, 1));
        assertThrows(IllegalArgumentException.class, () -> FRESH.withBaseLevel(3).withVisitorsEnabled(true));
        assertThrows(IllegalArgumentException.class, () -> FRESH.withBaseLevel(5));
        assertThrows(IllegalArgumentException.class, () -> FRESH.withProgressCounters(0, 0, 0, 0, -1, 0));
        assertThrows(IllegalArgumentException.class, () -> FRESH.withLatestName(" "));
        // Base IV with the top levels, warm-up 3 and cooldown 4, is the valid upper edge.
        assertDoesNotThrow(() -> FRESH.withBaseLevel(4).withVisitorsEnabled(true).withTeleportLevels(3, 4));
    }

    @Test
    void personalAndVisitorCooldownsClearApart() {
        UUID owner = UUID.randomUUID();
        // One state holds both kinds of cooldown: the personal last-teleport time and a visitor
        // cooldown keyed by the base owner.
        PlayerState state = FRESH.withLastBaseTeleport(NOW).withVisitorCooldown(owner, NOW);
        assertEquals(Optional.of(NOW), state.withoutVisitorCooldowns().lastBaseTeleport());
        // Clearing either kind leaves the other as it was.
        assertEquals(Map.of(owner, NOW), state.withoutPersonalCooldown().visitorCooldownUntil());
        // The map handed out cannot be changed, so a change has to go through the with-methods.
        assertThrows(UnsupportedOperationException.class, () -> state.visitorCooldownUntil().clear());
    }

    @Test
    void adminSetLevelMovesBaseAndTheDependentPathsTogether() {
        AdminProgressionService admin = new AdminProgressionService(DEFAULTS);
        // Setting a path lifts base to the level that path needs, and warm-up needs Base III,
        // giving base 3. A granted flight level also comes with flight enabled.
        PlayerState raised = admin.setLevel(admin.setLevel(FRESH, ProgressionPath.FLIGHT, 2), ProgressionPath.WARMUP, 2);
        assertEquals(List.of(3, 2, 2, true), List.of(raised.baseLevel(), raised.flightLevel(), raised.warmupLevel(),
                raised.flightEnabled()));
        // Lowering base clears every path the new level no longer unlocks: at 2 warm-up goes, and
        // at 0 flight, size and navigation go.
        PlayerState lowered = admin.setLevel(admin.setLevel(raised, ProgressionPath.BASE, 2), ProgressionPath.BASE, 0);
        assertEquals(List.of(0, 0, 0, false), List.of(lowered.flightLevel(), lowered.warmupLevel(),
                lowered.sizeLevel(), lowered.navigationEnabled()));
        // Reaching Base II by admin turns navigation on.
        assertTrue(admin.setLevel(FRESH, ProgressionPath.BASE, 2).navigationEnabled());
        // Cooldown tops out at 4, so 5 is refused.
        assertThrows(IllegalArgumentException.class, () -> admin.setLevel(FRESH, ProgressionPath.COOLDOWN, 5));
    }

    @Test
    void adminSetProgressGivesTheBestTierReachedAndNeverLowers() {
        AdminProgressionService admin = new AdminProgressionService(DEFAULTS);
        PlayerState state = admin.setProgress(FRESH, ProgressCounter.GRASS_DIRT, 500);
        assertEquals(2, state.baseLevel());
        // 2,500 in-base breaks reach cooldown level 2, and base rises to 3 with it.
        state = admin.setProgress(state, ProgressCounter.BASE_BREAKS, 2_500);
        assertEquals(List.of(3, 2), List.of(state.baseLevel(), state.cooldownLevel()));
        // 12,000 placements reach warm-up 3. Cutting breaks back to 0 then keeps cooldown at 2,
        // because setProgress only raises levels.
        state = admin.setProgress(admin.setProgress(state, ProgressCounter.PLACEMENTS, 12_000), ProgressCounter.BASE_BREAKS, 0);
        assertEquals(List.of(3, 2), List.of(state.warmupLevel(), state.cooldownLevel()));
        PlayerState last = state;
        // Negative amounts are refused.
        assertThrows(IllegalArgumentException.class, () -> admin.setProgress(last, ProgressCounter.STONE, -1));
    }

    @Test
    void teleportTiersShortenToInstant() {
        TeleportPolicy policy = new TeleportPolicy(DEFAULTS);
        PlayerState base = FRESH.withBaseLevel(3);
        // Base III is needed for any teleport level. With defaults, warm-up runs 30, 15 and 5
        // seconds, then instant at level 3.
        assertEquals(List.of(30L, 15L, 5L, 0L), IntStream.rangeClosed(0, 3)
                .mapToObj(level -> policy.warmup(base.withTeleportLevels(level, 0)).toSeconds()).toList());
        // Cooldown runs 3h, 2h, 1h and 30m with defaults, then instant at level 4.
        assertEquals(List.of(10_800L, 7_200L, 3_600L, 1_800L, 0L), IntStream.rangeClosed(0, 4)
                .mapToObj(level -> policy.cooldown(base.withTeleportLevels(0, level)).toSeconds()).toList());
    }

    @Test
    void baseBoundsGrowWithSizeAndFlightII() {
        BaseBoundsService bounds = new BaseBoundsService(DEFAULTS);
        PlayerState base = FRESH.withBaseLevel(1);
        // Default radius per size level 0 to 3.
        assertEquals(List.of(10, 25, 75, 150), IntStream.rangeClosed(0, 3)
                .mapToObj(level -> bounds.radius(base.withSizeProgress(0, 0, 0, level))).toList());
        // The vertical range stays 25 at flight 0 and 1, and grows to 100 from flight level 2.
        assertEquals(List.of(25, 25, 100, 100), IntStream.rangeClosed(0, 3)
                .mapToObj(level -> bounds.verticalRange(base.withFlightLevel(level, false))).toList());
    }

    @Test
    void durationsReadShortAndRoundUp() {
        // Zero reads as instant. Zero parts are dropped, as in "3h", and any fraction of a second
        // rounds up: 120.2s reads "2m 1s" and 1ms reads "1s".
        assertEquals("instant", DurationFormatter.friendly(Duration.ZERO));
        assertEquals("45s", DurationFormatter.friendly(Duration.ofSeconds(45)));
        assertEquals("1h 30m", DurationFormatter.friendly(Duration.ofMinutes(90)));
        assertEquals("3h", DurationFormatter.friendly(Duration.ofHours(3)));
        assertEquals("2m 1s", DurationFormatter.friendly(Duration.ofMillis(120_200)));
        assertEquals("1s", DurationFormatter.friendly(Duration.ofMillis(1)));
    }

    @Test
    void relocationCooldownRunsFromTheLastBaseSet() {
        BaseService service = new BaseService(DEFAULTS);
        // No base set yet means no relocation cooldown.
        assertEquals(Optional.empty(), service.relocationRemaining(FRESH, NOW));
        PlayerState set = service.setBase(FRESH.withBaseLevel(1),
                new BaseLocation(UUID.randomUUID(), "world", 0, 64, 0, 0F, 0F), NOW);
        // Setting the base starts the default 24h relocation cooldown, so one hour later 23h
        // remain.
        assertEquals(Optional.of(Duration.ofHours(23)), service.relocationRemaining(set, NOW.plusSeconds(3_600)));
        // At exactly 24h the cooldown has ended, and the result is empty rather than zero.
        assertEquals(Optional.empty(), service.relocationRemaining(set, NOW.plusSeconds(86_400)));
    }

    @Test
    void elytraUnlockFlightFromBaseIAboveTheCurrentLevel() {
        SecondaryProgressionService service = new SecondaryProgressionService(DEFAULTS);
        // At base 0, two elytra unlock nothing.
        assertFalse(service.observeElytraCount(FRESH, 2).unlockedFlightLevel());
        // From Base I, a count of two grants flight level 2 and enables flight.
        ProgressionUpdate update = service.observeElytraCount(FRESH.withBaseLevel(1), 2);
        assertEquals(List.of(true, 2, true), List.of(update.unlockedFlightLevel(), update.player().flightLevel(),
                update.player().flightEnabled()));
        // The same count again reports no unlock, because flight is already at 2.
        assertFalse(service.observeElytraCount(update.player(), 2).unlockedFlightLevel());
    }

    @Test
    void countsMadeBeforeBaseIIIGiveTheirTiersInTheStepThatReachesIt() {
        SecondaryProgressionService service = new SecondaryProgressionService(DEFAULTS);
        // 999 placements and 2,000 in-base breaks counted while still at Base I.
        PlayerState early = FRESH.withBaseLevel(1).withProgressCounters(0, 0, 0, 0, 999, 2_000);
        // The 1,000th placement gives no warm-up yet, because teleport levels need Base III.
        assertEquals(0, service.observePlacement(early, true).player().warmupLevel());
        // At Base II the same placement reaches Base III, and in that same step the counts already
        // held give warm-up 1 and cooldown 2.
        ProgressionUpdate update = service.observePlacement(early.withBaseLevel(2), true);
        assertEquals(List.of("Base III", "Teleport Warm-up 1", "Teleport Cooldown 2"), update.unlocked());
        // Progress points at the next warm-up tier: 1,000 of 2,000 placements.
        assertEquals(Optional.of(new ProgressionUpdate.Progress("Teleport Warm-up 2", 1_000, 2_000)), update.progress());
        // With the flag false, the placement leaves the state equal to what it was, counters
        // included.
        assertEquals(early, service.observePlacement(early, false).player());
    }

    @Test
    void blockBreaksRaiseOnlyTheirOwnPath() {
        // TORCH is listed in lower case and still excludes TORCH from in-base break counting.
        SecondaryProgressionService service = new SecondaryProgressionService(new PluginSettingsProvider(
                PluginSettings.from(Map.of("cooldown-excluded-materials", List.of("torch")))));
        // At base 0 stone counts for nothing, and the state stays equal to the fresh player.
        assertEquals(FRESH, service.observeBreak(FRESH, "STONE", false).player());
        // 999 deepslate breaks at Base I, one short of the next size tier.
        PlayerState base = FRESH.withBaseLevel(1).withSizeProgress(0, 999, 0, 0);
        ProgressionUpdate deepslate = service.observeBreak(base, "DEEPSLATE", false);
        // The 1,000th deepslate break alone reaches Base Size 2, and base level stays 1.
        assertEquals(List.of("Base Size 2"), deepslate.unlocked());
        assertEquals(1, deepslate.player().baseLevel());
        // An excluded block adds no in-base break, while cobblestone adds one.
        assertEquals(0, service.observeBreak(base, "TORCH", true).player().blocksBrokenInBase());
        assertEquals(1, service.observeBreak(base, "COBBLESTONE", true).player().blocksBrokenInBase());
        // The 250th grass or dirt break reaches Base I.
        assertEquals(List.of("Base I"), service.observeBreak(FRESH.withProgressCounters(249, 0, 0, 0, 0, 0), "DIRT", false)
                .unlocked());
    }
}
