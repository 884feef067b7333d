/*
 * Runs the daily-reward plugin's lifecycle. On enable it reads config.yml, rewards.yml and a
 * language file, and applies them into the shared configuration fields, clock and streak
 * calculator. It then opens the database, builds the repository and services, registers listeners
 * and the Brigadier command, and starts loading data for players already online. The database
 * settings come from the applied configuration, so the files must be applied before the database
 * is opened. Reloads read the files off the main thread but replace the shared fields on it, and
 * other components read those fields through the accessors. On disable it closes the plugin's
 * menus, waits for database tasks, saves undelivered claims and only then closes the database.
 */
package dev.belvonia;

import dev.belvonia.command.BelvoNiaCommand;
import dev.belvonia.command.Permissions;
import dev.belvonia.config.PluginConfig;
import dev.belvonia.config.YamlFiles;
import dev.belvonia.cooldown.CooldownManager;
import dev.belvonia.gui.Menu;
import dev.belvonia.gui.MenuListener;
import dev.belvonia.message.Language;
import dev.belvonia.message.LanguageFiles;
import dev.belvonia.message.Messages;
import dev.belvonia.player.AdminService;
import dev.belvonia.player.ClaimService;
import dev.belvonia.player.PlayerDataCache;
import dev.belvonia.player.PlayerDataListener;
import dev.belvonia.reward.DayRewards;
import dev.belvonia.reward.RewardGiver;
import dev.belvonia.reward.RewardsConfig;
import dev.belvonia.sound.Sounds;
import dev.belvonia.storage.Database;
import dev.belvonia.storage.PlayerRepository;
import dev.belvonia.streak.RewardClock;
import dev.belvonia.streak.StreakCalculator;
import dev.belvonia.util.DebugLogger;
import dev.belvonia.util.Plural;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.logging.Level;

import org.apache.logging.log4j.core.config.Configurator;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class - wires services and registers events and commands.
 */
public final class BelvoNia extends JavaPlugin {

    /**
     * These names are used both to load the files and in every load or reload error message.
     */
    private static final String CONFIG_FILE = "config.yml";
    private static final String REWARDS_FILE = "rewards.yml";

    /**
     * Upper bound passed to awaitTasks in onDisable before undelivered claims are saved.
     */
    private static final Duration DATABASE_SHUTDOWN_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Created at construction, before onEnable, and switched on or off by applyFiles according to
     * the debug setting.
     */
    private final DebugLogger debugLogger = new DebugLogger(getLogger());
    /**
     * Holds no text until applyFiles calls messages.load with the loaded language.
     */
    private final Messages messages = new Messages(getLogger());
    private final Sounds sounds = new Sounds();

    /**
     * Registered as an event listener in onEnable; holders of the bypass permission are passed in
     * so it can exempt them.
     */
    private final CooldownManager cooldowns =
            new CooldownManager(Permissions.BYPASS_COOLDOWN, debugLogger);

    /**
     * Replaced as a whole on every applyFiles call, and null until the first successful load in
     * onEnable.
     */
    private PluginConfig pluginConfig;
    private RewardsConfig rewardsConfig;

    /**
     * Rebuilt by rebuildClock on every applyFiles call and on every midnight shift.
     */
    private RewardClock rewardClock;
    private StreakCalculator streakCalculator;

    /**
     * Shifts the reward-day clock forward (for the {@code /belvonia debug midnight}
     * subcommand).
     */
    private Duration debugClockShift = Duration.ZERO;

    /**
     * Stays null when onEnable aborts before or during opening, which is what onDisable checks to
     * skip the shutdown steps.
     */
    private Database database;
    private PlayerRepository repository;
    private PlayerDataCache playerData;
    private ClaimService claimService;
    private AdminService adminService;

