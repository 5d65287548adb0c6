// Stand-in for the Bukkit server API: the base of a plug-in, described by the plugin.yml in its jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private final String name = (String) describe(getClass().getClassLoader()).get("name");
    private final File configFile = new File("plugins/" + name, "config.yml");
    private FileConfiguration config;

    public static Map<String, Object> describe(ClassLoader loader) {
        return new Yaml().load(loader.getResourceAsStream("plugin.yml"));
    }

    public String getName() {
        return name;
    }

    public FileConfiguration getConfig() {
        try {
            // Bukkit also takes defaults from the jar's config.yml; this stub does not.
            return config == null ? config = new FileConfiguration(configFile) : config;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            // Bukkit logs a failed save instead of throwing.
            throw new UncheckedIOException(e);
        }
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
