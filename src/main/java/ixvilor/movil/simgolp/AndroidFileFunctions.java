package ixvilor.movil.simgolp;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Static helpers for small text files in the public Downloads directory.
 */
public class AndroidFileFunctions {

    /**
     * Returns the whole file with every line ending in "\n", even when the file's last line had
     * none. Returns null on any IOException, including a missing file.
     */
    public static String getFileValue(String filename, Context context) {
        try {

            StringBuffer datax = new StringBuffer();

            FileInputStream fIS = new FileInputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename));

            InputStreamReader iSR = new InputStreamReader(fIS);

            BufferedReader buffReader = new BufferedReader(iSR);

            String readString = buffReader.readLine();
            // Lines "a" and "b" come back as "a\nb\n".
            while (readString != null) {
                datax.append(readString);
                datax.append("\n");
                readString = buffReader.readLine();
            }

            buffReader.close();
            return datax.toString();

        } catch (IOException ioe) {
        }

        return null;
    }

    public static boolean appendFileValue(String filename, String filestring, Context context) {

        return writeToFile(filename, filestring, context, Context.MODE_APPEND);
    }

    public static boolean setFileValue(String filename, String filestring, Context context) {
        // writeToFile uses the mode only to choose overwrite or append, so this call truncates and
        // rewrites the file.
        return writeToFile(filename, filestring, context, Context.MODE_WORLD_READABLE);
    }

    /**
     * Writes only when external storage is mounted read-write. In any other storage state nothing
     * is written and the method returns false, as it does for an unsupported mode or an
     * IOException.
     */
    public static boolean writeToFile(String filename, String filestring, Context context, int mode) {
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            //We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            //We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            //Something else is wrong. It may be one of many other states, but all we need
            //to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if (mExternalStorageAvailable && mExternalStorageWriteable) {

            File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(sdCard, filename);
            try {
                // Only these three modes are accepted. Any other mode returns false without
                // touching the file. The append flag is true only for MODE_APPEND.
                if (mode == Context.MODE_WORLD_READABLE || mode == Context.MODE_WORLD_WRITEABLE || mode == Context.MODE_APPEND) {

                    try (FileOutputStream fOS = new FileOutputStream(file, mode == Context.MODE_APPEND)) {

                        fOS.write(filestring.getBytes());
                    }
                } else {

                    return false;
                }
            } catch (IOException ioe) {
                return false;
            }
        }

        return mExternalStorageWriteable;
    }

    /**
     * Deletes the Downloads file that writeToFile creates.
     */
    public static void deleteFile(String filename, Context context) {
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename).delete();
    }
}
