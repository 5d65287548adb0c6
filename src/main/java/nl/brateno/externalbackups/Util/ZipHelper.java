/*
 * Builds a zip of the plugins folder and every loaded world folder. zipAll is the entry point. It
 * first records the world names into worldPaths, which copyFolders then reads. It copies
 * everything into the externalBackup/Cache folder, writes the contents of that folder to the given
 * zip path, and deletes the cache. It returns false when the cache cannot be created or any
 * IOException occurs.
 */
package nl.brateno.externalbackups.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;
import org.bukkit.World;

public class ZipHelper extends DateUtil {

    private static final String PLUGINS = "plugins";
    private static final String EXTERNAL_BACKUPS = "externalBackup";
    private static final String EXTERNAL_BACKUPS_CACHE = "externalBackup/Cache";
    private static final String TAG = "[ExternalBackups] ";

    /**
     * Target path of the archive, fixed for the life of this helper.
     */
    String EXTERNAL_BACKUPS_ZIP;

    Logger logger = Bukkit.getLogger();
    /**
     * Filled by zipAll and read by copyFolders, so copyFolders works only after zipAll has set it.
     */
    private String[] worldPaths;


    public ZipHelper(String zipFile) {
        this.EXTERNAL_BACKUPS_ZIP = zipFile;
    }

    public Boolean zipAll() {

        //Get all worlds
        worldPaths = new String[Bukkit.getWorlds().size()];
        int count = 0;
        for (World w : Bukkit.getServer().getWorlds()) {
            worldPaths[count] = w.getName();
            count = count + 1;
        }

        //Create Backup folder
        File dir = new File(EXTERNAL_BACKUPS);
        if (!(dir.exists())) {
            dir.mkdirs();
        }

        //Zip files
        try {
            if (!copyFolders()) {
                Bukkit.getLogger().log(Level.WARNING, "Failed to copy files");
                return false;
            } else {
                // Zipping the cache rather than the live folders puts plugins and each world
                // folder at the archive root.
                zipDirectory(new File(EXTERNAL_BACKUPS_CACHE), new File(EXTERNAL_BACKUPS_ZIP));
                // The cache is removed after the zip, and after a failed copy or zip below;
                // copyFolders needs it gone before it can proceed.
                cleanUp();
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, TAG + e.getMessage());
            // deleteQuietly swallows its own errors, so a failed delete cannot replace the
            // original exception or the false result.
            FileUtils.deleteQuietly(new File(EXTERNAL_BACKUPS_CACHE));
            return false;
        }

        return true;

    }

    private void cleanUp() throws IOException {
        logger.log(Level.INFO, TAG + "Cleaning up mess...");

        //Delete cache directory
        File cache = new File(EXTERNAL_BACKUPS_CACHE);
        FileUtils.deleteDirectory(cache);

        logger.log(Level.INFO, TAG + "Cleanup succeeded.");
    }

    //Copy all folder neccasery to the cache folder
    private Boolean copyFolders() throws IOException {

        logger.log(Level.INFO, TAG + "Copy files to cache location...");

        //Make a cache dir
        File cacheDir = new File(EXTERNAL_BACKUPS_CACHE);
        // mkdir returns false if Cache already exists; its parent was created in zipAll.
        if (!(cacheDir.mkdir())) {
            return false;
        }

        //Copy files from plugins folder
        File pluginDir = new File(PLUGINS);
        copy(pluginDir, PLUGINS);

        //Copy the world folders
        for (String path : worldPaths) {
            File file = new File(path);
            copy(file, path);
        }

        logger.log(Level.INFO, TAG + "Copy Succeeded.");
        return true;
    }

    private void copy(File from, String dirName) throws IOException {
        File toDir = new File(EXTERNAL_BACKUPS_CACHE + "/" + dirName);
        // copyDirectory copies recursively and creates the target, for example world "world" lands
        // in "externalBackup/Cache/world".
        FileUtils.copyDirectory(from, toDir);
    }


    private void zipDirectory(File dir, File zipFile) throws IOException {

        logger.log(Level.INFO, TAG + "Zipping Files...");

        // try-with-resources closes the zip stream, which finishes the archive, even when an entry
        // fails.
        try (FileOutputStream fout = new FileOutputStream(zipFile);
             ZipOutputStream zout = new ZipOutputStream(fout)) {
            // The empty base path keeps entry names relative to the cache, for example
            // "world/region/r.0.0.mca".
            zipSubDirectory("", dir, zout);
        }

        logger.log(Level.INFO, TAG + "Files successfully zipped.");

    }

    private void zipSubDirectory(String basePath, File dir, ZipOutputStream zout) throws IOException {
        byte[] buffer = new byte[4096];
        File[] files = dir.listFiles();

        for (File file : files) {
            if (file.isDirectory()) {
                // The trailing slash marks a directory entry in the zip and becomes the prefix of
                // every child's entry name.
                String path = basePath + file.getName() + "/";
                zout.putNextEntry(new ZipEntry(path));
                zipSubDirectory(path, file, zout);
                zout.closeEntry();
            } else {
                try (FileInputStream fin = new FileInputStream(file)) {
                    zout.putNextEntry(new ZipEntry(basePath + file.getName()));
                    int length;
                    // read returns -1 at end of file, and writing only length bytes keeps a short
                    // final chunk from carrying stale buffer data.
                    while ((length = fin.read(buffer)) > 0) {
                        zout.write(buffer, 0, length);
                    }
                    zout.closeEntry();
                }
            }
        }
    }
}
