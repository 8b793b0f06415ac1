/*
 * Tracks failed password entries and restores them from a private file that stores a serialized
 * JSON string. It keeps a current count, a running total, the time of the last update, and the
 * current and previous lock level. loadFromStorage builds a new instance and falls back to reset
 * defaults when the file is absent or unreadable. getWaitTime maps the previous level to a
 * lock-out length and formats it with formatTime.
 */
package app.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.json.JSONObject;

public class PasswordAttempts implements Serializable{

	private int attempts;
	private int totalAttempts;
	private long lastUpdated;
	private LockLevel level, previousLevel;



	public enum LockLevel
	{
		NORMAL,MEDIUM,HIGH,VERY_HIGH
	}

	public PasswordAttempts()
	{
		// Starts from the same zeroed NORMAL state that reset restores.
		reset();
	}

	public LockLevel getPreviousLevel()
	{
		return previousLevel;
	}


	/**
	 * The receiver is left unchanged, so callers must use the returned object.
	 */
	public PasswordAttempts loadFromStorage(Context context){
		PasswordAttempts passwordAttempt = null;
		FileInputStream fileStream = null;
		try {
			File file = new File(context.getFilesDir() + "/PasswordAttempts");
			if (file.exists()) {
				fileStream = new FileInputStream(context.getFilesDir() + "/PasswordAttempts");
				ObjectInputStream inputStream = new ObjectInputStream(fileStream);
				// The file holds a single serialized String containing JSON, not a serialized
				// PasswordAttempts.
				String savedString = (String) inputStream.readObject();
				inputStream.close();
				JSONObject jsonObject = new JSONObject(savedString);
				passwordAttempt = new PasswordAttempts();
				// Keys must match the stored spelling exactly, including noOfAttemps. A missing
				// key or an unknown level name throws, and the result becomes a fresh default
				// instance.
				passwordAttempt.setAttempts(jsonObject.getInt("noOfAttemps"));
				passwordAttempt.setLastUpdated(jsonObject.getLong("lastUpdated"));
				passwordAttempt.setLevel(LockLevel.valueOf(jsonObject.getString("level")));
				passwordAttempt.setPreviousLevel(LockLevel.valueOf(jsonObject.getString("previous_level")));
				passwordAttempt.setTotalAttempts(jsonObject.getInt("totalNoOfAttempts"));
			}
			else
				passwordAttempt = new PasswordAttempts();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			passwordAttempt = new PasswordAttempts();
			// A corrupt file or another object type throws before the close above.
			try { if (fileStream != null) fileStream.close(); } catch (Exception e) { }
		}
		return  passwordAttempt;
	}

	public void setAttempts(int noOfAttempts)
	{
		this.attempts =  noOfAttempts;
	}

	public void setLastUpdated( long lastUpdated)
	{
		this.lastUpdated = lastUpdated;
	}

	public void setLevel( LockLevel level)
	{
		this.level = level;
	}

	public long getLastUpdated()
	{
		return lastUpdated;
	}

	public String formatTime(long millis)
	{
		// Example: 75000 ms gives 75 s, which is 15 seconds and 1 minute, shown as " 1:15" because
		// %2d pads with a space. 20000 ms has no minutes and shows as "20". Minutes wrap at 60, so
		// hours are dropped.
		int seconds = (int) (millis / 1000) % 60 ;
		int minutes = (int) ((millis / (1000*60)) % 60);
		if(minutes > 0)
			return String.format("%2d:%02d", minutes, seconds);
		else
			return String.format("%02d", seconds);
	}

	public void setTotalAttempts(int totalAttempts)
	{
		this.totalAttempts = totalAttempts;
	}

	public void setPreviousLevel(LockLevel previousLevel){this.previousLevel = previousLevel;}

	public int getTotalAttempts()
	{
		return this.totalAttempts;
	}

	public void reset()
	{
		this.attempts = 0;
		this.totalAttempts = 0;
		this.level = LockLevel.NORMAL;
		this.previousLevel = LockLevel.NORMAL;
		this.lastUpdated = 0;

	}

	// Lock-out duration in milliseconds grows with the previous lock level
	public String getWaitTime()
	{
		String waitTime="";
		// After reset, previousLevel is NORMAL and the wait shows as "20". VERY_HIGH gives 120000
		// ms, shown as " 2:00". If previousLevel is null, no branch matches and the empty string
		// is returned.
		if(getPreviousLevel() == LockLevel.NORMAL)
			waitTime = formatTime(20000L);
		else if(getPreviousLevel() == LockLevel.MEDIUM)
			waitTime = formatTime(40000L);
		else if(getPreviousLevel() == LockLevel.HIGH)
			waitTime = formatTime(60000L);
		else if(getPreviousLevel() == LockLevel.VERY_HIGH)
			waitTime = formatTime(120000L);

		return  waitTime;
	}


}
