// Stand-in for the Paper server and Bukkit's Server: the host program that loads plugins, runs a main
// thread at 20 ticks a second and an async pool, logs players in and out and reads console lines.
// It is not Paper. Console server: java -jar server.jar [--port N] [--no-vault], in a server folder.
package org.bukkit;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;
import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.Vault;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plays the Paper server in one object that is at once the plugin manager, the services manager
 * and the scheduler, where Bukkit splits these into separate interfaces behind a Server interface.
 * A main thread runs a tick every 50 ms, fires the tasks that are due, then runs queued jobs until
 * that tick's deadline. call and sync put work on that queue and block for its result, so plugin
 * enabling, joins, quits and most console lines run on the main thread. A login runs its pre-login
 * and configuration events on the async pool before the join. Players are kept by offline UUID in
 * a known map that nothing here removes from, beside a separate online map.
 */
public class Server implements PluginManager, ServicesManager, BukkitScheduler {
    /** The data version this stand-in reports (Minecraft 1.21.8). */
    public static final int DATA_VERSION = 4440;
    private static final long TICK_NANOS = 50_000_000L;
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");
    /** The server whose threads these are; Bukkit's static calls go there. */
    private static final ThreadLocal<Server> CURRENT = new ThreadLocal<>();
    private static volatile Server latest;

    private final File folder;
    private final int port;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    /** Every player this server has seen, online or not, with the state it keeps for them. */
    private final Map<UUID, Player> known = new ConcurrentHashMap<>();
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final ExecutorService pool;
    private final Thread main;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            print(PlainTextComponentSerializer.plainText().serialize(message));
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private volatile boolean running = true;
    private volatile long tick;

    private record Registration(Object listener, Method method, EventPriority priority, Plugin plugin) {
    }

