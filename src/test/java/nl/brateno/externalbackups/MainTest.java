/*
 * Tests the plug-in end to end in the working folder. enable() wipes the plug-in, backup and world
 * folders, writes the given YAML as config, starts a Server with two worlds, loads Main and
 * gathers every Bukkit log message in log. command() calls onCommand with a sender whose messages
 * land in told. backup() runs exbackup and waits for the start and end messages, since the backup
 * runs on its own thread.
 */
package nl.brateno.externalbackups;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;

// Runs in target/server, the plug-in's server folder.
class MainTest {

    /**
     * Copy-on-write lists, because the backup thread and the logger add to them while the test
     * thread reads.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    final List<String> told = new CopyOnWriteArrayList<>();
    final File config = new File("plugins/ExternalBackups/config.yml");
    Server server;
    Main main;

    /**
     * Each call adds one more handler to the shared Bukkit logger, so later messages are recorded
     * several times; logged() only asks whether one matches.
     */
    Main enable(String settings) throws Exception {
        log.clear();
        for (String dir : new String[] {"plugins", "externalBackup", "world", "world_nether"}) {
            FileUtils.deleteDirectory(new File(dir));
        }
        FileUtils.writeStringToFile(config, settings, "UTF-8");
        server = new Server("world", "world_nether");
        // Must come after new Server, whose constructor makes the world folders deleted just
        // above.
        Files.writeString(Path.of("world/level.dat"), "world");
        Bukkit.getLogger().addHandler(new StreamHandler() {
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }
        });
        // Loads through the test's class loader, so plugin.yml comes from the class path; load
        // also calls onEnable.
        return main = (Main) server.load(Main.class.getClassLoader());
    }

    boolean command(String name, boolean permitted) {
        return main.onCommand(new CommandSender() {
            // Grants only externalbackup.backup, and only when permitted is true.
            public boolean hasPermission(String permission) {
                return permitted && permission.equals("externalbackup.backup");
            }

            public void sendMessage(String message) {
                told.add(message);
            }
        }, new Command(name), name, new String[0]);
    }

    List<String> backup() throws Exception {
        told.clear();
        assertTrue(command("exbackup", true));
        // Two messages mean start plus either finish or failure.
        await(() -> told.size() == 2);
        return told;
    }

    /**
     * Polls every 50 ms for at most 600 rounds, i.e. 30 seconds, then returns without failing, so
     * callers' assertions catch a timeout.
     */
    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    boolean logged(String text) {
        return log.stream().anyMatch(line -> line.contains(text));
    }

    File[] zips() {
        return new File("externalBackup").listFiles();
    }

    /**
     * An empty config gets every default written in this order, the backup folder is made, and
     * onDisable logs the key's removal.
     */
    @Test
    void enableWritesEveryDefaultAndDisableDestroysTheKey() throws Exception {
        enable("").onDisable();
        assertEquals("serverName: ServerName\nmaxAmountOfLocalBackups: 3\nbackupTimeOutInMinutes: 60\nautomaticBackups: true\n"
                + "interval: 12H\nuseServer: false\nurl: http://example.com/backup/\nuseDropbox: false\n"
                + "dropboxAuthKey: generatedByPlugin\ndropboxAccessToken: generatedByPlugin\n", Files.readString(config.toPath()));
        assertTrue(new File("externalBackup").isDirectory());
        assertTrue(logged("Authentication key destroyed."));
    }

    @Test
    void exbackupZipsPluginsAndWorlds() throws Exception {
        enable("serverName: Test");
        // Without the permission, or with another command name, onCommand returns false.
        assertFalse(command("exbackup", false));
        assertFalse(command("other", true));
        assertEquals(List.of("Backup started.", "Backup finished."), backup());
        // serverName, '_', DateUtil's date text and .zip.
        assertTrue(zips()[0].getName().matches("Test_\\d{4}(-\\d\\d){2}_\\d\\d(-\\d\\d){2}\\.zip"));
        try (ZipFile zip = new ZipFile(zips()[0])) {
            assertNotNull(zip.getEntry("plugins/ExternalBackups/config.yml"));
            assertNotNull(zip.getEntry("world/level.dat"));
            // An empty world folder is still stored as a directory entry.
            assertNotNull(zip.getEntry("world_nether/"));
        }
    }

    /**
     * Intervals of 10M or 1W and automaticBackups: false schedule nothing, while 30M gives a
     * period of 30 × 60 × 20 = 36000 ticks; that many ticks run exactly one backup.
     */
    @Test
    void scheduledBackupNeedsThirtyMinutesAndAutomaticBackups() throws Exception {
        for (String settings : new String[] {"interval: 10M", "interval: 1W", "automaticBackups: false"}) {
            enable(settings);
            assertEquals(List.of(), server.getScheduler().getPendingTasks(), settings);
        }
        enable("interval: 30M");
        assertEquals(List.of(36000L), server.getScheduler().getPendingTasks());
        for (int tick = 0; tick < 36000; tick++) {
            server.getScheduler().tick();
        }
        await(() -> logged("Backup finished."));
        assertEquals(1, zips().length);
    }

    @Test
    void uploadsToWebServer() throws Exception {
        Map<String, byte[]> received = new ConcurrentHashMap<>();
        // An array, so the handler picks up the status changed later for the second run.
        int[] status = {201};
        // Port 0 lets the system pick a free port; -1 below sends no body.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            received.put(exchange.getRequestMethod() + " " + exchange.getRequestURI(), exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        web.start();
        enable("useServer: true\nurl: http://127.0.0.1:" + web.getAddress().getPort() + "/backup/");
        backup();
        File zip = zips()[0];
        // The PUT body must equal the zip byte for byte.
        assertArrayEquals(Files.readAllBytes(zip.toPath()), received.get("PUT /backup/" + zip.getName()));

        status[0] = 500;
        // Deleting the first zip makes the later count of one prove a single new zip.
        zip.delete();
        // A 500 response only logs a warning, and the backup still finishes.
        assertEquals("Backup finished.", backup().get(1));
        web.stop(0);
        assertTrue(logged("Upload to server failed: HTTP 500"));
        assertEquals(1, zips().length);
    }

    /**
     * Three old zips with modification times of 1, 2 and 3 × 10^11 ms plus the new one make 4. A
     * maximum of 2 deletes 2001 and 2002 and keeps 2003 and the new zip.
     */
    @Test
    void keepsOnlyTheNewestZips() throws Exception {
        enable("maxAmountOfLocalBackups: 2");
        for (int i = 1; i <= 3; i++) {
            File old = new File("externalBackup/ServerName_200" + i + ".zip");
            old.createNewFile();
            old.setLastModified(i * 100000000000L);
        }
        backup();
        assertEquals(2, zips().length);
        assertTrue(new File("externalBackup/ServerName_2003.zip").exists());
    }

    /**
     * Without a key, setup logs an authorize link; a pasted key alone fails the exchange and
     * leaves the token at its default. With a token set, no authorization is tried, and the upload
     * failure is only logged.
     */
    @Test
    void dropboxSetupInTwoStepsThenUpload() throws Exception {
        enable("useDropbox: true");
        assertTrue(logged("client_id=YOUR_DROPBOX_APP_KEY"));

        enable("useDropbox: true\ndropboxAuthKey: pasted-code");
        assertTrue(logged("Error in DbxWebAuth.authorize"));
        assertEquals("generatedByPlugin", main.getConfig().getString("dropboxAccessToken"));

        enable("useDropbox: true\ndropboxAuthKey: pasted-code\ndropboxAccessToken: token");
        assertEquals(List.of("Backup started.", "Backup finished."), backup());
        assertFalse(logged("AUTHENTICATION") || logged("DbxWebAuth"));
        assertTrue(logged("Upload to Dropbox failed"));
    }

    /**
     * Removing a world folder after enabling makes zipping fail without leaving
     * externalBackup/Cache behind; recreating it lets the next backup succeed.
     */
    @Test
    void failedCopyLeavesNoCache() throws Exception {
        enable("");
        FileUtils.deleteDirectory(new File("world_nether"));
        assertEquals(List.of("Backup started.", "Backup failed."), backup());
        assertFalse(new File("externalBackup/Cache").exists());

        new File("world_nether").mkdir();
        assertEquals(List.of("Backup started.", "Backup finished."), backup());
    }
}
