package app.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one pattern string, serialized as a Java object, in the app's files directory under
 * "pattern2".
 */
public class PatternStorage {

    /**
     * Returns null when the file is missing or unreadable. The secret door fragments then open the
     * PIN screen instead.
     */
    public static String loadPattern(Context context) {
        FileInputStream fis = null;
        try {
            if (new File(context.getFilesDir() + "/pattern2").exists()) {
                fis = new FileInputStream(context.getFilesDir() + "/pattern2");
                ObjectInputStream ois = new ObjectInputStream(fis);
                String pattern = (String) ois.readObject();
                ois.close();
                return pattern;
            }
        } catch (Exception e) {
            // A corrupt file throws before the close above.
            try { if (fis != null) fis.close(); } catch (Exception ignored) { }
        }
        return null;
    }

    /**
     * Returns false when the pattern could not be written, so the caller does not report it saved.
     */
    public static boolean savePattern(String pattern, Context context) {
        FileOutputStream fos = null;
        try {
            // Overwrites any earlier pattern.
            fos = new FileOutputStream(context.getFilesDir() + "/pattern2");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(pattern);
            oos.close();
            return true;
        } catch (Exception e) {
            try { if (fos != null) fos.close(); } catch (Exception ignored) { }
            return false;
        }
    }
}
