/*
 * Sends tagged messages to Android logcat and, while export is EXPORT_FILE, also appends them with
 * a timestamp to one nbc.log file in the folder that AppStorage reports. Each i, e and d call
 * first runs createLog to make sure the folder and file exist, then appends through write, and
 * only then decides whether to pass the message to logcat. The file receives every i, e and d
 * message whatever levels holds, while logcat output needs levels to be ALL or exactly the
 * matching level. The two public static fields are shared, mutable settings read on every call.
 * File problems are printed to standard output and swallowed inside write, getCurrentTime and
 * createLog.
 */
package com.ixnotec.bc.logging;

import android.util.Log;

import com.ixnotec.bc.storage.AppStorage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger 
{
	public enum LEVELS
	{
		ALL, DEBUG, ERROR, INFO, WARN, OFF
	}
	
	public enum EXPORT
	{
		EXPORT_FILE, NONE_FILE
	}
	
	/**
	 * Matched exactly, not as a threshold: WARN or OFF silences i, e and d in logcat but still
	 * lets w through.
	 */
	static public LEVELS levels = LEVELS.ALL;
	static public EXPORT export = EXPORT.EXPORT_FILE;
	
	private static String LOG_FILE = "nbc";
	
	static public void i(String tag, String msg)
	{
		if(export == EXPORT.EXPORT_FILE)
		{
			createLog();
			write(tag, msg);
		}
		
		if(levels == LEVELS.ALL || levels == LEVELS.INFO)
		{
			try {
				Log.i(tag, msg);
			} catch (Exception e) {
			}
		}
	}
	
	static public void i(String tag, String msg, Throwable tr)
	{
		if(export == EXPORT.EXPORT_FILE)
		{
			createLog();
			write(tag, msg, tr);
		}
		
		if(levels == LEVELS.ALL || levels == LEVELS.INFO)
			Log.i(tag, msg, tr);
	}
	
	static public void e(String tag, String msg)
	{
		if(export == EXPORT.EXPORT_FILE)
		{
			createLog();
			write(tag, msg);
		}
		
		if(levels == LEVELS.ALL || levels == LEVELS.ERROR)
		{
			try {
				Log.e(tag, msg);
			} catch (Exception e) {
			}
		}
	}
	
	static public void e(String tag, String msg, Throwable tr)
	{
		if(export == EXPORT.EXPORT_FILE)
		{
			createLog();
			write(tag, msg, tr);
		}
		
		if(levels == LEVELS.ALL || levels == LEVELS.ERROR)
		{
			try {
				Log.e(tag, msg, tr);
			} catch (Exception ex) {
				
			}
		}
	}
	
	/**
	 * Warnings go only to logcat, regardless of export and levels, and never reach the log file.
	 */
	static public void w(String tag, String msg)
	{
		try {
			Log.w(tag, msg);
		} catch (Exception e) {			
		}
	}
	
	static public void d(String tag, String msg)
	{
		if(export == EXPORT.EXPORT_FILE)
		{
			createLog();
			write(tag, msg);
		}
		
		if(levels == LEVELS.ALL || levels == LEVELS.DEBUG)
		{
			try {
				Log.d(tag, msg);
			} catch (Exception e) {
			}
		}
	}
	
	static public void d(String tag, String msg, Throwable tr)
	{
		if(export == EXPORT.EXPORT_FILE)
		{
			createLog();
			write(tag, msg, tr);
		}
		
		if(levels == LEVELS.ALL || levels == LEVELS.DEBUG)
			Log.d(tag, msg, tr);
	}
	
	/**
	 * Opens the file in append mode and closes it on every call, so no writer is held between
	 * calls; the stack trace lines follow the timestamped message line.
	 */
	private static void write(String tag, String msg, Throwable tr) 
	{
		try 
		{
			String path = AppStorage.getInstance().getLogFolderPath();
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(path + "/" + LOG_FILE + ".log", true)));
			writer.println("[" + FileLogger.getCurrentTime() + "] [" + tag + "]: " + msg);
			tr.printStackTrace(writer);
			writer.flush();
			writer.close();
		} 
		catch (Exception ex)
		{
			System.out.println("FileLogger - " + ex.getMessage());
		}
	}
	
	private static void write(String tag, String msg) {
		try {
			String path = AppStorage.getInstance().getLogFolderPath();
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(path + "/" + LOG_FILE + ".log", true)));
			writer.println("[" + FileLogger.getCurrentTime() + "] [" + tag + "]: " + msg);
			writer.flush();
			writer.close();
		} catch (Exception e) {
			System.out.println("FileLogger - " + e.getMessage());
		}
	}
	
	/**
	 * Uses the default locale's date-time format; on failure the entry gets an empty timestamp.
	 */
	private static String getCurrentTime() {
		String result = "";
		try {
			result = SimpleDateFormat.getDateTimeInstance().format(new Date());
		} catch (Exception e) {
			System.out.println("FileLogger - " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Must run before write, because FileWriter cannot create a missing folder.
	 */
	private static void createLog() {
		try {
			String path = AppStorage.getInstance().getLogFolderPath();
			File folder = new File(path);
			
			if (!folder.exists()) {
				folder.mkdirs();
			}
			
			File logFile = new File(path + "/" + LOG_FILE + ".log");
			if (!logFile.exists()) {
				System.out.println("create new log file...");
				logFile.createNewFile();
			} else {
				// Size in megabytes, e.g. 22,020,096 bytes / 1024 / 1024 = 21.0, which is above 20
				// and triggers the branch.
				double m = logFile.length() / 1024.0 / 1024.0; 
				if (m > 20.0) {
					// The next write starts a new file.
					logFile.delete();
					System.out.println("delete log file size: " + m + " megabytes");
				}
			}
		} catch(Exception e) {
			System.out.println("FileLogger - External storage directory was not exist!");
		}
	}
	
}
