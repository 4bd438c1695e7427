package games.dmg.spigotbase;

import java.util.List;
import java.util.Optional;

/**
 * A player's state after one observation, with what it unlocked (unlock names such as "Base II"
 * for titles) and the counter that moved toward the next level, for the boss bar.
 */
record ProgressionUpdate(
        PlayerState player, boolean unlockedFlightLevel, List<String> unlocked, Optional<Progress> progress) {

    /** A counter against the threshold of the level it leads to. */
    record Progress(String path, long count, long threshold) {
    }
}
