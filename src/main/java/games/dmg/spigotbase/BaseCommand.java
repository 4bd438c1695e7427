/*
 * Handles /base for players. With no arguments it starts a teleport through the teleport manager,
 * and "upgrade" buys Base IV visitor access. A purchase checks eligibility with the visitor
 * policy, counts currency across storage slots, removes the cost and then saves the level change.
 * The storage snapshot taken before removal is written back if saving fails, so currency is not
 * lost without the upgrade. Cost, currency and title timings are read from the current settings at
 * each purchase.
 */
package games.dmg.spigotbase;

import java.io.IOException;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class BaseCommand implements CommandExecutor {
    private final BaseTeleportManager teleportManager;
    private final BaseStateManager stateManager;
    private final VisitorPolicy visitorPolicy;
    private final PluginSettingsProvider settings;

    BaseCommand(BaseTeleportManager teleportManager, BaseStateManager stateManager,
                VisitorPolicy visitorPolicy, PluginSettingsProvider settings) {
        this.teleportManager = teleportManager;
        this.stateManager = stateManager;
        this.visitorPolicy = visitorPolicy;
        this.settings = settings;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are rejected because both actions need a player's location or
        // inventory.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use a base.");
            return true;
        }
        if (args.length == 0) {
            teleportManager.start(player);
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("upgrade")) {
            purchaseVisitorAccess(player);
            return true;
        }
        player.sendMessage(ChatColor.RED + "Usage: /base [upgrade]");
        return true;
    }

    private void purchaseVisitorAccess(Player player) {
        PlayerState state = stateManager.player(player.getUniqueId(), player.getName());
        if (!visitorPolicy.canPurchase(state)) {
            // The reason is chosen from base level: 4 or more means already unlocked, and anything
            // else gets the Base III requirement message.
            player.sendMessage(ChatColor.RED + (state.baseLevel() >= 4
                    ? "Base IV is already unlocked."
                    : "You must unlock Base III before purchasing Base IV."));
            return;
        }
        int cost = settings.current().visitorUnlockDiamondCost();
        // The configured currency name must match a Material constant exactly.
        Material currency = Material.valueOf(settings.current().visitorCurrencyMaterial());
        PlayerInventory inventory = player.getInventory();
        // The whole of storage is compared against the cost. For example, stacks of 40 and 30
        // against a cost of 64 total 70 and pass.
        if (countCurrency(inventory, currency) < cost) {
            player.sendMessage(ChatColor.RED + "Base IV costs " + cost + " "
                    + currency.name().toLowerCase(Locale.ROOT) + ".");
            return;
        }
        // Deep copy taken before removal so a restore brings back the original stacks.
        ItemStack[] snapshot = cloneContents(inventory.getStorageContents());
        removeCurrency(inventory, currency, cost);
        try {
            // The level and visitor toggle change and are persisted in one call. An IOException or
            // runtime failure undoes the currency removal.
            stateManager.updateAndSave(player.getUniqueId(), player.getName(),
                    current -> current.withBaseLevel(4).withVisitorsEnabled(true));
        } catch (IOException | RuntimeException exception) {
            inventory.setStorageContents(snapshot);
            player.sendMessage(ChatColor.RED + "The upgrade could not be saved; your diamonds were restored.");
            return;
        }
        player.sendTitle(ChatColor.GOLD + "Base IV Unlocked",
                ChatColor.YELLOW + "Visitors may now teleport to your base",
                settings.current().titleFadeInTicks(),
                settings.current().titleStayTicks(),
                settings.current().titleFadeOutTicks());
        player.sendMessage(ChatColor.GREEN + "Base IV unlocked for " + cost + " "
                + currency.name().toLowerCase(Locale.ROOT) + ".");
    }

    private static int countCurrency(PlayerInventory inventory, Material currency) {
        int total = 0;
        for (ItemStack stack : inventory.getStorageContents()) {
            if (stack != null && stack.getType() == currency) total += stack.getAmount();
        }
        return total;
    }

    /**
     * Walks the slots in order, taking from each matching stack until nothing remains, then writes
     * the whole array back at once. For example, a cost of 64 against stacks of 40 and 30 empties
     * the first slot and leaves 6 in the second.
     */
    private static void removeCurrency(PlayerInventory inventory, Material currency, int remaining) {
        ItemStack[] contents = inventory.getStorageContents();
        for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
            ItemStack stack = contents[slot];
            if (stack == null || stack.getType() != currency) continue;
            int removed = Math.min(remaining, stack.getAmount());
            remaining -= removed;
            int count = stack.getAmount() - removed;
            // An emptied slot is set to null rather than holding a zero-sized stack.
            if (count == 0) {
                contents[slot] = null;
            } else {
                // A reduced stack is written as a clone, so the ItemStack object that was read is
                // not modified.
                ItemStack updated = stack.clone();
                updated.setAmount(count);
                contents[slot] = updated;
            }
        }
        inventory.setStorageContents(contents);
    }

    /**
     * Clones each stack and keeps null slots null, so the snapshot holds its own copies.
     */
    private static ItemStack[] cloneContents(ItemStack[] contents) {
        ItemStack[] snapshot = new ItemStack[contents.length];
        for (int slot = 0; slot < contents.length; slot++) {
            snapshot[slot] = contents[slot] == null ? null : contents[slot].clone();
        }
        return snapshot;
    }
}
