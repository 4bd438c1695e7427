/*
 * Keeps every player's state in a map keyed by player id, filled from the YAML file by load and
 * written back whole by save. Callers read through player, which also creates new players and
 * records name changes, and change state through update or updateAndSave, which store the
 * operator's result in place of the old state. A dirty flag marks changes since the last
 * successful write, so saveIfDirty writes only when needed and logs a failure instead of throwing.
 * toMap and fromMap convert between a state and its nested map, and their keys must match.
 */
package games.dmg.spigotbase;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/** Every player's state, kept in memory and saved to players.yml as a list with one entry a player. */
final class BaseStateManager {
    private final File file;
    private final Logger logger;
    /**
     * One entry per player id; load and player add entries, and nothing in this class removes
     * them.
     */
    private final Map<UUID, PlayerState> states = new HashMap<>();
    /**
     * Set by every change and cleared only after a write succeeds, so a failed write is tried
     * again by the next saveIfDirty.
     */
    private boolean dirty;

    BaseStateManager(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    void load() {
        // getList returns null when the file holds no players list, and the map is then left
        // empty; a damaged entry throws out of load.
        List<?> players = YamlConfiguration.loadConfiguration(file).getList("players");
        if (players == null) return;
        for (Object entry : players) {
            PlayerState state = fromMap((Map<?, ?>) entry);
            // A later entry with the same id replaces an earlier one.
            states.put(state.playerId(), state);
        }
    }

    /** The stored state, or a new player that is stored; a changed name is recorded. */
    PlayerState player(UUID playerId, String name) {
        PlayerState state = states.get(playerId);
        // With the same name the stored state comes back untouched and dirty is not set, so a
        // plain lookup causes no write.
        if (state != null && state.latestName().equals(name)) return state;
        // A known player seen under a new name keeps their levels and base and only gets the new
        // name.
        state = state == null ? PlayerState.newPlayer(playerId, name) : state.withLatestName(name);
        states.put(playerId, state);
        dirty = true;
        return state;
    }

    PlayerState update(UUID playerId, String name, UnaryOperator<PlayerState> operator) {
        // player runs first, so an unknown player is created before the operator sees it, and a
        // name change is stored along with the operator's change.
        PlayerState updated = operator.apply(player(playerId, name));
        states.put(playerId, updated);
        // Set even when the operator returns the same state.
        dirty = true;
        return updated;
    }

    /** Writes at once; when writing fails the previous state is put back before the exception goes on. */
    PlayerState updateAndSave(UUID playerId, String name, UnaryOperator<PlayerState> operator) throws IOException {
        // previous is taken after player has stored any new or renamed state, so a rollback
        // returns to that state, not to the one before the call.
        PlayerState previous = player(playerId, name);
        PlayerState updated = update(playerId, name, operator);
        try {
            save();
        } catch (IOException exception) {
            // dirty stays set because save threw before clearing it.
            states.put(playerId, previous);
            throw exception;
        }
        return updated;
    }

    void saveIfDirty() {
        if (!dirty) return;
        try {
            save();
        } catch (IOException exception) {
            // The flag stays set, so the next call tries the write again.
            logger.log(Level.WARNING, "Could not save " + file, exception);
        }
    }

    Optional<PlayerState> findByName(String name) {
        // Matching ignores case; HashMap order is unspecified, so when two names differ only in
        // case, which state is found is not fixed.
        return states.values().stream().filter(state -> state.latestName().equalsIgnoreCase(name)).findFirst();
    }

    private void save() throws IOException {
        // A fresh configuration holds only the current map, so each save rewrites the whole file.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("players", states.values().stream().map(BaseStateManager::toMap).toList());
        yaml.save(file);
        dirty = false;
    }

    private static Map<String, Object> toMap(PlayerState state) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", state.playerId().toString());
        map.put("name", state.latestName());
        // No base key is written when there is no base, and fromMap reads its absence as an empty
        // Optional; yaw and pitch are stored as doubles and narrowed back with floatValue.
        state.base().ifPresent(base -> map.put("base", Map.of(
                "world-id", base.worldId().toString(), "world", base.worldName(),
                "x", base.x(), "y", base.y(), "z", base.z(),
                "yaw", (double) base.yaw(), "pitch", (double) base.pitch())));
        map.put("levels", Map.of("base", state.baseLevel(), "size", state.sizeLevel(), "flight", state.flightLevel(),
                "warmup", state.warmupLevel(), "cooldown", state.cooldownLevel()));
        map.put("counters", Map.of("grass-and-dirt", state.grassAndDirtBroken(), "stone", state.stoneBroken(),
                "deepslate", state.deepslateBroken(), "obsidian", state.obsidianBroken(),
                "placed-in-base", state.blocksPlacedInBase(), "broken-in-base", state.blocksBrokenInBase()));
        map.put("toggles", Map.of("navigation", state.navigationEnabled(), "flight", state.flightEnabled(),
                "bossbar", state.bossBarEnabled(), "visitors", state.visitorsEnabled()));
        // Instant.toString gives ISO-8601 text, which Instant.parse in fromMap reads back.
        state.lastBaseSet().ifPresent(time -> map.put("last-base-set", time.toString()));
        state.lastBaseTeleport().ifPresent(time -> map.put("last-base-teleport", time.toString()));
        Map<String, String> cooldowns = new LinkedHashMap<>();
        state.visitorCooldownUntil().forEach((owner, until) -> cooldowns.put(owner.toString(), until.toString()));
        // Written even when empty, because fromMap reads this key without a null check.
        map.put("visitor-cooldowns", cooldowns);
        return map;
    }

