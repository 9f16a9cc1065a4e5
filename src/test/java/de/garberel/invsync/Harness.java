/*
 * JUnit extension that gives one test class a temporary folder, a Database handle and the list of
 * servers it starts. beforeAll creates the folder, opens the database with the class's table
 * prefix, drops the three tables and only then calls initialise, so each class starts from empty
 * tables; afterAll stops the servers before closing the database. start copies the bundled
 * config.yml into a fresh folder, overrides keys through configure and loads the plugin on a new
 * port. The SQL helpers replace ~ with the prefix, and await polls a Check until it holds or
 * twenty seconds pass.
 */
package de.garberel.invsync;

import static org.junit.jupiter.api.Assertions.fail;

import de.garberel.invsync.config.Settings;
import de.garberel.invsync.storage.Database;
import de.garberel.invsync.storage.PlayerStore;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.yaml.snakeyaml.Yaml;

/** Stand-in servers running the real plugin against the README's MariaDB, in tables of one test class. */
final class Harness implements BeforeAllCallback, AfterAllCallback {

    /**
     * A condition polled by await; an exception it throws leaves await and fails the test.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    private final String prefix;
    private final List<Server> servers = new ArrayList<>();
    private Path root;
    private Database database;
    /**
     * Incremented by each start, so each server of a class gets its own port and its own folder.
     */
    private int port = 25600;

    Harness(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        root = Files.createTempDirectory("invsync-" + prefix);
        database = new Database(settings("harness"));
        update("DROP TABLE IF EXISTS ~players, ~snapshots, ~economy_log");
        database.initialise();
    }

    @Override
    public void afterAll(ExtensionContext context) {
        servers.forEach(Server::stop);
        database.close();
    }

    /**
     * Only the server id and the database user, password and prefix are set; every other value
     * comes from Settings' defaults.
     */
    Settings settings(String serverId) {
        return new Settings(YamlConfiguration.loadConfiguration(new StringReader("server-id: " + serverId
                + "\ndatabase: {user: invsync, password: invsync, table-prefix: " + prefix + "}")));
    }

    /** The store as another server with this id sees it. */
    PlayerStore store(String serverId) {
        // A store under another id lets a test claim or save rows as a server that is not running
        // would.
        return new PlayerStore(database, settings(serverId));
    }

    /** Starts a server with the bundled config.yml, its id and the database set, and these keys changed. */
    Server start(String id, Object... keysAndValues) throws Exception {
        return start(id, true, keysAndValues);
    }

    Server startWithoutVault(String id, Object... keysAndValues) throws Exception {
        return start(id, false, keysAndValues);
    }

    private Server start(String id, boolean vault, Object... keysAndValues) throws Exception {
        // The folder is named id-port, for example a-25600, so even a repeated id gets a folder of
        // its own.
        Path folder = root.resolve(id + "-" + port);
        Path file = folder.resolve("plugins/InvSYNC/config.yml");
        Files.createDirectories(file.getParent());
        // Files.copy throws FileAlreadyExistsException if config.yml already exists, which the
        // unique folder avoids.
        Files.copy(InvSync.class.getResourceAsStream("/config.yml"), file);
        // The fixed keys come first and the caller's keys later, so a caller can override them, as
        // SyncJobsTest does with database.table-prefix.
        configure(file, Stream.concat(Stream.of("server-id", id, "database.user", "invsync", "database.password",
                "invsync", "database.table-prefix", prefix), Stream.of(keysAndValues)).toArray());
        Server server = new Server(folder.toFile(), port++, vault);
        servers.add(server);
        server.load(InvSync.class.getClassLoader());
        return server;
    }

    /** Changes dotted keys of a config.yml. */
    @SuppressWarnings("unchecked")
    static void configure(Path file, Object... keysAndValues) throws Exception {
        // The whole file is loaded as nested maps; every section on a dotted path must already
        // exist, because a missing one yields null before the put.
        Map<String, Object> config = new Yaml().load(Files.readString(file));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // For example, database.table-prefix splits into the section database and the key
            // table-prefix.
            String[] path = ((String) keysAndValues[i]).split("\\.");
            Map<String, Object> section = config;
            for (int part = 0; part < path.length - 1; part++) {
                section = (Map<String, Object>) section.get(path[part]);
            }
            section.put(path[path.length - 1], keysAndValues[i + 1]);
        }
        // Dumping the map rewrites the whole file, so its YAML comments are not kept.
        Files.writeString(file, new Yaml().dump(config));
    }

    /** Logs the player in and waits for the save that a first join makes. */
    Player joined(Server server, String name) throws Exception {
        Player player = server.join(name).get();
        await("the first-join save", () -> Long.valueOf(1).equals(column(name, "revision")));
        return player;
    }

    /** Runs SQL with ~ standing for the table prefix and the values as parameters. */
    int update(String sql, Object... values) throws Exception {
        // Each call opens its own connection and closes it together with the statement.
        try (Connection connection = database.connection();
             PreparedStatement statement = prepare(connection, sql, values)) {
            return statement.executeUpdate();
        }
    }

    /** The first column of the first row, or null. */
    Object query(String sql, Object... values) throws Exception {
        try (Connection connection = database.connection();
             PreparedStatement statement = prepare(connection, sql, values);
             ResultSet result = statement.executeQuery()) {
            // Null when no row matches, which lets await checks test for a row with != null.
            return result.next() ? result.getObject(1) : null;
        }
    }

    Object column(String player, String column) throws Exception {
        return query("SELECT " + column + " FROM ~players WHERE uuid = ?", uuid(player));
    }

    private PreparedStatement prepare(Connection connection, String sql, Object... values) throws Exception {
        // Every ~ is replaced, so with the prefix jobs_ the text ~players becomes jobs_players.
        PreparedStatement statement = connection.prepareStatement(sql.replace("~", prefix));
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are numbered from 1.
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    static String uuid(String player) {
        // The offline uuid as a string, the form in which the tests look up rows.
        return Server.offlineUuid(player).toString();
    }

    /** Names of the files in a folder of the plugin's data folder. */
    static List<String> files(Server server, String folder) throws Exception {
        // Files.list throws if the folder does not exist yet, so callers poll it only through
        // await.
        Path path = server.getFolder().toPath().resolve("plugins/InvSYNC").resolve(folder);
        try (Stream<Path> files = Files.list(path)) {
            return files.map(file -> file.getFileName().toString()).toList();
        }
    }

    static boolean printed(Server server, String text) {
        return server.output().stream().anyMatch(line -> line.contains(text));
    }

    /** The player's state without the first line, which says where they are. */
    static String state(Player player) {
        String description = player.describe();
        // The substring starts at the newline itself; a description without one would make indexOf
        // return -1 and substring throw.
        return description.substring(description.indexOf('\n'));
    }

    static void await(String what, Check check) throws Exception {
        // The deadline is checked only after a failed check, so the condition gets a last try once
        // the twenty seconds are nearly over.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(25);
        }
    }

}
