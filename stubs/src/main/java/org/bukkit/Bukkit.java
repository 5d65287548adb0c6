// Stand-in for the Bukkit server API: only the members that the plug-in calls.
package org.bukkit;

import java.util.List;
import java.util.logging.Logger;

public final class Bukkit {

    static Server server;
    private static final Logger LOGGER = Logger.getLogger("Minecraft");

    public static Server getServer() {
        return server;
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