    /** The PlayerState constructor checks what is read, so a damaged entry fails loudly. */
    private static PlayerState fromMap(Map<?, ?> map) {
        // A missing base key gives an empty Optional instead of a failure.
        Optional<BaseLocation> base = Optional.ofNullable((Map<?, ?>) map.get("base")).map(entry -> new BaseLocation(
                UUID.fromString((String) entry.get("world-id")), (String) entry.get("world"),
                number(entry.get("x")).intValue(), number(entry.get("y")).intValue(), number(entry.get("z")).intValue(),
                number(entry.get("yaw")).floatValue(), number(entry.get("pitch")).floatValue()));
        Map<?, ?> levels = (Map<?, ?>) map.get("levels");
        Map<?, ?> counters = (Map<?, ?>) map.get("counters");
        Map<?, ?> toggles = (Map<?, ?>) map.get("toggles");
        Map<UUID, Instant> cooldowns = new HashMap<>();
        ((Map<?, ?>) map.get("visitor-cooldowns")).forEach((owner, until) ->
                cooldowns.put(UUID.fromString((String) owner), Instant.parse((String) until)));
        // Arguments are positional and must stay in the order of the PlayerState constructor.
        return new PlayerState(
                UUID.fromString((String) map.get("id")),
                (String) map.get("name"),
                base,
                number(levels.get("base")).intValue(),
                number(levels.get("size")).intValue(),
                number(levels.get("flight")).intValue(),
                number(levels.get("warmup")).intValue(),
                number(levels.get("cooldown")).intValue(),
                number(counters.get("grass-and-dirt")).longValue(),
                number(counters.get("stone")).longValue(),
                number(counters.get("deepslate")).longValue(),
                number(counters.get("obsidian")).longValue(),
                number(counters.get("placed-in-base")).longValue(),
                number(counters.get("broken-in-base")).longValue(),
                (Boolean) toggles.get("navigation"),
                (Boolean) toggles.get("flight"),
                (Boolean) toggles.get("bossbar"),
                (Boolean) toggles.get("visitors"),
                Optional.ofNullable((String) map.get("last-base-set")).map(Instant::parse),
                Optional.ofNullable((String) map.get("last-base-teleport")).map(Instant::parse),
                cooldowns);
    }

    /**
     * YAML numbers can come back as Integer, Long or Double, so callers cast to Number and convert
     * to the width they need.
     */
    private static Number number(Object value) {
        return (Number) value;
    }
}
