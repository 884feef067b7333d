// Stand-in for the Paper server: loads plugins like Paper, runs their events, tasks and commands,
// and takes one console action per line (see Main). Tests drive the same class in-process.
package standin.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import standin.inventory.SimpleInventory;

/** The stand-in server: one world, online players, plugins, a main thread and a console. */
public final class StandInServer implements Server, PluginManager {

    private static final long ACTION_TIMEOUT_SECONDS = 30;

    private final Path folder;
    private final Scheduler scheduler;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> ops = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Set<String>> granted = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();
    private final Map<JavaPlugin, List<Consumer<ReloadableRegistrarEvent<Commands>>>> commandHandlers = new HashMap<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Set<String> commandNames = new HashSet<>();
    private final ConsoleSender console = new ConsoleSender();
    private final World world = new World() {
        @Override
        public String getName() {
            return "world";
        }

        @Override
        public Item dropItem(org.bukkit.Location location, ItemStack item) {
            print("[drop] " + item + " at " + location);
            // No entity is spawned: the drop is only printed, and the returned item just hands
            // back the given stack.
            return () -> item;
        }
    };

    private record RegisteredHandler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler info) {
    }

    private StandInServer(Path folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        this.scheduler = new Scheduler(this);
    }

    /** Starts a server in this folder (plugins live in {@code <folder>/plugins}). */
    public static StandInServer start(Path folder) {
        return new StandInServer(folder);
    }

    /** Everything the server printed so far. */
    public List<String> output() {
        return output;
    }

    /** Prints a line to standard output and keeps it. */
    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    World world() {
        return world;
    }

    // ---- Plugins -------------------------------------------------------------------------------

    /** Loads and enables each jar in {@code <folder>/plugins}. */
    public void loadPlugins() throws IOException {
        Path dir = folder.resolve("plugins");
        Files.createDirectories(dir);
        try (Stream<Path> jars = Files.list(dir)) {
            // Jars load in file-name order with no dependency sorting, and each class loader sees
            // only its own jar and the server's classes, whereas Paper orders plugins by depend
            // and lets them reach their dependencies' classes.
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
                enable(load(loader.findResource("plugin.yml"), loader));
            }
        }
    }

    /** Loads the plugin whose plugin.yml lies on this class loader's path (tests). */
    public JavaPlugin load(ClassLoader loader) {
        return load(loader.getResource("plugin.yml"), loader);
    }

    private JavaPlugin load(URL pluginYml, ClassLoader loader) {
        try (InputStream in = pluginYml.openStream()) {
            Map<String, Object> yml = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> permissions = new HashMap<>();
            // Only each node's default is read; children and descriptions in plugin.yml are
            // ignored, unlike Bukkit, where children are granted along with their parent.
            if (yml.get("permissions") instanceof Map<?, ?> nodes) {
                nodes.forEach((node, body) -> permissions.put(String.valueOf(node),
                        body instanceof Map<?, ?> map && map.get("default") != null
                                ? String.valueOf(map.get("default")).toLowerCase(Locale.ROOT) : "op"));
            }
            PluginMeta meta = new PluginMeta(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")),
                    String.valueOf(yml.get("main")), permissions);
            Class<? extends JavaPlugin> main = Class.forName(meta.mainClass(), true, loader).asSubclass(JavaPlugin.class);
            JavaPlugin plugin = JavaPlugin.create(main,
                    new JavaPlugin.Context(this, meta, folder.resolve("plugins").resolve(meta.getName()).toFile(), loader));
            plugins.add(plugin);
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the plugin from " + pluginYml, e);
        }
    }

    /** Enables the plugin on the main thread, then fires its command registration. */
    public void enable(JavaPlugin plugin) {
        call(() -> {
            print("[INFO] Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            plugin.setEnabled(true);
            try {
                plugin.onEnable();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
                disablePlugin(plugin);
            }
            if (plugin.isEnabled()) {
                ReloadableRegistrarEvent<Commands> event = () -> this::registerCommand;
                commandHandlers.getOrDefault(plugin, List.of()).forEach(handler -> handler.accept(event));
            }
            return null;
        });
    }

    private void registerCommand(com.mojang.brigadier.tree.LiteralCommandNode<CommandSourceStack> node,
                                 String description, Collection<String> aliases) {
        // Only the bare name and aliases are registered; Paper also adds a label prefixed with the
        // plugin's namespace.
        dispatcher.register(node);
        commandNames.add(node.getName());
        for (String alias : aliases) {
            dispatcher.registerAlias(alias, node);
            commandNames.add(alias.toLowerCase(Locale.ROOT));
        }
    }

    /** The life-cycle manager of one plugin; only command registration exists. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public LifecycleEventManager lifecycleManager(JavaPlugin plugin) {
        return new LifecycleEventManager() {
            @Override
            public <E extends io.papermc.paper.plugin.lifecycle.event.LifecycleEvent> void registerEventHandler(
                    io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType<E> type, Consumer<? super E> handler) {
                // The event type is ignored: every handler is kept as a command registration
                // handler, unlike Paper, which runs each handler only for its own event type.
                commandHandlers.computeIfAbsent(plugin, p -> new ArrayList<>()).add((Consumer) handler);
            }
        };
    }

    /** A logger that prints as {@code [LEVEL] [name] message}. */
    public Logger createLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // The raw message is printed without applying the record's parameters, so
                // placeholders such as {0} stay as written, unlike Paper's logger output.
                StringBuilder line = new StringBuilder("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                for (Throwable e = record.getThrown(); e != null; e = e.getCause()) {
                    line.append(System.lineSeparator()).append("    ").append(e == record.getThrown() ? "" : "caused by: ").append(e);
                }
                print(line.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin java && java.isEnabled()) {
            print("[INFO] Disabling " + plugin.getName());
            java.setEnabled(false);
            try {
                java.onDisable();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
            }
            scheduler.cancelTasks(plugin);
            handlers.removeIf(handler -> handler.plugin() == plugin);
        }
    }

    // ---- Events --------------------------------------------------------------------------------

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned; Bukkit also scans the listener class's declared
        // methods, so non-public handlers run there but are skipped here.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new RegisteredHandler(plugin, listener, method, method.getParameterTypes()[0], info));
            }
        }
    }

    @Override
    public <T extends Event> T callEvent(T event) {
        // Handlers match any event that is an instance of their parameter type, and the calling
        // thread is not checked; Bukkit routes by each event class's handler list and throws when
        // a synchronous event is called off the main thread.
        List<RegisteredHandler> matching = handlers.stream().filter(h -> h.type().isInstance(event))
                .sorted(Comparator.comparing(h -> h.info().priority())).toList();
        for (RegisteredHandler handler : matching) {
            if (handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass "
                        + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }

    // ---- Server --------------------------------------------------------------------------------

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        synchronized (online) {
            return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        }
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size) {
        return createInventory(holder, size, Component.text("Chest"));
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new SimpleInventory(holder, size, title);
    }

    /** Runs the line as the sender: the built-in {@code say} and {@code give}, else plugin commands. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        // Neither built-in command checks the sender's permission, unlike vanilla say and give,
        // which need operator level.
        if (label.equals("say") && words.length > 1) {
            print("[broadcast] [" + sender.getName() + "] " + line.substring(4));
            return true;
        }
        if (label.equals("give") && words.length >= 3) {
            StandInPlayer target = getPlayerExact(words[1]);
            Material material = Material.matchMaterial(words[2]);
            if (target == null || material == null) {
                sender.sendMessage(Component.text("No player or item was found"));
                return true;
            }
            give(target, material, words.length > 3 ? Integer.parseInt(words[3]) : 1);
            return true;
        }
        if (!commandNames.contains(label)) {
            return false;
        }
        try {
            dispatcher.execute(line, () -> sender);
        } catch (CommandSyntaxException e) {
            sender.sendMessage(Component.text(e.getMessage()));
        } catch (RuntimeException e) {
            throw new CommandException("Unhandled exception executing '" + line + "'", e);
        }
        return true;
    }

    private void give(StandInPlayer player, Material material, int amount) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int left = amount; left > 0; left -= material.getMaxStackSize()) {
            stacks.add(new ItemStack(material, Math.min(left, material.getMaxStackSize())));
        }
        // Items that do not fit are only counted, whereas vanilla give drops them on the ground at
        // the player.
        int lost = player.getInventory().addItem(stacks.toArray(ItemStack[]::new)).values().stream()
                .mapToInt(ItemStack::getAmount).sum();
        print("[server] Gave " + (amount - lost) + " " + material + " to " + player.getName()
                + (lost > 0 ? " (" + lost + " did not fit)" : ""));
    }

    // ---- Permissions ---------------------------------------------------------------------------

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    /** Granted nodes first, then the default that plugin.yml declares; undeclared nodes need op. */
    boolean hasPermission(StandInPlayer player, String node) {
        if (granted.getOrDefault(player.getName().toLowerCase(Locale.ROOT), Set.of()).contains(node)) {
            return true;
        }
        String declared = plugins.stream().map(p -> p.getPluginMeta().permissions().get(node))
                .filter(Objects::nonNull).findFirst().orElse("op");
        // Only true, false and the exact text not op are recognised; any other default, including
        // notop or !op, which Bukkit accepts, falls through to needing op.
        return switch (declared) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !player.isOp();
            default -> player.isOp();
        };
    }

    // ---- Actions (console lines) ---------------------------------------------------------------

    /** Runs the task on the main thread and waits for its result. */
    public <T> T call(Callable<T> task) {
        if (scheduler.isMainThread()) {
            try {
                return task.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        scheduler.runServerTask(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(ACTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("The action failed: " + e.getMessage(), e);
        }
    }

    /** A player joins: the pre-login event off the main thread, then the join on it. */
    public StandInPlayer join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        AsyncPlayerPreLoginEvent login = CompletableFuture.supplyAsync(
                () -> callEvent(new AsyncPlayerPreLoginEvent(name, uuid))).join();
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[server] " + name + " was refused: " + login.getLoginResult());
            return null;
        }
        return call(() -> {
            StandInPlayer player = new StandInPlayer(this, name, uuid);
            online.put(uuid, player);
            print("[server] " + name + " joined the game");
            callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    /**
     * Runs one console action (see Main for the list). Returns false for {@code stop}.
     */
    public boolean action(String line) {
        String[] words = line.stripLeading().split("\\s+", 3);
        String verb = words[0].toLowerCase(Locale.ROOT);
        String arg = words.length > 1 ? words[1] : "";
        // A partial line to complete keeps its trailing space: "tab Steve belvonia " completes the next word.
        String rest = words.length < 3 ? "" : verb.equals("tab") ? words[2] : words[2].strip();
        try {
            switch (verb) {
                case "stop" -> {
                    stop();
                    return false;
                }
                case "join" -> join(arg);
                case "wait" -> Thread.sleep((long) (Double.parseDouble(arg) * 1000));
                case "op" -> {
                    ops.add(arg.toLowerCase(Locale.ROOT));
                    print("[server] Made " + arg + " a server operator");
                }
                case "perm" -> {
                    granted.computeIfAbsent(arg.toLowerCase(Locale.ROOT), n -> ConcurrentHashMap.newKeySet()).add(rest);
                    print("[server] Gave " + arg + " the permission " + rest);
                }
                case "quit", "cmd", "tab", "click", "drag", "close", "show", "give" -> call(() -> {
                    onMain(verb, arg, rest);
                    return null;
                });
                default -> print("[server] Unknown action '" + verb + "'. Actions: join, quit, op, perm, cmd, tab, "
                        + "click, drag, close, show, give, wait, stop");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            print("[server] " + line + ": " + e.getMessage());
        }
        return true;
    }

    private void onMain(String verb, String arg, String rest) throws Exception {
        CommandSender sender = arg.equalsIgnoreCase("console") ? console : getPlayerExact(arg);
        if (sender == null) {
            print("[server] " + arg + " is not online");
            return;
        }
        StandInPlayer player = sender instanceof StandInPlayer p ? p : null;
        switch (verb) {
            case "cmd" -> {
                if (!dispatchCommand(sender, rest)) {
                    sender.sendMessage(Component.text("Unknown or incomplete command: " + rest));
                }
            }
            case "tab" -> {
                List<String> suggestions = dispatcher.suggest(rest, () -> sender).get(ACTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                print("[tab] " + (suggestions.isEmpty() ? "(no suggestions)" : String.join(", ", suggestions)));
            }
            case "quit" -> {
                player.closeInventory();
                callEvent(new PlayerQuitEvent(player));
                online.remove(player.getUniqueId());
                print("[server] " + player.getName() + " left the game");
            }
            case "close" -> player.closeInventory();
            case "give" -> dispatchCommand(console, "give " + player.getName() + " " + rest);
            case "show" -> show(player);
            default -> click(player, verb, rest);
        }
    }

    private void click(StandInPlayer player, String verb, String rest) {
        if (!player.hasMenuOpen()) {
            print("[" + verb + "] " + player.getName() + " has no menu open");
            return;
        }
        String[] parts = rest.split("\\s+");
        int slot = Integer.parseInt(parts[0]);
        Cancellable event = verb.equals("drag")
                ? callEvent(new InventoryDragEvent(player.getOpenInventory()))
                : callEvent(new InventoryClickEvent(player.getOpenInventory(), slot,
                        parts.length > 1 ? ClickType.valueOf(parts[1].toUpperCase(Locale.ROOT)) : ClickType.LEFT));
        print("[" + verb + "] " + player.getName() + " slot " + slot + ": "
                + (event.isCancelled() ? "cancelled" : "not cancelled (the item would move)"));
    }

    private void show(StandInPlayer player) {
        if (player.hasMenuOpen()) {
            Inventory top = player.getOpenInventory().getTopInventory();
            String title = top instanceof SimpleInventory simple ? plain(simple.title()) : "";
            print("[show] " + player.getName() + " sees \"" + title + "\" (" + top.getSize() + " slots)");
            printSlots(top);
        } else {
            print("[show] " + player.getName() + " has no menu open");
        }
        print("[show] inventory of " + player.getName() + ":");
        printSlots(player.getInventory());
    }

    private void printSlots(Inventory inventory) {
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                print("  " + slot + ": " + contents[slot]);
            }
        }
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Disables every plugin and stops the main thread. */
    public void stop() {
        call(() -> {
            for (JavaPlugin plugin : plugins.reversed()) {
                disablePlugin(plugin);
            }
            return null;
        });
        scheduler.stop();
        print("[server] Stopped");
    }

    /** The console: holds every permission and prints what it is told. */
    private final class ConsoleSender implements ConsoleCommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every node passes here; Bukkit's console is an operator, so a node whose default is
            // false is still denied to it.
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("[to console] " + plain(message));
        }
    }
}
