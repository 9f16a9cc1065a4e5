// Stand-in for Bukkit's JavaPlugin: what the stand-in server hands a plugin it loads (not the real API).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private volatile YamlConfiguration config;
    private volatile boolean enabled;

    /** Called by the server before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, ClassLoader loader, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = new File(server.getFolder(), "plugins/" + description.getName());
        this.loader = loader;
        this.logger = logger;
    }

    /** A resource of the plugin's own jar, not of the server's class path. */
    public static URL resource(ClassLoader loader, String name) {
        return loader instanceof URLClassLoader jar ? jar.findResource(name) : loader.getResource(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }

    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public YamlConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Only the data folder's file is read; Bukkit also sets the jar's config.yml as defaults,
        // so missing keys fall back to it.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        URL source = resource(loader, "config.yml");
        // A jar without config.yml is passed over silently here, while Bukkit's saveResource
        // throws in that case.
        if (target.exists() || source == null) {
            return;
        }
        try (InputStream in = source.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, target.toPath());
        } catch (IOException e) {
            // Bukkit logs a failed copy instead of throwing.
            throw new UncheckedIOException(e);
        }
    }
}
