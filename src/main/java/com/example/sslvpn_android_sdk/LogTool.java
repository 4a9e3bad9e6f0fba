/*
 * Writes tagged messages and stack traces to the file set by setLogFilePath, and also to logcat
 * while flag is true. Each entry gets a timestamp prefix and a CRLF ending. Until both path parts
 * are set, file writes are dropped silently. Once the file passes 16 MiB, the next entry is
 * written without appending.
 */
package com.example.sslvpn_android_sdk;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.callatec.sslvpn.util.FileUtil;

public class LogTool {
	private static String logFileDir;
	private static String logFileName;
    /**
     * H, m and s are not zero-padded, so a time renders like 9:5:3.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd H:m:s", Locale.CHINA );
	public static boolean flag = false;
	public static void Log(int priority, String tag, String msg){
        if (flag) {
            Log.println(priority, tag, msg);
        }
		// For example, Log(Log.INFO, "T", "hi") writes "[4, T, hi]", since Log.INFO is 4.
		writeLog(new StringBuffer().append("[").append(priority).append(", ").append(tag).append(", ").append(msg).append("]").toString());
	}
	public static void printStackTrace(Exception e){
        if (flag) {
            e.printStackTrace();
        }
		StringWriter writer = new StringWriter();
		PrintWriter pWriter = new PrintWriter(writer);
		// Captures the trace as text so it can go to the file as well as stderr.
		e.printStackTrace(pWriter);
        pWriter.flush();
		writer.flush();
		try {
			writer.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		pWriter.close();
		writeLog(writer.toString());
	}
	public static void setLogFilePath(String dir,String filename){
		logFileDir = dir;
		logFileName = filename;
	}

	public static void writeLog(String msg)
	{
		if (logFileDir == null)
		{
			return;
		}
		if (logFileName == null)
		{
			return;
		}
		StringBuffer msgLog = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		Date date = new Date();
		cal.setTime(date);
		msgLog.append("[");
		msgLog.append(dateFormat.format(cal.getTime()));
		msgLog.append("]");
		msgLog.append(msg);
		msgLog.append("\r\n");


        File logFileLen = new File(logFileDir,logFileName);
		// The limit is 16,777,216 bytes. File.length() is 0 for a missing file, so the first entry
		// takes the append branch. Past the limit, writeToFile is called with its last argument
		// false instead of true.
		if (logFileLen.length()>16*1024*1024)
        {
            FileUtil.writeToFile(logFileDir, logFileName, msgLog.toString(), "UTF-8", false);
        }
        else
        {
            FileUtil.writeToFile(logFileDir, logFileName, msgLog.toString(), "UTF-8", true);
        }
	}
}
