/*
 * Builds every service once in onEnable and hands it to the commands, the event listener and two
 * repeating tasks. All of them share one PluginSettingsProvider and one BaseStateManager, so
 * settings changes and state changes reach each user. onDisable removes granted flight, cancels
 * pending teleports and saves, in that order.
 */
package games.dmg.spigotbase;

import java.io.File;
import java.time.Clock;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

/** Creates each service once and hands it to the commands, listener and tasks that use it. */
public final class SpigotBasePlugin extends JavaPlugin {
    private BaseStateManager stateManager;
    private BaseFlightController flightController;
    private BaseTeleportManager teleportManager;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet.
        saveDefaultConfig();
        // A bad config throws here, so the server does not enable the plugin and reports why.
        PluginSettingsProvider settings = new PluginSettingsProvider(
                PluginSettingsValidator.validateMaterials(PluginSettings.from(getConfig().getValues(false))));
        stateManager = new BaseStateManager(new File(getDataFolder(), "players.yml"), getLogger());
        // Loaded before any command, listener or task is registered, so each of them sees the
        // stored states.
        stateManager.load();
        BaseBoundsService boundsService = new BaseBoundsService(settings);
        SecondaryProgressionService progressionService = new SecondaryProgressionService(settings);
        // One instance serves both the teleport manager and /base.
        VisitorPolicy visitorPolicy = new VisitorPolicy();
        teleportManager = new BaseTeleportManager(
                this, stateManager, new TeleportPolicy(settings), visitorPolicy, Clock.systemUTC());
        flightController = new BaseFlightController(
                getServer(), stateManager, progressionService, boundsService, settings);

        // Each name must be declared in plugin.yml, or getCommand returns null in register.
        register("setbase", new SetBaseCommand(stateManager, new BaseService(settings), Clock.systemUTC()));
        register("base", new BaseCommand(teleportManager, stateManager, visitorPolicy, settings));
        register("basevisit", new BaseVisitCommand(teleportManager));
        register("basenavigation", new BaseNavigationCommand(stateManager));
        register("baseflight", new BaseFlightCommand(stateManager, flightController));
        register("basevisitors", new BaseVisitorsCommand(stateManager));
        register("baseprogress", new BaseProgressCommand(stateManager, settings));
        register("baseadmin", new BaseAdminCommand(
                this, stateManager, new AdminProgressionService(settings), settings));
        getServer().getPluginManager().registerEvents(new BlockProgressionListener(
                this, stateManager, progressionService, boundsService, settings), this);
        // 20 ticks is about once a second, with the first run after the same delay.
        getServer().getScheduler().runTaskTimer(
                this, new BaseNavigationController(getServer(), stateManager, settings), 20L, 20L);
        // Flight is checked twice as often as navigation.
        getServer().getScheduler().runTaskTimer(this, flightController, 10L, 10L);
    }

    @Override
    public void onDisable() {
        // Teleports are cancelled before the final save, so no arrival changes state after it.
        flightController.removeAllGrantedFlight();
        teleportManager.cancelAll();
        stateManager.saveIfDirty();
    }

    private void register(String name, CommandExecutor executor) {
        getCommand(name).setExecutor(executor);
        // Executors that also implement TabCompleter serve tab completion for the same command.
        if (executor instanceof TabCompleter completer) getCommand(name).setTabCompleter(completer);
    }
}