    private static final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final boolean async;
        private final long period;
        private long next;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, boolean async, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.async = async;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** Starts the main thread in the server folder; registers the Vault stand-in unless vault is false. */
    public Server(File folder, int port, boolean vault) {
        this.folder = folder;
        this.port = port;
        File bstats = new File(folder, "plugins/bStats/config.yml");
        try {
            // This machine has no network, so bStats is switched off as an operator would.
            if (!bstats.exists()) {
                Files.createDirectories(bstats.getParentFile().toPath());
                Files.writeString(bstats.toPath(), "enabled: false\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool(runnable -> thread(runnable, "Server async"));
        main = thread(this::loop, "Server thread");
        latest = this;
        main.start();
        if (vault) {
            enable(new PluginDescriptionFile(new StringReader(
                    "name: Vault\nversion: 1.7.3-standin\nmain: " + Vault.class.getName())), Server.class.getClassLoader());
        }
    }

    static Server current() {
        Server server = CURRENT.get();
        return server != null ? server : latest;
    }

    private Thread thread(Runnable runnable, String name) {
        Thread thread = new Thread(() -> {
            CURRENT.set(this);
            runnable.run();
        }, name);
        thread.setDaemon(true);
        return thread;
    }

    // ─── Console server ─────────────────────────────────────────────────────

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT] %4$s [%3$s] %5$s%6$s%n");
        int port = 25565;
        boolean vault = true;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--no-vault")) {
                vault = false;
            }
        }
        Server server = new Server(new File("."), port, vault);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
            } catch (IOException | RuntimeException e) {
                server.print("Could not load " + jar + ": " + e);
            }
        }
        server.print("Done, port " + port + ". Lines: join, quit, give, xp, effect, money, op, data, sudo, tab,"
                + " stop; anything else runs as a console command.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && server.console(line.stripLeading()); line = in.readLine()) {
            // Each line is handled by console().
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one console line; false for stop. */
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> {
                    return false;
                }
                case "join" -> join(words[1]);
                case "quit" -> quit(words[1]);
                case "give" -> sync(() -> give(player(words[1]), words));
                case "xp" -> sync(() -> player(words[1]).setLevel(Integer.parseInt(words[2])));
                case "effect" -> sync(() -> player(words[1]).addPotionEffect(new PotionEffect(effect(words[2]),
                        Integer.parseInt(words[3]) * 20, words.length > 4 ? Integer.parseInt(words[4]) : 0,
                        false, true, true)));
                case "money" -> money(words);
                case "op" -> player(words[1]).setOp(true);
                case "data" -> print(player(words[1]).describe());
                case "sudo" -> sync(() -> dispatch(player(words[1]), line.split("\\s+", 3)[2]));
                case "tab" -> print(String.valueOf(call(() -> complete(player(words[1]), line.split("\\s+", 3)[2]))));
                default -> sync(() -> dispatch(console, line));
            }
        } catch (RuntimeException e) {
            print("Could not run \"" + line + "\": " + e);
        }
        return true;
    }

    private void give(Player player, String[] words) {
        ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)),
                words.length > 3 ? Integer.parseInt(words[3]) : 1);
        String where = words.length > 4 ? words[4] : "storage";
        PlayerInventory inventory = player.getInventory();
        switch (where) {
            case "storage" -> inventory.setStorageContents(put(inventory.getStorageContents(), item));
            case "armor" -> inventory.setArmorContents(put(inventory.getArmorContents(), item));
            case "offhand" -> inventory.setItemInOffHand(item);
            case "enderchest" -> player.getEnderChest().setContents(put(player.getEnderChest().getContents(), item));
            default -> throw new IllegalArgumentException("no place " + where);
        }
        print("Gave " + item + " to " + player.getName() + " (" + where + ")");
    }

    private static ItemStack[] put(ItemStack[] slots, ItemStack item) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] == null) {
                slots[slot] = item;
                return slots;
            }
        }
        throw new IllegalStateException("no free slot");
    }

    private static PotionEffectType effect(String key) {
        PotionEffectType type = Registry.EFFECT.get(NamespacedKey.fromString(key));
        if (type == null) {
            throw new IllegalArgumentException("no effect " + key);
        }
        return type;
    }

    private void money(String[] words) {
        RegisteredServiceProvider<Economy> economy = getRegistration(Economy.class);
        if (economy == null) {
            print("No economy: this server runs without Vault.");
            return;
        }
        Player player = player(words[1]);
        if (words.length > 2) {
            ((Vault) economy.getProvider()).setBalance(player.getUniqueId(), Double.parseDouble(words[2]));
        }
        print(player.getName() + " has " + economy.getProvider().getBalance(player) + " "
                + economy.getProvider().currencyNamePlural());
    }

    /** Runs a command line as the sender, as typed in chat or on the console. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // No permission check is made here, and the executor's return value is dropped, so a
        // command is never refused for lacking permission and never answered with its usage text,
        // as Bukkit would do on a false return.
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** What the command's tab completer offers for a partly typed line; the last word may be empty. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getTabCompleter() == null || words.length < 2) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
    }

    /** Console output, every line printed since the start. */
    public List<String> output() {
        return output;
    }

    public void print(String text) {
        output.add(text);
        System.out.println("[" + CLOCK.format(LocalTime.now()) + "] " + text);
    }

    // ─── Plugins ────────────────────────────────────────────────────────────

    /** Loads the plugin whose plugin.yml the loader holds, then enables it on the main thread. */
    public JavaPlugin load(ClassLoader loader) throws IOException {
        URL yml = JavaPlugin.resource(loader, "plugin.yml");
        if (yml == null) {
            throw new IOException("no plugin.yml");
        }
        try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            return enable(new PluginDescriptionFile(reader), loader);
        }
    }

    private JavaPlugin enable(PluginDescriptionFile description, ClassLoader loader) {
        return call(() -> {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, description, loader, logger(description.getName()));
            plugins.add(plugin);
            description.getPermissions().forEach((node, entry) -> permissionDefaults.put(node,
                    String.valueOf(entry == null ? "op" : entry.getOrDefault("default", "op"))));
            for (String name : description.getCommands().keySet()) {
                commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, plugin));
            }
            plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
            plugin.setEnabled(true);
            try {
                plugin.onEnable();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + description.getName(), e);
                disablePlugin(plugin);
            }
            return plugin;
        });
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new java.util.logging.Handler() {
            @Override
            public void publish(LogRecord record) {
                StringWriter trace = new StringWriter();
                if (record.getThrown() != null) {
                    trace.write("\n");
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                }
                print(record.getLevel() + " [" + name + "] " + record.getMessage() + trace);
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
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getDescription().getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        JavaPlugin java = (JavaPlugin) plugin;
        if (!java.isEnabled()) {
            return;
        }
        java.getLogger().info("Disabling " + java.getDescription().getName());
        java.setEnabled(false);
        try {
            java.onDisable();
        } catch (Throwable e) {
            java.getLogger().log(Level.SEVERE, "Error occurred while disabling", e);
        }
        cancelTasks(plugin);
        handlers.removeIf(registration -> registration.plugin == plugin);
        services.values().removeIf(registration -> registration.getPlugin() == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are searched, so a private or
        // package-private @EventHandler method is never registered, unlike Bukkit, which also
        // scans the listener class's declared methods. Any one-parameter method counts, whatever
        // the parameter's type, whereas Bukkit requires an Event subtype.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Registration(listener, method, handler.priority(), plugin));
            }
        }
        handlers.sort(Comparator.comparing(Registration::priority));
    }

    /** Hands the event to every handler that takes it, LOWEST first and MONITOR last. */
    public <T> T callEvent(T event) {
        // Cancellation is never looked at, so every matching handler runs even after an earlier
        // one cancelled the event, unlike Bukkit, which skips handlers marked ignoreCancelled once
        // the event is cancelled. The event is handed back so the caller can read what the
        // handlers set on it.
        for (Registration registration : handlers) {
            if (registration.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    registration.method.invoke(registration.listener, event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    registration.plugin.getLogger().log(Level.SEVERE, "Could not pass event "
                            + event.getClass().getSimpleName() + " to " + registration.plugin.getDescription().getName(),
                            e instanceof InvocationTargetException target ? target.getCause() : e);
                }
            }
        }
        return event;
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        // One provider per service class: a second registration replaces the first, and no
        // priority is taken, whereas Bukkit's services manager keeps every provider and hands back
        // the one of highest priority.
        services.put(service, new RegisteredServiceProvider<>(provider, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public String permissionDefault(String node) {
        return permissionDefaults.get(node);
    }

    // ─── Server facts ───────────────────────────────────────────────────────

    public File getFolder() {
        return folder;
    }

    public int getPort() {
        return port;
    }

    public String getName() {
        // The server's name and version are fixed text here, not values that describe a real
        // server build.
        return "StandIn";
    }

    public String getVersion() {
        return "stand-in for Paper 1.21.8";
    }

    public UnsafeValues getUnsafe() {
        return () -> DATA_VERSION;
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public ServicesManager getServicesManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    // ─── Players ────────────────────────────────────────────────────────────

    /** Offline mode: the same name is the same UUID on every server. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The player of that name as this server keeps them, online or not. */
    public Player player(String name) {
        return known.computeIfAbsent(offlineUuid(name), uuid -> new Player(this, uuid, name));
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    public Player getPlayerExact(String name) {
        return online.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = known.get(uuid);
        return player != null ? player : new Player(this, uuid, null);
    }

    /**
     * Logs a player in: pre-login and configuration off the main thread, then, unless either refused,
     * the join on the main thread. Completes with the online player, or null when refused.
     */
    public CompletableFuture<Player> join(String name) {
        return CompletableFuture.supplyAsync(() -> login(player(name)), pool);
    }

    private Player login(Player player) {
        String name = player.getName();
        UUID uuid = player.getUniqueId();
        if (player.isOnline()) {
            print(name + " is already online");
            return player;
        }
        AsyncPlayerPreLoginEvent preLogin = callEvent(new AsyncPlayerPreLoginEvent(name, uuid));
        Component refusal = preLogin.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED
                ? null : preLogin.kickMessage();
        if (refusal == null) {
            PlayerConfigurationConnection connection = new PlayerConfigurationConnection(new PlayerProfile(uuid, name));
            callEvent(new AsyncPlayerConnectionConfigureEvent(connection));
            refusal = connection.disconnectReason();
        }
        if (refusal != null) {
            print(name + " lost connection: " + PlainTextComponentSerializer.plainText().serialize(refusal));
            callEvent(new PlayerConnectionCloseEvent(uuid, name));
            return null;
        }
        return call(() -> {
            online.put(uuid, player);
            print(name + " joined the game");
            callEvent(new PlayerJoinEvent(player));
            return player.isOnline() ? player : null;
        });
    }

    public void quit(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            print(name + " is not online");
            return;
        }
        sync(() -> disconnect(player, name + " left the game"));
    }

    public void kick(Player player, String reason) {
        Runnable work = () -> disconnect(player, player.getName() + " was kicked: " + reason);
        if (Thread.currentThread() == main) {
            work.run();
        } else {
            jobs.add(work);
        }
    }

    /** The quit event while the player is still online, then the connection close. */
    private void disconnect(Player player, String line) {
        if (!player.isOnline()) {
            return;
        }
        print(line);
        callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        callEvent(new PlayerConnectionCloseEvent(player.getUniqueId(), player.getName()));
    }

    /** Disables the plugins, last loaded first, then lets everyone go and ends the threads. */
    public void stop() {
        if (!running) {
            return;
        }
        print("Stopping the server");
        sync(() -> {
            for (int i = plugins.size() - 1; i >= 0; i--) {
                disablePlugin(plugins.get(i));
            }
            online.values().forEach(player -> disconnect(player, player.getName() + " left the game"));
        });
        running = false;
        pool.shutdown();
        try {
            pool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ─── Main thread and scheduler ──────────────────────────────────────────

    private void loop() {
        while (running) {
            long deadline = System.nanoTime() + TICK_NANOS;
            tick();
            try {
                for (Runnable job; (job = jobs.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
                    job.run();
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                print("Main thread job failed: " + e);
            }
        }
    }

    private void tick() {
        long now = ++tick;
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (task.cancelled) {
                    it.remove();
                } else if (task.next <= now) {
                    due.add(task);
                    if (task.period > 0) {
                        task.next = now + task.period;
                    } else {
                        it.remove();
                    }
                }
            }
        }
        for (Task task : due) {
            if (task.async) {
                pool.execute(() -> execute(task));
            } else {
                execute(task);
            }
        }
    }

    private static void execute(Task task) {
        if (task.cancelled) {
            return;
        }
        try {
            task.runnable.run();
        } catch (Throwable e) {
            task.plugin.getLogger().log(Level.WARNING, "A task of " + task.plugin.getDescription().getName()
                    + " threw an exception", e);
        }
    }

    /** Runs that many ticks at once on the main thread, for a test that should not wait for them. */
    public void runTicks(long count) {
        sync(() -> {
            for (long i = 0; i < count; i++) {
                tick();
            }
        });
    }

    /** Runs the work on the main thread and waits for its result. */
    public <T> T call(Callable<T> work) {
        FutureTask<T> task = new FutureTask<>(work);
        if (Thread.currentThread() == main) {
            task.run();
        } else if (running) {
            jobs.add(task);
        } else {
            throw new IllegalStateException("the server has stopped");
        }
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
        }
    }

    public void sync(Runnable work) {
        call(() -> {
            work.run();
            return null;
        });
    }

    private Task schedule(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
        Task task = new Task(plugin, runnable, async, period);
        synchronized (tasks) {
            task.next = tick + Math.max(1, delay);
            tasks.add(task);
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task once = new Task(plugin, task, true, 0);
        pool.execute(() -> execute(once));
        return once;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
        }
    }
}
