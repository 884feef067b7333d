// Stand-in for Bukkit's JavaPlugin: only what BelvoNia calls. The loader that creates a plugin
// hands it its server, meta, data folder and class loader before the constructor runs.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

import standin.server.StandInServer;

/** The base class of a plugin's main class. */
public abstract class JavaPlugin implements Plugin {

    /** What the loader hands the plugin it is about to create. */
    public record Context(StandInServer server, PluginMeta meta, File dataFolder, ClassLoader loader) {
    }

    private static final ThreadLocal<Context> CREATING = new ThreadLocal<>();

    private final StandInServer server;
    private final PluginMeta meta;
    private final File dataFolder;
    private final ClassLoader loader;
    private final Logger logger;
    private volatile boolean enabled;

    protected JavaPlugin() {
        Context context = CREATING.get();
        if (context == null) {
            throw new IllegalStateException("A plugin must be created by the server's plugin loader.");
        }
        this.server = context.server();
        this.meta = context.meta();
        this.dataFolder = context.dataFolder();
        this.loader = context.loader();
        this.logger = server.createLogger(meta.getName());
    }

    /** Creates the plugin's main class with the given context. */
    public static JavaPlugin create(Class<? extends JavaPlugin> main, Context context) throws ReflectiveOperationException {
        CREATING.set(context);
        try {
            return main.getDeclaredConstructor().newInstance();
        } finally {
            CREATING.remove();
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Called by the server only. */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Path getDataPath() {
        return dataFolder.toPath();
    }

    public final LifecycleEventManager getLifecycleManager() {
        return server.lifecycleManager(this);
    }

    /** A file of the plugin's own jar (or class path), or null. */
    public final InputStream getResource(String name) {
        try {
            URL url = loader instanceof URLClassLoader jar ? jar.findResource(name) : loader.getResource(name);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a file of the jar into the data folder. */
    public final void saveResource(String name, boolean replace) {
        try (InputStream in = getResource(name)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            }
            Path target = getDataPath().resolve(name);
            if (Files.exists(target) && !replace) {
                logger.warning("Could not save " + target.getFileName() + " because it already exists.");
                return;
            }
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Could not save " + name, e);
        }
    }
}
