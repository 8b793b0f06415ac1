/*
 * Stores note messages on disk as Base64 text of UTF-8 JSON of the form
 * {"values":[{"title","desc","date"}]}, with date in epoch milliseconds, and rebuilds the
 * notes_table database rows from a directory of such files. readFile and writeFile handle the raw
 * UTF-8 text, encodeBase64 and decodeBase64 wrap it, and importNotes chains readFile, decodeBase64
 * and JSON parsing for each file before inserting or updating rows. isNoteTableEmpty reports
 * whether the table has any rows.
 */
package kk.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.orhanobut.logger.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import kk.helper.DbManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteBackup {

    /**
     * Appends a newline after every line, so the result always ends with one. On an error, it
     * returns what was read so far, which is empty if the file could not be opened.
     */
    public static String readFile(String filePath) {
        StringBuffer fileData = null;
        try {
            fileData = new StringBuffer("");
            FileInputStream fileInputStream = new FileInputStream(filePath);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");

            BufferedReader reader = new BufferedReader(inputStreamReader);
            String readString;
            while ((readString = reader.readLine()) != null) {
                fileData.append(readString + "\n");
            }
            reader.close();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return fileData.toString();
    }

    /**
     * Returns true only when the whole text was written. The file is closed on every path.
     */
    public static boolean writeFile(String filePath, String data) {
        // FileOutputStream without an append flag replaces any earlier content of the file.
        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            BufferedWriter writer = new BufferedWriter(outputStreamWriter);
            writer.write(data);
            writer.close();
            outputStreamWriter.close();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
    }

    /**
     * mkdirs makes sure the directory exists. listFiles can still return null, and then nothing is
     * imported.
     */
    public static void importNotes(String dirPath, DbManager dbHelper) {
        File dir = new File(dirPath);
        dir.mkdirs();
        File[] files = dir.listFiles();
        if (files != null) {
            // Stored dates use this pattern in the device's time zone, for example "2020-01-31
            // 13:05:00".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (File file : files) {
                try {
                    // appDataDir also holds the intruder/ and theme/ folders, which are not notes.
                    if (file.isDirectory()) continue;
                    // The row is paired with its file by the file's name, as MessageEditActivity
                    // names it, even when the file's first message was since edited or deleted.
                    String fileId = file.getName().replace(".txt", "");
                    // A missing ".txt" suffix leaves the name unchanged, and every occurrence is
                    // removed, so "a.txt" gives "a".
                    String fileContent = decodeBase64(readFile(file.getAbsolutePath()));
                    JSONObject obj = new JSONObject(fileContent);
                    Logger.json(obj.toString());
                    JSONArray array = obj.getJSONArray("values");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject child = array.getJSONObject(i);
                        String date = sdf.format(new Date(Long.parseLong(child.getString("date"))));
                        // One file is one note: its first message inserts the row, every later
                        // one updates it, also under a title that a rename gave.
                        if (i > 0) {
                            Logger.i("updated");
                            ContentValues values = new ContentValues();
                            values.put("title", child.getString("title"));
                            values.put("stored_date", date);
                            values.put("message_count", 1);
                            dbHelper.updateNote(values, fileId);

                        } else {
                            Logger.i("inserted");
                            ContentValues values = new ContentValues();
                            values.put("file_id", fileId);
                            values.put("file_path", file.getName());
                            values.put("title", child.getString("title"));
                            // Gives a random icon number from 0 to 4.
                            values.put("icon", new Random().nextInt(5));
                            values.put("stored_date", date);
                            values.put("message_count", 1);
                            dbHelper.insertRow(values, "notes_table");
                        }
                    }
                } catch (Exception e) {
                    // A file that is no note is skipped; the files after it are still imported.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts every row of notes_table and closes the cursor before answering.
     */
    public static boolean isNoteTableEmpty(DbManager dbHelper) {
        SQLiteDatabase database = dbHelper.dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from notes_table", null);
        boolean empty = cursor.getCount() <= 0;
        cursor.close();
        return empty;
    }

    /**
     * Base64.DEFAULT inserts line breaks into long output. The method returns null only if UTF-8
     * encoding fails.
     */
    public static String encodeBase64(String data) {
        String encodedFile = null;
        try {
            encodedFile = Base64.encodeToString(data.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedFile;
    }


    /**
     * Base64.decode throws IllegalArgumentException on bad input. Callers catch it as part of
     * their general exception handling.
     */
    public static String decodeBase64(String data) {
        byte[] decodedStr = Base64.decode(data, Base64.DEFAULT);
        String line = null;
        try {
            line = new String(decodedStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return line;
    }
}
