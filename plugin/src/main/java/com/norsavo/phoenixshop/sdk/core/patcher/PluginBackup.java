package com.norsavo.phoenixshop.sdk.core.patcher;

import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PluginBackup {
    public static void createBackup(Plugin plugin) {
        File pluginFolder = plugin.getDataFolder();
        String currentDate = getCurrentDate();
        File backupFolder = new File(pluginFolder, "backups");
        if(!backupFolder.exists()) backupFolder.mkdirs();
        // The name has minute precision, so two backups within the same minute write to the same
        // file and the later one replaces the earlier.
        File backupFile = new File(backupFolder, "backup_" + currentDate + ".zip");
        try(FileOutputStream fos = new FileOutputStream(backupFile);
            ZipOutputStream zos = new ZipOutputStream(fos)) {
            zipFolder(pluginFolder, pluginFolder.getName(), zos);
        } catch (IOException e) {
            // Failures are logged and not rethrown, so the caller cannot tell whether a complete
            // backup was written.
            plugin.getLogger().error("Error while creating a backup", e);
        }
    }

    /**
     * Entries are named from the folder name down, so the archive holds one top-level folder.
     * Backslashes become '/' because zip entry names use forward slashes on every platform.
     */
    private static void zipFolder(File folderToZip, String zipEntryName, ZipOutputStream zos) throws IOException {
        File[] files = folderToZip.listFiles();
        // listFiles returns null for an unreadable path or a non-directory, so that branch adds
        // nothing.
        if(files == null) return;
        for(File file : files) {
            // The backups folder is skipped so each archive does not contain earlier archives or
            // the zip being written. Only directories are ever skipped, and names are matched
            // case-insensitively.
            if(isIgnoredFolder(file)) continue;
            String entryName = zipEntryName + File.separator + file.getName();
            if(file.isDirectory()) {
                zipFolder(file, entryName, zos);
            }else {
                zos.putNextEntry(new ZipEntry(entryName.replace("\\", "/")));
                try(FileInputStream fis = new FileInputStream(file)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                }
                zos.closeEntry();
            }
        }
    }

    private static boolean isIgnoredFolder(File file) {
        if(!file.isDirectory()) return false;
        String name = file.getName().toLowerCase();
        return name.equals("backups") || name.equals("debug_output");
    }

    private static String getCurrentDate() {
        LocalDateTime now = LocalDateTime.now();
        java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm");
        return now.format(formatter);
    }


}
