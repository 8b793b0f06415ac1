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
        try {
            if (new File(context.getFilesDir() + "/pattern2").exists()) {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(context.getFilesDir() + "/pattern2"));
                String pattern = (String) ois.readObject();
                ois.close();
                return pattern;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static void savePattern(String pattern, Context context) {
        try {
            // Overwrites any earlier pattern, and any failure is swallowed.
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(context.getFilesDir() + "/pattern2"));
            oos.writeObject(pattern);
            oos.close();
        } catch (Exception e) {
        }
    }
}
