/*
 * Drives the whole plugin end to end through StandInHarness. The harness takes text commands for
 * joins, moves, block changes, game modes, ticks and slash commands, and returns the lines that
 * players and the console would see. Each test starts from a new temporary folder with two joined
 * players, then checks the resulting messages, titles, particles, inventories and saved files.
 * Ticks advance scheduled tasks, so warm-ups and repeating checks are timed by counting ticks at
 * 20 a second.
 */
package games.dmg.spigotbase;

import static games.dmg.spigotbase.StandInHarness.assertNotShown;
import static games.dmg.spigotbase.StandInHarness.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, typed as console lines into the stand-in server. */
class SpigotBasePluginTest {
    /**
     * JUnit gives each test a new empty directory as the server folder, so config.yml and
     * players.yml never carry over between tests.
     */
    @TempDir
    File folder;
    StandInHarness server;

    @BeforeEach
    void start() {
        server = new StandInHarness(folder);
        // Both players join before each test, so either can be named in commands; the second
        // player acts as the visitor in visitor tests.
        server.run("join Steve", "join Alex");
    }

    @Test
    void aConfigWithAnUnknownMaterialKeepsThePluginFromEnabling() throws IOException {
        Path config = folder.toPath().resolve("plugins/SpigotBase/config.yml");
        // Turning the DIRT list entry into an unknown name makes material validation fail on the
        // next enable.
        Files.writeString(config, Files.readString(config).replace("- DIRT", "- DIRTT"));
        server.restart();
        // Because enabling failed, the plugin's commands are not registered and /baseprogress is
        // unknown.
        assertShown(server.run("join Steve", "Steve /baseprogress"),
                "[server] Could not enable SpigotBase: DIRTT must identify a block material",
                "[Steve] Unknown command. Type \"/help\" for help.");
    }

    @Test
    void stateIsSavedAtStopAndLoadedAtStart() {
        // A counter that unlocks nothing is written only when the plugin stops.
        server.run("console /baseadmin setlevel Steve base 1", "Steve move 3.5 70 -5.2", "Steve /setbase",
                "Steve break DIRT 9 9 9");
        // Restart stops the plugin, which writes state, then starts it, which reads the state
        // back. The base block is 3,70,-6 because -5.2 floors to -6.
        server.restart();
        assertShown(server.run("console /baseadmin progress Steve"),
                "[console] Levels: base=1 size=0 flight=0 warmup=0 cooldown=0",
                "[console] Grass/dirt=1 stone=0 deepslate=0 obsidian=0",
                "[console] Base: world 3,70,-6");
    }

    @Test
    void setBaseNeedsBaseIAndThenWaitsOutTheRelocationCooldown() {
        assertShown(server.run("Steve /setbase"),
                "[Steve] Base I is locked. Break grass blocks or dirt to unlock it.");
        server.run("console /baseadmin setlevel Steve base 1", "Steve move 3.5 70 -5.2");
        // The second /setbase comes straight after the first and is held by the 24h default
        // relocation cooldown.
        assertShown(server.run("Steve /setbase", "Steve /setbase"),
                "[Steve] Base set at 3, 70, -6.", "[Steve] You can move your base again in 24h.");
    }

    @Test
    void baseTeleportsToTheBaseCentreAfterTheWarmupThenCoolsDown() {
        // Base III with warm-up level 0 leaves the default 30s warm-up.
        server.run("console /baseadmin setlevel Steve base 3");
        assertShown(server.run("Steve /base"), "[Steve] Set your base with /setbase first.");
        server.run("Steve move 3.5 70 -5.2", "Steve /setbase", "Steve move 40 70 40");
        // 30s is 600 ticks, and 599 stops one tick short, so the next single tick completes the
        // teleport.
        assertShown(server.run("Steve /base", "tick 599"), "[Steve] Teleporting to your base in 30s. Do not move.");
        // Arrival is the base block's centre, x and z plus 0.5, and a second /base then meets the
        // 3h default cooldown.
        assertShown(server.run("tick", "Steve /base"),
                "[Steve] teleported to world 3.50, 70.00, -5.50 yaw 0.0 pitch 0.0",
                "[Steve] You can teleport to your base again in 3h.");
    }

