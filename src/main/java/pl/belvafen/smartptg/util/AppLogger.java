/*
 * Appends timestamped lines to a log file under a folder named after the app's name string, with a
 * Logs subfolder, in external storage. The static time format, folder name and stream are set by
 * open and read by write, deleteOldLogs and listLogFiles, so open has to run first. Without
 * write-storage permission, open returns early, logStream stays null and write drops messages.
 * logToConsole is empty, so nothing is echoed anywhere.
 */
package pl.belvafen.smartptg.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.belvafen.smartptg.R;

public class AppLogger {

    /**
     * Non-null once a file has been opened; close does not reset it to null.
     */
    private static FileOutputStream logStream;
    private static SimpleDateFormat timeFormat;
    private static String logFolder;

    public static void logToConsole(String s) {
    }

    /**
     * Calling open again starts a new file and closes the previous stream first.
     */
    public static void open(Context ctx) {

        if (!AppUtils.hasPermission(ctx, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            logToConsole("No WRITE_EXTERNAL_STORAGE permission");
            return;
        }

        // The same pattern names the file and prefixes each line. For example, opening at
        // 14:03:07.250 creates log_14:03:07.250.log.
        timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        logFolder = ctx.getString(R.string.app_name);

        try {
            File base = new File(Environment.getExternalStorageDirectory(), logFolder);
            if (!base.exists()) {
                base.mkdir();
            }

            File folder = new File(Environment.getExternalStorageDirectory(), logFolder + "/" + "Logs");
            if (!folder.exists()) {
                folder.mkdir();
            }

            // The name holds only the time of day and the stream opens in append mode. A later
            // open at the same millisecond on another day therefore appends to the existing file.
            File f = new File(folder, "log_" + timeFormat.format(new Date()) + ".log");
            // Closes any stream from an earlier open so that its handle is not leaked when
            // logStream is replaced.
            close();
            logStream = new FileOutputStream(f, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // writes to the file
    public static void write(String message) {
        logToConsole(message);
        if (logStream!=null) {
            try {
                // Each line is flushed right away, so lines already written survive a crash. Write
                // failures are silently ignored.
                logStream.write( (timeFormat.format( System.currentTimeMillis() )  + ": " + message +"\n").getBytes());
                logStream.flush();
            } catch (Exception ex) {
            }
        }
    }

    // closes the stream
    public static void close() {
        if (logStream!=null) {
            try {
                logStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // delete logs older than 'days' value
    public static void deleteOldLogs(int days) {
        File base = new File(Environment.getExternalStorageDirectory(), logFolder + "/" + "Logs" + "/");
        if (base.exists()) {
            File[] files = base.listFiles();
            if (files != null) {
                for (File logFile: files) {
                    // 24L makes the product a long, so large day counts do not overflow int. With
                    // days = 7 the cutoff is now minus 604,800,000 ms. With days = 0 every file
                    // not modified in the future is deleted, including the one currently open.
                    if ( logFile.lastModified() <= System.currentTimeMillis() - (days* 24L * 60 * 60 * 1000) ) {
                        logFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns null, not an empty array, when the folder is missing or cannot be listed.
     */
    public static File[] listLogFiles() {
        File base = new File(Environment.getExternalStorageDirectory(), logFolder + "/" + "Logs" + "/");
        if (base.exists()) {
            File[] files = base.listFiles();
            if (files != null) {
                return files;
            }
        }
        return null;
    }
}
