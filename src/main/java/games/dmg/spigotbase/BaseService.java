package games.dmg.spigotbase;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

/** Setting a base, and the cooldown before it may move again. */
final class BaseService {
    private final PluginSettingsProvider settings;

    BaseService(PluginSettingsProvider settings) {
        this.settings = settings;
    }

    /** Empty when no base was ever set or the cooldown has passed. */
    Optional<Duration> relocationRemaining(PlayerState state, Instant now) {
        return state.lastBaseSet()
                .map(setAt -> Duration.between(now, setAt.plusSeconds(settings.current().relocationCooldownSeconds())))
                .filter(left -> left.compareTo(Duration.ZERO) > 0);
    }

    PlayerState setBase(PlayerState state, BaseLocation base, Instant now) {
        return state.withBase(base, now);
    }
}
