/*
 * Reads and writes java.util.Properties as XML files in a directory built by appending extraPath
 * to the app files directory, creating that directory on each call. Both file methods are
 * synchronized on the class, so a load and a save never overlap within one process. A missing file
 * or an IO error on load yields null, not an empty Properties.
 */
package jp.evvetro.android.obfuscated.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Loads and saves properties stored as XML files below the app's files directory.
 */
public final class PropertiesFiles {

    private PropertiesFiles() {
    }

    public synchronized static Properties loadProperties(final String filename, final String extraPath, final Context context) {
        final Properties retValue = new Properties();
        try {
            // extraPath is joined by plain string concatenation. "/cfg" gives a cfg subdirectory,
            // but "cfg" without a leading separator only extends the files directory name.
            final String filesDir = context.getFilesDir() + extraPath;
            final File dir = new File(filesDir);
            dir.mkdirs();

            final File file = new File(dir, filename);
            if (file.exists()) {
                final FileInputStream fileInputStream = new FileInputStream(file);
                retValue.loadFromXML(fileInputStream);
            } else {
                return null;
            }
        } catch (IOException ignored) {
            return null;
        }

        return retValue;
    }

    /**
     * Returns the value for key, or null when the key is absent. properties must be non-null.
     */
    public static String getProperty(final Properties properties, final String key) {
        if (properties.containsKey(key)) {
            return properties.getProperty(key);
        } else {
            return null;
        }
    }

    /**
     * Replaces the whole file with the given properties. An IO error is logged and swallowed, so
     * callers get no failure signal. The stream is closed in finally, even after a failed write.
     */
    public synchronized static void saveProperties(final Properties properties, final String filename, final String extraPath, final Context context) {
        final String filesDir = context.getFilesDir() + extraPath;
        final File dir = new File(filesDir);
        dir.mkdirs();

        final File file = new File(dir, filename);
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(file);
            properties.storeToXML(fout, null);
        } catch (IOException e) {
            Logger.d();
        } finally {
            try {
                if (null != fout) {
                    fout.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

}
