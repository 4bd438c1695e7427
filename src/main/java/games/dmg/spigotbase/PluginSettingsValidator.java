/*
 * Cross-checks the normalized material names in a settings record against Bukkit's Material list
 * and returns the same record when all of them pass, so the call can wrap a construction
 * expression. The base unlock and expansion materials must be blocks. The first bad name stops the
 * check with an IllegalArgumentException.
 */
package games.dmg.spigotbase;

import java.util.stream.Stream;

import org.bukkit.Material;

/** Checks the configured material names against Bukkit's materials. */
final class PluginSettingsValidator {
    private PluginSettingsValidator() {}

    static PluginSettings validateMaterials(final PluginSettings settings) {
        Stream.concat(settings.baseUnlockMaterials().stream(), Stream.of(
                        settings.stoneExpansionMaterial(),
                        settings.deepslateExpansionMaterial(),
                        settings.obsidianExpansionMaterial()))
                .forEach(name -> {
                    final Material material = Material.matchMaterial(name);
                    if (material == null || !material.isBlock()) {
                        throw new IllegalArgumentException(name + " must identify a block material");
                    }
                });
        // Excluded materials only need to be known, so materials that are not blocks are accepted
        // here.
        for (final String name : settings.cooldownExcludedMaterials()) {
            if (Material.matchMaterial(name) == null) {
                throw new IllegalArgumentException(name + " is not a known material");
            }
        }
        final Material currency = Material.matchMaterial(settings.visitorCurrencyMaterial());
        // The currency may be an item as well as a block, but air is refused.
        if (currency == null || currency.isAir()) {
            throw new IllegalArgumentException("visitor-currency-material is invalid");
        }
        return settings;
    }
}
