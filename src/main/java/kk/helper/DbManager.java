/*
 * Wraps access to the filelock SQLite database. Each method opens a writable handle, runs one
 * insert, update or delete, then closes it, logging and swallowing any exception, so callers get
 * no signal of failure. The nested helper creates the login, recovery and notes tables, and adds
 * the notes table when upgrading from version 1.
 */
package kk.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbManager {

	public DbManager(Context context) {
		dbHelper = new LockDbOpenHelper(context);
	}

	/**
	 * Created in the constructor and shared by all methods.
	 */
	public LockDbOpenHelper dbHelper;

	/**
	 * Inserts one row into the named table; the row id that insert returns is not used.
	 */
	public void insertRow(ContentValues values, String table) {
		try {
			SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
			sqlDB.insert(table, null, values);
			sqlDB.close();
		} catch (Exception e) {
			Log.i("DB Error", e.toString());
		}
	}

	/**
	 * Removes every row, since the where clause is null; the table itself stays.
	 */
	public void deleteTable(String tableName) {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete(tableName, null, null);
			db.close();
		} catch (Exception e) {
			Log.i("DB Error", e.toString());
		}
	}

	/**
	 * Updates the title of every notes_table row with this file_id; if no row matches, nothing
	 * changes.
	 */
	public void updateNoteTitle(String newTitle, String fileId) {
		try {
			SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
			ContentValues newValue = new ContentValues();
			newValue.put("title", newTitle);
			sqlDB.update("notes_table", newValue, "file_id=?", new String[] { fileId });
			sqlDB.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("DB Error", e.toString());
		}
	}

	public void updateNote(ContentValues noteToUpdate, String fileId) {
		try {
			SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
			sqlDB.update("notes_table", noteToUpdate, "file_id=?", new String[] { fileId });
			sqlDB.close();
		} catch (Exception e) {
			Log.i("DB Error", e.toString());
		}
	}

	public void deleteNote(String fileId) {
		try {
			SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
			sqlDB.delete("notes_table", "file_id=?", new String[] { fileId });
			sqlDB.close();
		} catch (Exception e) {
			Log.i("DB Error", e.toString());
		}
	}

	/**
	 * Database Helper to have database instance
	 */
	public class LockDbOpenHelper extends SQLiteOpenHelper {

		public LockDbOpenHelper(Context context) {
			// Schema version 2; opening a database stored at version 1 runs onUpgrade.
			super(context, "filelock", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists logininfo(password text, datetxt text);");
			db.execSQL("create table if not exists passwordrecovery(question text, answer text);");
			db.execSQL("create table if not exists notes_table(file_id text, file_path text, "
					+ "title text, icon int, stored_date datetime, message_count int);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 1 lacked only notes_table, and "if not exists" makes the statement harmless
			// if it is already there.
			if (oldVersion == 1) {
				db.execSQL("create table if not exists notes_table(file_id text, file_path text, "
						+ "title text, icon int, stored_date datetime, message_count int);");
			}
		}

	}

}