    @Test
    void baseUpgradeTakesTheDiamondsAndUnlocksVisitors() {
        server.run("console /baseadmin setlevel Steve base 3", "Steve give DIAMOND 200");
        // From Base III the upgrade takes 128 diamonds, leaving 200 - 128 = 72, and it turns
        // visitor access on.
        assertShown(server.run("Steve /base upgrade", "console /baseadmin progress Steve"),
                "[Steve] title: Base IV Unlocked | Visitors may now teleport to your base",
                "[console] Toggles: navigation=true flight=false bossbar=true visitors=true");
        assertEquals(72, diamonds());
        assertShown(server.run("Steve /base upgrade"), "[Steve] Base IV is already unlocked.");
    }

    @Test
    void baseUpgradeIsRefusedWithoutEnoughDiamonds() {
        server.run("console /baseadmin setlevel Steve base 2", "Steve give DIAMOND 127");
        // Below Base III the refusal names Base III, whatever diamonds are held.
        assertShown(server.run("Steve /base upgrade"), "[Steve] You must unlock Base III before purchasing Base IV.");
        server.run("console /baseadmin setlevel Steve base 3");
        // 127 diamonds is one short of 128, so both level and inventory stay unchanged.
        assertShown(server.run("Steve /base upgrade", "console /baseadmin progress Steve"),
                "[Steve] Base IV costs 128 diamond.", "[console] Levels: base=3 size=0 flight=0 warmup=0 cooldown=0");
        assertEquals(127, diamonds());
    }

    @Test
    void aFailedSaveOfTheUpgradeRestoresTheDiamondsAndTheLevel() throws IOException {
        server.run("console /baseadmin setlevel Steve base 3", "Steve give DIAMOND 130");
        // A folder where the file should be makes every write fail.
        Path players = folder.toPath().resolve("plugins/SpigotBase/players.yml");
        Files.delete(players);
        Files.createDirectory(players);
        // The save fails, so the upgrade is rolled back: the diamonds return to 130 and base stays
        // at 3.
        assertShown(server.run("Steve /base upgrade", "console /baseadmin progress Steve"),
                "[Steve] The upgrade could not be saved; your diamonds were restored.",
                "[console] Levels: base=3 size=0 flight=0 warmup=0 cooldown=0");
        assertEquals(130, diamonds());
    }

    @Test
    void navigationDrawsATrailTowardTheBase() {
        server.run("console /baseadmin setlevel Steve base 1");
        // Navigation is locked at Base I.
        assertShown(server.run("Steve /basenavigation"), "[Steve] Base II navigation is still locked.");
        server.run("console /baseadmin setlevel Steve base 2");
        // At Base II navigation cannot be turned on before a base is set.
        assertShown(server.run("Steve /basenavigation on"), "[Steve] Set your base before enabling navigation.");
        // The base is set at the join spot 0,64,0, and the player then stands 10 blocks away along
        // x with navigation off.
        server.run("Steve /setbase", "Steve /basenavigation off", "Steve move 10.5 64 0.5");
        // With navigation off, 20 ticks draw nothing.
        assertNotShown(server.run("tick 20"), "particle");
        List<String> trail = server.run("Steve /basenavigation on", "tick 20");
        assertShown(trail, "[Steve] Base navigation is now on.",
                "[Steve] particle END_ROD at world 9.50, 64.15, 0.50",
                "[Steve] particle END_ROD at world 5.50, 64.15, 0.50");
        // Five particles are drawn in 20 ticks, two of them checked by position, starting one
        // block from the player toward the base centre at 0.15 above foot height.
        assertEquals(5, trail.stream().filter(line -> line.contains("particle")).count());
    }

    @Test
    void flightIsGivenNearTheBaseAndTakenBeyondIt() {
        // Flight is locked with no flight level.
        assertShown(server.run("Steve /baseflight"), "[Steve] Base flight is still locked.");
        // Setting flight 1 lets /setbase work, so base is at least I, and the base goes where the
        // player stands.
        server.run("console /baseadmin setlevel Steve flight 1", "Steve /setbase");
        // Flight is checked on ticks, and inside the base it is granted.
        assertShown(server.run("tick 10"), "[Steve] flight allowed");
        // 12 blocks out, past the default radius of 10, only a warning title shows; at 16 flight
        // is taken, so the cut-off lies between 12 and 16.
        assertShown(server.run("Steve move 12.5 64 0.5", "tick 10"),
                "[Steve] title: Leaving Your Base | Turn back before base flight ends");
        assertShown(server.run("Steve move 16.5 64 0.5", "tick 10"), "[Steve] flight taken");
        assertShown(server.run("Steve move 0.5 64 0.5", "tick 10"), "[Steve] flight allowed");
        // Turning the toggle off removes flight that was granted.
        assertShown(server.run("Steve /baseflight off", "tick 10"),
                "[Steve] flight taken", "[Steve] Base flight is now off.");
        assertShown(server.run("Steve /baseflight on", "tick 10"), "[Steve] flight allowed");
        // Stopping the server takes back the flight the plugin granted.
        assertShown(server.stop(), "[Steve] flight taken");
    }

