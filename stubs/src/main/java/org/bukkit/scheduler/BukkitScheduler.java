// Stand-in for the Bukkit server API: runs repeating tasks on the thread that calls tick().
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>(); // task -> {next tick, period}
    private long ticks;

    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.put(task, new long[] {ticks + delay, period});
        return tasks.size();
    }

    /**
     * Returns task periods; Bukkit returns BukkitTask objects.
     */
    public List<Long> getPendingTasks() {
        List<Long> periods = new ArrayList<>();
        tasks.values().forEach(time -> periods.add(time[1]));
        return periods;
    }

    public void tick() {
        ticks++;
        tasks.forEach((task, time) -> {
            if (time[0] <= ticks) {
                time[0] += time[1];
                task.run();
            }
        });
    }
}