    @Override
    public void onEnable() {
        try {
            // readFiles throws before applyFiles starts, so a read failure applies nothing.
            applyFiles(readFiles());
        } catch (IOException | InvalidConfigurationException e) {
            getLogger().log(Level.SEVERE,
                    "Could not load " + CONFIG_FILE + " or " + REWARDS_FILE + " - disabling the plugin.", e);
            // Because the database field is still null here, onDisable skips saving claims and
            // closing the database.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Keep HikariCP's info messages out of the server log.
        quietHikariLogs();

        try {
            // Reads the storage section of the configuration that applyFiles has just set.
            database = Database.open(pluginConfig.storage(), getDataPath(), getLogger());
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE,
                    "Could not open the " + pluginConfig.storage().type()
                            + " database - disabling the plugin. Check the 'storage' section in "
                            + CONFIG_FILE + ".", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        repository = new PlayerRepository(database);
        claimService = new ClaimService(this, new RewardGiver(getServer(), messages, getLogger()));
        adminService = new AdminService(this);
        // The callback reads the claimService field when it runs, and hands each loaded record on
        // to ClaimService.onDataLoaded.
        playerData = new PlayerDataCache(this, repository,
                (player, record) -> {
                    debug("Reward data of " + player.getName() + " is ready: " + record.state() + ".");
                    claimService.onDataLoaded(player, record);
                });

        getLogger().info("Connected to the " + pluginConfig.storage().type() + " database.");

        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        getServer().getPluginManager().registerEvents(cooldowns, this);

        // Upper bound for the join-time data lookup: twice the connection timeout.
        Duration loginTimeout = pluginConfig.storage().connectionTimeout().multipliedBy(2);
        getServer().getPluginManager().registerEvents(
                new PlayerDataListener(this, repository, playerData, loginTimeout), this);

        // The command description and aliases are read from messages and pluginConfig when the
        // COMMANDS handler runs, not when it is registered.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                event.registrar().register(
                        new BelvoNiaCommand(this).createNode(),
                        messages.raw("command-description"),
                        pluginConfig.commandAliases()));

        // Load data for players already online, without hitting the database on the main thread.
        for (Player player : getServer().getOnlinePlayers()) {
            playerData.loadAsync(player);
        }

        purgeOldHistory();
    }

    private void quietHikariLogs() {
        try {
            // Raises the threshold to WARN for the logger name that Database reports for HikariCP,
            // so its INFO lines are dropped.
            Configurator.setLevel(Database.hikariLoggerName(), org.apache.logging.log4j.Level.WARN);
        } catch (LinkageError e) {
            // Log4j absent or incompatible - HikariCP then logs at its default INFO level.
            debug("Log4j is not available - HikariCP info logs will be visible.");
        }
    }

    /**
     * Removes claim-history rows older than the configured retention - runs once at
     * startup, asynchronously.
     */
    private void purgeOldHistory() {
        int days = pluginConfig.storage().historyDays();
        // A retention of zero or less turns the purge off.
        if (days <= 0) {
            return;
        }
        // For example, historyDays 30 deletes rows older than now minus 30 days; the callback runs
        // on whatever thread completes the future.
        repository.purgeHistory(Instant.now().minus(Duration.ofDays(days)))
                .whenComplete((deleted, error) -> {
                    if (error != null) {
                        getLogger().log(Level.WARNING, "Could not clean up the claim history.", error);
                    } else if (deleted > 0) {
                        getLogger().info("Deleted " + Plural.of(deleted, "claim history entry",
                                "claim history entries") + " older than " + Plural.of(days, "day", "days") + ".");
                    }
                });
    }

    @Override
    public void onDisable() {
        // Close only the plugin's own menus.
        for (Player player : getServer().getOnlinePlayers()) {
            // Menus are recognised by their holder being a Menu, so inventories opened by anything
            // else stay open.
            if (player.getOpenInventory().getTopInventory().getHolder(false) instanceof Menu) {
                player.closeInventory();
            }
        }

        // Only true when onEnable opened the database successfully.
        if (database != null) {
            // Let running database tasks finish before saving undelivered claims.
            database.awaitTasks(DATABASE_SHUTDOWN_TIMEOUT, getLogger());
            // Store the claims of players that are not persisted yet.
            claimService.saveUndeliveredOnShutdown();
            database.close();
            // Clearing the field makes a second onDisable call skip these steps.
            database = null;
        }
    }

