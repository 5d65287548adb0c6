// Stand-in for a Bukkit server, run in a server folder as: java -jar <this jar> [world ...]
// It makes the worlds' folders, loads the plug-ins in plugins/, ticks the scheduler 20 times a
// second and hands console commands to the plug-ins; "stop" or the end of the input ends it.
package org.bukkit;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final List<World> worlds = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final Map<String, Object> usages = new HashMap<>();

    public Server(String... worldNames) {
        for (String name : worldNames) {
            new File(name).mkdirs();
            worlds.add(() -> name);
        }
        Bukkit.server = this;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException {
        Map<String, Object> description = JavaPlugin.describe(loader);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugins.add(plugin);
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((name, command) -> {
            commands.put(name, plugin);
            usages.put(name, command == null ? null : command.get("usage"));
        });
        try {
            plugin.onEnable();
        } catch (RuntimeException | LinkageError e) {
            Bukkit.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), e);
        }
        return plugin;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(args.length > 0 ? args : new String[] {"world"});
        new File("plugins").mkdir();
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            try {
                server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
            } catch (Exception e) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not load " + jar, e);
            }
        }

        CommandSender sender = new CommandSender() {
            public boolean hasPermission(String permission) {
                return true;
            }

            public void sendMessage(String message) {
                System.out.println(message);
            }
        };
        // The server's main thread: it ticks 20 times a second and runs the console's commands.
        ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
        mainThread.scheduleAtFixedRate(server.scheduler::tick, 50, 50, TimeUnit.MILLISECONDS);
        Scanner in = new Scanner(System.in);
        String[] words;
        while (in.hasNextLine() && !(words = in.nextLine().trim().split("\\s+"))[0].equals("stop")) {
            String[] command = words;
            JavaPlugin plugin = server.commands.get(command[0]);
            mainThread.execute(() -> {
                if (plugin == null) {
                    sender.sendMessage("Unknown command: " + command[0]);
                } else if (!plugin.onCommand(sender, new Command(command[0]), command[0], Arrays.copyOfRange(command, 1, command.length))) {
                    // Bukkit sends the usage only when one is given, with <command> replaced by
                    // the label; here the raw value follows "Usage: ", or null when none.
                    sender.sendMessage("Usage: " + server.usages.get(command[0]));
                }
            });
        }
        mainThread.execute(() -> server.plugins.forEach(JavaPlugin::onDisable));
        mainThread.shutdown();
    }
}