    @Test
    void holdingTwoElytraUnlocksFlightII() {
        // One elytra given and one placed in the chest slot make a count of two, which unlocks
        // Flight II at Base I.
        server.run("console /baseadmin setlevel Steve base 1", "Steve give ELYTRA 1", "Steve chest ELYTRA");
        assertShown(server.run("tick 10", "console /baseadmin progress Steve"),
                "[Steve] title: Base Flight II Unlocked | Use /baseflight to toggle flight",
                "[console] Levels: base=1 size=0 flight=2 warmup=0 cooldown=0");
    }

    @Test
    void visitorsTogglesOnlyAtBaseIV() {
        server.run("console /baseadmin setlevel Steve base 3");
        assertShown(server.run("Steve /basevisitors"), "[Steve] Base IV visitor access is still locked.");
        server.run("console /baseadmin setlevel Steve base 4");
        // With no argument the toggle flips, and Base IV starts with visitors on, so it turns off.
        // An unknown word prints usage, and upper-case ON still sets it.
        assertShown(server.run("Steve /basevisitors", "Steve /basevisitors maybe", "Steve /basevisitors ON"),
                "[Steve] Visitor teleports are now off.", "[Steve] Usage: /basevisitors [on|off]",
                "[Steve] Visitor teleports are now on.");
    }

    @Test
    void aVisitorReachesAnOpenBaseIVBaseThenCoolsDown() {
        server.run("console /baseadmin setlevel Steve base 4", "Steve move 3.5 70 -5.2", "Steve /setbase");
        // A missing name prints usage, and an unknown name is reported.
        assertShown(server.run("Alex /basevisit", "Alex /basevisit Nobody"),
                "[Alex] Usage: /basevisit <player>", "[Alex] No player named Nobody is known.");
        // Name lookup ignores case. The visitor waits the default 30s warm-up, 600 ticks, and
        // lands on the owner's base centre.
        assertShown(server.run("Alex /basevisit steve", "tick 600"),
                "[Alex] Teleporting to Steve's base in 30s. Do not move.",
                "[Alex] teleported to world 3.50, 70.00, -5.50 yaw 0.0 pitch 0.0");
        // Right after a visit, a visit to the same owner meets the 3h default visitor cooldown.
        assertShown(server.run("Alex /basevisit Steve"), "[Alex] You can visit Steve's base again in 3h.");
        // With the visitor cooldown cleared, only the owner's closed setting can cause the refusal
        // below.
        server.run("Steve /basevisitors off", "console /baseadmin clearcooldown Alex visitor");
        assertShown(server.run("Alex /basevisit Steve"), "[Alex] Steve's base is not open to visitors.");
        // Reopening admits the visitor again.
        assertShown(server.run("Steve /basevisitors on", "Alex /basevisit Steve"),
                "[Alex] Teleporting to Steve's base in 30s. Do not move.");
    }

    @Test
    void progressReportAndItsBossBarToggle() {
        // A new player is at Base 0 of 4, needing 250 grass or dirt, and at cooldown 0 of 4, at 3h
        // with 1000 breaks needed.
        assertShown(server.run("Steve /baseprogress"),
                "[Steve] Base 0/4: 0/250 grass or dirt → /setbase",
                "[Steve] Teleport Cooldown 0/4: 3h; 0/1000");
        // The bossbar word flips the setting, which starts on.
        assertShown(server.run("Steve /baseprogress bossbar"), "[Steve] Automatic progress boss bars are now off.");
        // With the setting off, a break shows no bar.
        assertNotShown(server.run("Steve break DIRT 0 63 0"), "bossbar");
        // The word is read in any case. The second dirt break shows 2 of 250, which is 0.8% and is
        // shown as 1%.
        assertShown(server.run("Steve /baseprogress BOSSBAR", "Steve break DIRT 0 63 0"),
                "[Steve] bossbar: Base I: 2/250 (1%)");
    }

