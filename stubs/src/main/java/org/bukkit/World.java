// Stand-in for the Bukkit server API: only the members that the plug-in calls.
package org.bukkit;

public interface World {
    String getName();
}
