// Stand-in for the Bukkit server API: a logger whose lines carry the plug-in's name.
package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginLogger extends Logger {

    private final String prefix;

    public PluginLogger(JavaPlugin plugin) {
        super(plugin.getClass().getCanonicalName(), null);
        prefix = "[" + plugin.getName() + "] ";
        setParent(Bukkit.getLogger());
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