    @Test
    void breakingAndPlacingBlocksClimbsEveryPath() {
        // Lowered thresholds let each tier be reached with one to three blocks, and they apply
        // without a restart.
        server.run("console /baseadmin config base-unlock-blocks 1", "console /baseadmin config navigation-unlock-blocks 2",
                "console /baseadmin config stone-expansion-blocks 1", "console /baseadmin config teleport-unlock-placements 2",
                "console /baseadmin config second-warmup-placements 3", "console /baseadmin config first-cooldown-breaks 1");
        // One grass block gives Base I, and one stone break anywhere gives Size 1 at threshold 1.
        assertShown(server.run("Steve break GRASS_BLOCK 50 63 50", "Steve /setbase", "Steve break STONE 50 0 50"),
                "[Steve] title: Base I Unlocked | See /baseprogress for the next step",
                "[Steve] title: Base Size 1 Unlocked | See /baseprogress for the next step");
        // A dirt block inside the base gives Base II and counts an in-base break before Base III.
        assertShown(server.run("Steve break DIRT 1 64 1", "Steve place TORCH 1 64 1"),
                "[Steve] title: Base II Unlocked | See /baseprogress for the next step",
                "[Steve] bossbar: Base III: 1/2 (50%)");
        // The 2nd placement reaches Base III and the 3rd reaches warm-up 1 at threshold 3. The
        // earlier in-base break meets first-cooldown-breaks 1, so cooldown 1 follows once Base III
        // is reached. The report then counts toward warm-up 2 at its default of 2000.
        assertShown(server.run("Steve place TORCH 1 64 1", "Steve place TORCH 1 64 1", "Steve /baseprogress"),
                "[Steve] title: Base III Unlocked | See /baseprogress for the next step",
                "[Steve] title: Teleport Cooldown 1 Unlocked | See /baseprogress for the next step",
                "[Steve] title: Teleport Warm-up 1 Unlocked | See /baseprogress for the next step",
                "[Steve] Teleport Warm-up 1/3: 15s; 3/2000");
        // After 60 ticks the boss bar is hidden.
        assertShown(server.run("tick 60"), "[Steve] bossbar hidden: Teleport Warm-up 2: 3/2000");
    }

