/*
 * Runs one backup on its own thread. run() has ZipHelper zip into zipFile and stops with "Backup
 * failed." if that returns false. Otherwise it PUTs the zip to the configured URL and uploads it
 * to Dropbox, each only when switched on, and then deletes the oldest local zips. Upload errors
 * are only logged as warnings, so such a run still ends with "Backup finished.".
 */
package nl.brateno.externalbackups.Tasks;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;

import nl.brateno.externalbackups.Util.ZipHelper;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginLogger;

/**
 * One backup on its own thread: zip, upload to the web server and/or Dropbox, drop old zips.
 */
public class BackupTask extends Thread {

    private final CommandSender sender;
    private final FileConfiguration config;
    private final String zipFile;
    private final PluginLogger logger;

    public BackupTask(CommandSender sender, FileConfiguration config, String zipFile, PluginLogger logger) {
        this.sender = sender;
        this.config = config;
        this.zipFile = zipFile;
        this.logger = logger;
    }

    @Override
    public void run() {
        tell("Backup started.");
        if (!new ZipHelper(zipFile).zipAll()) {
            tell("Backup failed.");
            return;
        }

        File zip = new File(zipFile);
        // Minutes to milliseconds, e.g. 60 gives 3,600,000; an int holds this only up to 35791
        // minutes, and a missing key gives 0, which HttpURLConnection takes as no time limit.
        int timeout = config.getInt("backupTimeOutInMinutes") * 60 * 1000;

        //Upload to webserver
        if (config.getBoolean("useServer")) {
            try {
                // The zip's name is appended straight to url, so url must end in '/': .../backup/
                // gives .../backup/<zip name>.
                HttpURLConnection connection = (HttpURLConnection) new URL(config.getString("url") + zip.getName()).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                // Sends the zip's size as Content-Length and streams the body instead of buffering
                // the whole zip in memory, so exactly that many bytes must follow.
                connection.setFixedLengthStreamingMode(zip.length());
                try (OutputStream out = connection.getOutputStream()) {
                    Files.copy(zip.toPath(), out);
                }
                // Reading the code completes the exchange; any 2xx counts as success, e.g. 201 /
                // 100 = 2, while 500 / 100 = 5 only logs a warning.
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    logger.log(Level.WARNING, "Upload to server failed: HTTP " + code);
                }
            } catch (IOException e) {
                logger.log(Level.WARNING, "Upload to server failed: " + e.getMessage());
            }
        }

        //Upload to Dropbox
        if (config.getBoolean("useDropbox")) {
            // Puts the same timeout on the Dropbox client's HTTP requests.
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("ExternalBackups").withHttpRequestor(new StandardHttpRequestor(
                    StandardHttpRequestor.Config.builder().withConnectTimeout(timeout, MILLISECONDS).withReadTimeout(timeout, MILLISECONDS).build())).build();
            DbxClientV2 client = new DbxClientV2(requestConfig, config.getString("dropboxAccessToken"));
            try (InputStream in = new FileInputStream(zip)) {
                client.files().uploadBuilder("/" + zip.getName()).uploadAndFinish(in);
            } catch (DbxException | IOException e) {
                logger.log(Level.WARNING, "Upload to Dropbox failed: " + e.getMessage());
            }
        }

        //Keep only the newest local backups
        File[] zips = zip.getParentFile().listFiles((dir, name) -> name.endsWith(".zip"));
        // Sorts oldest first by modification time, so the loop deletes the oldest zips beyond the
        // maximum, counting the new one. For example, 5 zips with a maximum of 3 lose the two
        // oldest, and a maximum of 0 deletes every zip, the new one too.
        Arrays.sort(zips, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < zips.length - config.getInt("maxAmountOfLocalBackups"); i++) {
            zips[i].delete();
        }

        tell("Backup finished.");
    }

    /**
     * Sends each status line to the logger and, when there is a sender, to it as well; scheduled
     * runs may pass none.
     */
    private void tell(String message) {
        logger.log(Level.INFO, message);
        if (sender != null) {
            sender.sendMessage(message);
        }
    }
}