    /**
     * (Re)builds the reward clock from the system UTC clock. A non-zero day offset or an
     * active midnight shift wraps it in {@link Clock#offset} - the debug shift is cumulative.
     */
    private void rebuildClock() {
        Duration shift = Duration.ZERO;
        int dayShift = pluginConfig.debugDayOffset();
        // The day offset and the midnight shift only take effect in debug mode; for example,
        // offset 2 with a 30-minute shift puts the clock 2 days and 30 minutes ahead.
        if (pluginConfig.debug()) {
            shift = Duration.ofDays(dayShift).plus(debugClockShift);
        }
        // A non-zero offset always logs a warning, whose text depends on whether debug is on.
        if (dayShift != 0) {
            getLogger().warning(pluginConfig.debug()
                    ? "debug-day-offset is " + dayShift + " - the reward clock is shifted by "
                            + Plural.of(dayShift, "day", "days")
                            + ". This is a testing tool, remove it from " + CONFIG_FILE + " on a real server!"
                    : "debug-day-offset is set but ignored because debug is false. Remove it from "
                            + CONFIG_FILE + ".");
        }
        if (pluginConfig.debug() && !debugClockShift.isZero()) {
            getLogger().warning("The reward clock is shifted by '/belvonia debug midnight' ("
                    + debugClockShift.toMinutes() + " min). Restart the server to reset it.");
        }
        Clock systemClock = Clock.systemUTC();
        // Clock.offset adds the shift to every instant the system clock reports, while the reward
        // zone still comes from the daily settings.
        Clock clock = shift.isZero() ? systemClock : Clock.offset(systemClock, shift);
        rewardClock = new RewardClock(clock, pluginConfig.daily().zone());
    }

    /**
     * Debug tool: shifts the reward clock so that "now" lands {@code position} before
     * the next calendar-day reset. Cumulative - repeated calls keep moving the clock forward.
     */
    public void shiftClockToMidnight(Duration position) {
        // Measured on the already-shifted clock, so the shift accumulates; for example, with 3 h
        // until reset and a 10 s position the shift grows by 2 h 59 min 50 s and "now" then sits
        // 10 s before the reset.
        debugClockShift = debugClockShift.plus(rewardClock.timeUntilNextReset().minus(position));
        rebuildClock();
    }

    /**
     * Runs the task on the main thread. Returns {@code false} without effect when the
     * plugin is no longer enabled or the scheduler refuses the task.
     */
    public boolean runOnMainThread(Runnable task) {
        // Checked first so that a disabled plugin returns false without calling the scheduler; the
        // catch covers the scheduler still refusing the task.
        if (!isEnabled()) {
            return false;
        }
        try {
            getServer().getScheduler().runTask(this, task);
            return true;
        } catch (IllegalPluginAccessException e) {
            return false;
        }
    }

