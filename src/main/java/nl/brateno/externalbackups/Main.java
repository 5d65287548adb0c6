/*
 * A Bukkit plugin that backs up the server to a zip file on a timer or on command, and can link a
 * Dropbox account. onEnable must run first. It writes the config defaults, sets the server name
 * and makes the backup folder. When Dropbox is on, it runs one of two setup steps, chosen by
 * whether the config still holds the "generatedByPlugin" placeholders. Last, it turns the interval
 * setting into ticks and registers a repeating task. Both the scheduled run and the exbackup
 * command end in createBackup, which builds a dated zip path and hands it with the shared config
 * and logger to a new BackupTask.
 */
package nl.brateno.externalbackups;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.json.JsonReadException;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import nl.brateno.externalbackups.Container.AuthKey;
import nl.brateno.externalbackups.Tasks.BackupTask;
import nl.brateno.externalbackups.Util.DateUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginLogger;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Main extends JavaPlugin {

    //Dropbox app credentials
    private static final String DROPBOX_KEYS = "{\n" +
            "  \"key\": \"YOUR_DROPBOX_APP_KEY\",\n" +
            "  \"secret\": \"YOUR_DROPBOX_APP_SECRET\"\n" +
            "}";

    /**
     * Fetched once when the plugin is built; the same object is read by onEnable, passed to each
     * BackupTask and written by dropboxSetup before saveConfig.
     */
    FileConfiguration config = getConfig();
    PluginLogger logger = new PluginLogger(this);
    AuthKey authKey;
    /**
     * Set in onEnable before any backup can run, and used as the prefix of every zip file name.
     */
    String SERVERNAME;
    String EXTERNAL_BACKUPS_ZIP;

    public void onEnable() {

        //Startup Message
        logger.log(Level.INFO, "Successful enabled!");

        //General config
        config.addDefault("serverName", "ServerName");
        config.addDefault("maxAmountOfLocalBackups", 3);
        config.addDefault("backupTimeOutInMinutes", 60);
        config.addDefault("automaticBackups", true);
        config.addDefault("interval", "12H");

        //Webserver config
        config.addDefault("useServer", false);
        config.addDefault("url", "http://example.com/backup/");
        //Dropbox
        config.addDefault("useDropbox", false);
        // Both Dropbox keys start as the "generatedByPlugin" placeholder, which onEnable compares
        // against to choose the setup step.
        config.addDefault("dropboxAuthKey", "generatedByPlugin");
        config.addDefault("dropboxAccessToken", "generatedByPlugin");

        // copyDefaults adds only the keys the file lacks and keeps values the user already set, so
        // saveConfig writes a complete file.
        config.options().copyDefaults(true);
        saveConfig();

        //Set Server Name
        SERVERNAME = config.getString("serverName");

        //Create Backup folder if not excits
        createFolder();

        //Dropbox Setup
        if (config.getBoolean("useDropbox")) {
            try {
                // The key still at its placeholder gives step 1, which prints the link. A key
                // pasted in while the token is still the placeholder gives step 2, the exchange.
                // With both replaced, no setup runs.
                if ("generatedByPlugin".equals(config.getString("dropboxAuthKey"))) { //First Setup
                    dropboxSetup(1);
                } else if (config.getString("dropboxAccessToken").equals("generatedByPlugin") && !"generatedByPlugin".equals(config.getString("dropboxAuthKey"))) { //After Setup
                    dropboxSetup(2);
                }
            } catch (IOException e) {
                logger.log(Level.WARNING, "Error while initialising Dropbox: " + e.getMessage());
            }
        }


        //Get Backup Time
        boolean automaticBackup = config.getBoolean("automaticBackups");
        String interval = config.getString("interval");
        long intervalInTicks = 0;

        // The suffix selects the unit at 20 ticks per second, for example "12H" gives 12*60*60*20
        // = 864000 ticks. Any other suffix leaves 0. replace strips every occurrence of the
        // letter, not only the last one.
        if (interval.endsWith("M")) {
            intervalInTicks = Long.parseLong(interval.replace("M", "")) * 60 * 20;
        } else if (interval.endsWith("H")) {
            intervalInTicks = Long.parseLong(interval.replace("H", "")) * 60 * 60 * 20;
        } else if (interval.endsWith("D")) {
            intervalInTicks = Long.parseLong(interval.replace("D", "")) * 24 * 60 * 60 * 20;
        }


        //Create Backup Scheduler if automatic backups are on and the interval is at least 30 minutes
        if (automaticBackup && intervalInTicks >= 36000) {
            BukkitScheduler scheduler = getServer().getScheduler();
            // The first run waits one full interval, then it repeats every interval on the main
            // server thread; the null sender marks a scheduled run.
            scheduler.scheduleSyncRepeatingTask(this, new Runnable() {
                @Override
                public void run() {
                    createBackup(null);
                }
            }, intervalInTicks, intervalInTicks);
        } else if (automaticBackup && intervalInTicks > 0) {
            logger.log(Level.WARNING, "Unable to register sheduler, please check the config. Please note that the minimum shedule time is 30 Minutes");
        } else if (automaticBackup) {
            logger.log(Level.WARNING, "Unable to register sheduler, please check the config.");
        }

    }

    //Commands
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String args[]){

        // Returning false, for another command or a missing permission, makes Bukkit send the
        // command's usage message.
        if (cmd.getName().equalsIgnoreCase("exbackup") && sender.hasPermission("externalbackup.backup")) {
            createBackup(sender);
            return true;
        }
        return false;
    }

    private void createBackup(CommandSender sender) {

        //Create .zip file
        EXTERNAL_BACKUPS_ZIP = "externalBackup/" + SERVERNAME + "_" + DateUtil.dateToString(DateUtil.today()) + ".zip";

        //Start backup as a new task
        BackupTask backupTask = new BackupTask(sender, config, EXTERNAL_BACKUPS_ZIP, logger);
        // The path string is passed by value, so a later createBackup that reassigns the field
        // does not change the target of a task already started.
        backupTask.start();

    }

    //Create backup directory if not excists
    private void createFolder() {
        File dir = new File("externalBackup");
        if (!(dir.exists())) {
            dir.mkdir();
        }
    }

    public void onDisable(){
        logger.log(Level.INFO, "Destroying Authentication keys...");
        // Only drops this reference; the access token saved in the config is left untouched.
        authKey = null;
        logger.log(Level.INFO, "Authentication key destroyed.");
    }

    /**
     * step is 1 to print the authorization link or 2 to exchange the pasted code; any other value
     * reads the app keys and then does nothing.
     */
    private void dropboxSetup(int step) throws IOException {
        DbxAppInfo appInfo;
        try {
            appInfo = DbxAppInfo.Reader.readFully(DROPBOX_KEYS);
        } catch (JsonReadException e) {
            logger.log(Level.WARNING, "DropboxAPI: Error reading Json " + e.getMessage());
            return;
        }

        DbxRequestConfig requestConfig = new DbxRequestConfig("ExternalBackups");
        DbxWebAuth webAuth = new DbxWebAuth(requestConfig, appInfo);
        DbxAuthFinish authFinish;

        if (step == 1) {
            // Run through Dropbox API authorization process
            DbxWebAuth.Request webAuthRequest = DbxWebAuth.newRequestBuilder()
                    .withNoRedirect()
                    .build();

            String authorizeUrl = webAuth.authorize(webAuthRequest);
            logger.log(Level.INFO, "______AUTHENTICATION REQUIRED 1/2______");
            logger.log(Level.INFO, "  You need to authenticate this plugin first:");
            logger.log(Level.INFO, "1. Go to " + authorizeUrl);
            logger.log(Level.INFO, "2. Click \"Allow\" (you might have to log in first).");
            logger.log(Level.INFO, "3. Copy the authentication code and paste it in the config. (Dont close the browser yet!)");
            logger.log(Level.INFO, "4. Reload the server and complete step 2");
            logger.log(Level.INFO, "_______________________________________");

        } else if (step == 2) {
            //get Key
            String code = config.getString("dropboxAuthKey");
            if (code == null) {
                logger.log(Level.WARNING, "No Auth Key!");
                return;
            }
            // Strips whitespace picked up when pasting the code into the config.
            code = code.trim();

            try {
                // Exchanges the one-time code for an access token. On DbxException the token stays
                // at its placeholder, so step 2 is tried again on the next enable.
                authFinish = webAuth.finishFromCode(code);
            } catch (DbxException ex) {
                logger.log(Level.WARNING, "Error in DbxWebAuth.authorize: " + ex.getMessage());
                return;
            }

            logger.log(Level.INFO, "______AUTHENTICATION COMPLETE 2/2______");
            logger.log(Level.INFO, "  You need to authenticate this plugin first:");
            logger.log(Level.INFO, "     Authorization complete.");
            logger.log(Level.INFO, " - User ID: " + authFinish.getUserId());
            logger.log(Level.INFO, " - Access Token: saved to config");
            logger.log(Level.INFO, " You may now close the browser and reload the server.");
            logger.log(Level.INFO, "_______________________________________");

            //save access token
            config.set("dropboxAccessToken", authFinish.getAccessToken());
            saveConfig();

        }

    }
}
