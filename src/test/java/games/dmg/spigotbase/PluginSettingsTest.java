/*
 * Checks that PluginSettings.from turns a raw key-value map into settings, filling absent keys
 * with defaults and normalizing material names. It also checks that from throws
 * IllegalArgumentException for values of the wrong type, range or relation to other keys. A second
 * step, PluginSettingsValidator.validateMaterials, then refuses names that are not the kind of
 * material a key needs.
 */
package games.dmg.spigotbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Settings from config.yml: defaults, normal forms and the rules that refuse a config. */
class PluginSettingsTest {
    @Test
    void missingKeysTakeDefaultsAndNamesAreNormalized() {
        // Names that differ only by padding or case collapse into one upper-case entry. The double
        // 5.0 has no fraction, so it is taken as the integer 5, unlike 5.5 below.
        PluginSettings settings = PluginSettings.from(Map.of(
                "base-unlock-materials", List.of(" dirt ", "DIRT"), "initial-radius", 5.0, "visitor-currency-material", "emerald"));
        assertEquals(Set.of("DIRT"), settings.baseUnlockMaterials());
        // base-unlock-blocks is absent from the map, so it comes back as its default of 250.
        assertEquals(List.of(5, 250, "EMERALD"), List.of(settings.initialRadius(), settings.baseUnlockBlocks(),
                settings.visitorCurrencyMaterial()));
    }

    @Test
    void valuesThatBreakTheirRulesAreRefused() {
        // Each map holds one bad key, so the throw can only come from that key. The cases are
        // numbers out of order with the defaults of related keys, a string or fraction where an
        // integer goes, a long beyond int range, a scalar or empty list where a list goes, a zero
        // tick count and a blank material name.
        List<Map<String, Object>> refused = List.of(
                Map.of("navigation-unlock-blocks", 100),
                Map.of("first-expanded-radius", 100),
                Map.of("initial-radius", "10"),
                Map.of("initial-radius", 5.5),
                Map.of("base-unlock-blocks", 3_000_000_000L),
                Map.of("base-unlock-materials", "DIRT"),
                Map.of("base-unlock-materials", List.of()),
                Map.of("second-warmup-seconds", 30),
                Map.of("fourth-teleport-cooldown-seconds", 3_600),
                Map.of("second-cooldown-breaks", 1_000),
                Map.of("title-stay-ticks", 0),
                Map.of("stone-expansion-material", " "));
        for (Map<String, Object> values : refused) {
            // The message supplier prints the map, so a failure names the case that was not
            // refused.
            assertThrows(IllegalArgumentException.class, () -> PluginSettings.from(values), values::toString);
        }
    }

    @Test
    void validatorWantsBlocksToBreakKnownExclusionsAndAPayableCurrency() {
        // The exclusion list accepts a known item that is not a block, and returns it upper-cased.
        assertEquals(List.of("ELYTRA"), List.copyOf(PluginSettingsValidator.validateMaterials(PluginSettings.from(
                Map.of("cooldown-excluded-materials", List.of("elytra")))).cooldownExcludedMaterials()));
        // Refused: a material not accepted for stone expansion, one unknown name among valid block
        // names, an unknown exclusion, and AIR as the currency.
        List<Map<String, Object>> refused = List.of(
                Map.of("stone-expansion-material", "DIAMOND"),
                Map.of("base-unlock-materials", List.of("DIRT", "NOT_A_BLOCK")),
                Map.of("cooldown-excluded-materials", List.of("NOTHING")),
                Map.of("visitor-currency-material", "AIR"));
        for (Map<String, Object> values : refused) {
            assertThrows(IllegalArgumentException.class,
                    () -> PluginSettingsValidator.validateMaterials(PluginSettings.from(values)), values::toString);
        }
    }
}