    /**
     * Re-reads both config files asynchronously, then applies them on the main thread
     * and refreshes command trees. Read errors leave the running configuration intact.
     */
    public void reloadFilesAsync(CommandSender caller, Runnable onSuccess, Runnable onFailure) {
        debug("Reload requested by " + caller.getName() + ".");
        // File I/O runs off the main thread, while applyFiles runs on it because it replaces
        // fields that main-thread code reads.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                LoadedFiles files = readFiles();
                getServer().getScheduler().runTask(this, () -> {
                    applyFiles(files);
                    for (Player online : getServer().getOnlinePlayers()) {
                        // Resends the command tree so that clients see changes such as the debug
                        // literal appearing or disappearing with the debug flag.
                        online.updateCommands();
                    }
                    onSuccess.run();
                });
            } catch (IOException | InvalidConfigurationException e) {
                getLogger().log(Level.SEVERE, "Could not reload " + CONFIG_FILE + " or " + REWARDS_FILE + ".", e);
                // Only the failure callback runs; applyFiles is never called, so the running
                // configuration stays in place.
                getServer().getScheduler().runTask(this, onFailure);
            }
        });
    }

    private LoadedFiles readFiles() throws IOException, InvalidConfigurationException {
        YamlConfiguration config = YamlFiles.load(this, CONFIG_FILE, debugLogger);
        YamlConfiguration rewards = YamlFiles.loadWithoutUpdates(this, REWARDS_FILE, debugLogger);
        // The language code from config.yml, "en" if absent, selects which language file
        // LanguageFiles loads.
        String language = config.getString("language", "en");
        Language loaded = LanguageFiles.load(this, language, debugLogger);
        return new LoadedFiles(config, rewards, loaded);
    }

    private void applyFiles(LoadedFiles files) {
        PluginConfig previousConfig = pluginConfig;
        pluginConfig = PluginConfig.fromYaml(files.config(), getLogger());
        // previousConfig is null on the first load, and a changed storage section is only
        // reported, because the database is opened once in onEnable.
        if (previousConfig != null && !previousConfig.storage().equals(pluginConfig.storage())) {
            getLogger().warning("The 'storage' section has changed - restart the server to apply it.");
        }
        // Set first so that the debug calls later in this method already follow the new setting.
        debugLogger.setEnabled(pluginConfig.debug());
        messages.load(files.language());
        sounds.load(files.config().getConfigurationSection("sounds"), getLogger());
        rewardsConfig = RewardsConfig.fromYaml(files.rewards(), getLogger());

        // Must follow the pluginConfig assignment, since rebuildClock reads the debug flag, the
        // day offset and the zone from it.
        rebuildClock();
        // The streak rules depend on both files: the cycle length from rewards.yml and the
        // missed-day setting from config.yml.
        streakCalculator = new StreakCalculator(rewardsConfig.cycleLength(), pluginConfig.daily().missedDay());

        getLogger().info("Language: " + files.language().code() + ", reward cycle: "
                + Plural.of(rewardsConfig.cycleLength(), "day", "days")
                + ", time zone: " + pluginConfig.daily().zone() + ".");

        debug("Loaded config.yml: aliases " + pluginConfig.commandAliases()
                + ", missed day: " + pluginConfig.daily().missedDay()
                + ", full inventory: " + pluginConfig.daily().fullInventory()
                + ", storage: " + pluginConfig.storage().type() + ".");
        // Logs one debug line per configured day with its reward and bonus counts.
        for (DayRewards day : rewardsConfig.days()) {
            debug("Day " + day.day() + ": " + Plural.of(day.rewards().size(), "reward", "rewards")
                    + ", " + Plural.of(day.bonuses().size(), "bonus", "bonuses") + ".");
        }
    }

    public void debug(String message) {
        debugLogger.log(message);
    }

    public String version() {
        return getPluginMeta().getVersion();
    }

    public PluginConfig pluginConfig() {
        return pluginConfig;
    }

    public RewardsConfig rewardsConfig() {
        return rewardsConfig;
    }

    public RewardClock rewardClock() {
        return rewardClock;
    }

    public StreakCalculator streakCalculator() {
        return streakCalculator;
    }

    public ClaimService claims() {
        return claimService;
    }

    public AdminService admin() {
        return adminService;
    }

    public PlayerDataCache playerData() {
        return playerData;
    }

    public PlayerRepository repository() {
        return repository;
    }

    public Messages messages() {
        return messages;
    }

    public Sounds sounds() {
        return sounds;
    }

    public CooldownManager cooldowns() {
        return cooldowns;
    }

    /**
     * Carries everything readFiles produced from the async thread to applyFiles on the main
     * thread.
     */
    private record LoadedFiles(
            YamlConfiguration config,
            YamlConfiguration rewards,
            Language language) {}
}