    @Test
    void onlySurvivalBlocksInsideTheBaseCountAsInBase() {
        // Adds the nether world used by the move below.
        server.run("console /baseadmin setlevel Steve base 1", "Steve /setbase", "world nether");
        // Only one of these placements ends up counted. The rest fall outside the horizontal or
        // vertical bounds, in another world, or in creative mode.
        server.run("Steve place TORCH 10 64 0", "Steve place TORCH 8 64 8", "Steve place TORCH 0 90 0",
                "Steve move 0.5 64 0.5 nether", "Steve place TORCH 0 64 0", "Steve gamemode creative",
                "Steve move 0.5 64 0.5 world", "Steve place TORCH 0 64 0", "Steve break DIRT 0 64 0");
        // As a protection plugin does: the break is cancelled, so the block stays and nothing counts.
        server.plugin().getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void protect(BlockBreakEvent event) {
                event.setCancelled(true);
            }
        }, server.plugin());
        // Back in survival, the cancelled break adds neither grass or dirt nor an in-base break.
        server.run("Steve gamemode survival", "Steve break DIRT 0 64 0");
        assertShown(server.run("console /baseadmin progress Steve"),
                "[console] Grass/dirt=0 stone=0 deepslate=0 obsidian=0", "[console] In-base placements=1 breaks=0");
    }

    @Test
    void aPendingTeleportAllowsNoSecondAndEndsWhenThePlayerMoves() {
        // A 30s warm-up starts 30 blocks from the base.
        server.run("console /baseadmin setlevel Steve base 3", "Steve /setbase", "Steve move 30.5 64 0.5", "Steve /base");
        // A second /base while one is pending is refused, and a 0.4 step within the same block
        // does not cancel it.
        assertShown(server.run("Steve /base", "Steve move 30.9 64 0.9", "tick 20"), "[Steve] A teleport is already pending.");
        // A step into another block cancels the teleport on the next tick.
        assertShown(server.run("Steve move 31.5 64 0.5", "tick"), "[Steve] Teleport cancelled because you moved.");
        // Even after the full 600 ticks no teleport happens.
        assertNotShown(server.run("tick 600"), "teleported");
    }

    @Test
    void adminProgressShowsAPlayersState() {
        // A player without admin permission is refused.
        assertShown(server.run("Steve /baseadmin progress Steve"),
                "[Steve] You do not have permission to administer Spigot Base.");
        // After op, names match in any case, and a known player with no base shows "not set"; an
        // unknown name is reported.
        assertShown(server.run("Steve op", "Steve /baseadmin progress alex", "Steve /baseadmin progress Nobody"),
                "[Steve] === Alex Base Progress ===", "[Steve] Base: not set",
                "[Steve] That player is not online or previously known.");
    }

    @Test
    void adminSetLevelKeepsTheLevelRules() {
        // Warm-up 2 needs Base III, so base rises to 3. Size 4 is above the top level of 3 and
        // changes nothing.
        assertShown(server.run("console /baseadmin setlevel Steve warmup 2", "console /baseadmin setlevel Steve size 4",
                        "console /baseadmin progress Steve"),
                "[console] Set Steve's warmup level to 2.", "[console] size level must be between 0 and 3",
                "[console] Levels: base=3 size=0 flight=0 warmup=2 cooldown=0");
    }

    @Test
    void adminSetProgressRaisesTheLevelsItReaches() {
        // 500 stone reaches Size 1 and lifts base to 1, while a non-integer amount is refused.
        assertShown(server.run("console /baseadmin setprogress Steve stone 500", "console /baseadmin setprogress Steve stone x",
                        "console /baseadmin progress Steve"),
                "[console] Set Steve's stone progress to 500.", "[console] The progress amount must be an integer.",
                "[console] Levels: base=1 size=1 flight=0 warmup=0 cooldown=0");
    }

    @Test
    void adminClearCooldownLetsThePlayerTeleportAgain() {
        // Warm-up 3 is instant, so the first /base teleports at once and starts the 3h cooldown.
        server.run("console /baseadmin setlevel Steve warmup 3", "Steve /setbase", "Steve /base");
        assertShown(server.run("Steve /base"), "[Steve] You can teleport to your base again in 3h.");
        // An unknown scope prints usage, while personal clears the player's own cooldown so /base
        // works again.
        assertShown(server.run("console /baseadmin clearcooldown Steve sometimes", "console /baseadmin clearcooldown Steve personal",
                        "Steve /base"),
                "[console] Usage: /baseadmin clearcooldown <player> [personal|visitor|all]",
                "[Steve] teleported to world 0.50, 64.00, 0.50 yaw 0.0 pitch 0.0");
    }

    @Test
    void adminResetClearsAPathOrEverythingOnConfirm() {
        // 1000 placements and 500 stone raise base to 3 and size to 1.
        server.run("console /baseadmin setprogress Steve placements 1000", "console /baseadmin setprogress Steve stone 500");
        // Resetting warm-up drops its level to 0 and cuts placements to 200, keeping base and
        // size.
        assertShown(server.run("console /baseadmin reset Steve warmup", "console /baseadmin progress Steve"),
                "[console] Levels: base=3 size=1 flight=0 warmup=0 cooldown=0",
                "[console] In-base placements=200 breaks=0");
        // reset all only prints a prompt the first time, and the repeat with confirm clears every
        // level.
        assertShown(server.run("console /baseadmin reset Steve all", "console /baseadmin reset Steve all confirm",
                        "console /baseadmin progress Steve"),
                "[console] Repeat with: /baseadmin reset Steve all confirm",
                "[console] Levels: base=0 size=0 flight=0 warmup=0 cooldown=0");
    }

    @Test
    void adminConfigChecksAndAppliesASettingAtOnce() throws IOException {
        assertShown(server.run("console /baseadmin config base-unlock-blocks 600", "console /baseadmin config nope 1",
                        "console /baseadmin config base-unlock-blocks 2", "Steve break DIRT 9 9 9", "Steve break DIRT 9 9 9",
                        "Steve /setbase"),
                "[console] navigation-unlock-blocks must be at least base-unlock-blocks",
                "[console] Unknown numeric setting: nope", "[Steve] Base set at 0, 64, 0.");
        // The accepted value is written to config.yml exactly once.
        assertEquals(1, Files.readAllLines(folder.toPath().resolve("plugins/SpigotBase/config.yml")).stream()
                .filter(line -> line.equals("base-unlock-blocks: 2")).count());
    }

    @Test
    void theToggleCommandsCompleteOnAndOff() {
        // Completion offers on and off where they start with the typed text, in any case, and
        // offers nothing after a second argument.
        assertShown(server.run("Steve tab /baseflight o", "Steve tab /basenavigation OF", "Steve tab /basevisitors ",
                        "Steve tab /basevisitors on x"),
                "[Steve] tab: on, off", "[Steve] tab: off", "[Steve] tab: ");
    }

    /**
     * Sums diamonds across the storage slots, skipping empty ones.
     */
    private int diamonds() {
        return Arrays.stream(server.player("Steve").getInventory().getStorageContents()).filter(Objects::nonNull)
                .filter(stack -> stack.getType() == Material.DIAMOND).mapToInt(ItemStack::getAmount).sum();
    }
}
