/*
 * Records log messages through a native logger that writes rotating segment files under the
 * external storage oncam/logs directory, and can bundle those files plus a logcat dump into a zip
 * and offer it for sending. The level methods capture the calling frame and pass file, line,
 * function, tag and message to the native log call. Archiving suspends and flushes the native
 * writer, dumps logcat into the same directory, zips every file there, then resumes. Every public
 * entry point returns early while LOG_ENABLED is false.
 */
package com.ixlavio.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ixlavio.android.OncamApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Adds native logging functions, usual logging level functions,
 * and logs zipping and sending functions.
 */
public class Log {
	
	/**
	 * Master switch checked by every public method; while false, the level methods do nothing,
	 * archiveLogs returns an empty string and sendLogs returns at once.
	 */
	private static boolean LOG_ENABLED = false;
	
	static final String LOGS_DIRECTORY = Environment.getExternalStorageDirectory() + "/oncam/logs/";

	/**
	 * Runs once on class load, before any native call; mkdirs returns false when the directory
	 * already exists, so exists() is checked too so that init still runs on later launches.
	 */
	static
	{
		File f = new File(LOGS_DIRECTORY);
		if (f.mkdirs() || f.exists())
			init(f.getAbsolutePath() + "/oncamlog_%d", 10, 7000);
	}
	
	/**
	 * The path is a printf-style pattern containing %d, handed to the native side together with
	 * the two integer limits.
	 */
	private static native void init(String path, int maxSegmentSize, int maxSegmentCount);
	private static native void suspend();
	private static native void resume();
	private static native void flush();
	private static native void log(int logLevel, String tag, String sourceFile, int line, String function, String message);

	/**
	 * Severity codes passed as the first argument to the native log call, rising from trace to
	 * fatal.
	 */
	private static final int ONCAM_LOGLEVEL_TRACE = 1;
	private static final int ONCAM_LOGLEVEL_DEBUG = 2;
	private static final int ONCAM_LOGLEVEL_INFO = 3;
	private static final int ONCAM_LOGLEVEL_WARNING = 4;
	private static final int ONCAM_LOGLEVEL_ERROR = 5;
	private static final int ONCAM_LOGLEVEL_FATAL = 6;

	/**
	 * The -d option makes logcat dump its current buffer and exit, so the read loop in
	 * dumpLogcatToFile reaches end of stream.
	 */
	private static final String LOGCAT_COMMAND = "logcat -v time -d";

	/**
	 * Walks the current thread's stack and returns the first frame after the frames matching
	 * className and methodName, that is, the code that called the logging method. For example, a
	 * stack of getStackTrace, getStackTraceElement, Log.DEBUG, Foo.bar yields Foo.bar. Only the
	 * method name is compared, so both overloads of a level method match; null is returned if no
	 * frame matches.
	 */
	private static StackTraceElement getStackTraceElement(String className, String methodName)
	{
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		boolean classNameFound = false;
		
		for (int i = 0; i < ste.length; ++i)
		{
			if (ste[i].getClassName().equals(className) 
				&& ste[i].getMethodName().equals(methodName))
			{
				classNameFound = true;
			}
			else if (classNameFound)
				return ste[i];
		}
		
		return null;
	}
	
	private static String getFunctionName(StackTraceElement ste)
	{
		return ste.getClassName() + "." + ste.getMethodName();
	}
	
	/**
	 * Splits the caller's frame into the source file, line number and Class.method string that the
	 * native call takes.
	 */
	private static void log(int logLevel, StackTraceElement ste, String logTag, String message)
	{
		log(logLevel, logTag, ste.getFileName(), ste.getLineNumber(), getFunctionName(ste), message);
	}
	
	/**
	 * String.format runs only when logging is enabled, so a disabled build never pays for the
	 * formatting.
	 */
	public static void TRACE(String logTag, String format, Object... args)
	{
		if (LOG_ENABLED)
			log(ONCAM_LOGLEVEL_TRACE, getStackTraceElement(Log.class.getName(), "TRACE"), logTag, String.format(format, args));
	}

	public static void TRACE(String logTag, String message)
	{
		if (LOG_ENABLED)
			log(ONCAM_LOGLEVEL_TRACE, getStackTraceElement(Log.class.getName(), "TRACE"), logTag, message);
	}

	public static void DEBUG(String logTag, String format, Object... args)
	{
		if (LOG_ENABLED)
			log(ONCAM_LOGLEVEL_DEBUG, getStackTraceElement(Log.class.getName(), "DEBUG"), logTag, String.format(format, args));
	}

	public static void DEBUG(String logTag, String message)
	{
		if (LOG_ENABLED)
			log(ONCAM_LOGLEVEL_DEBUG, getStackTraceElement(Log.class.getName(), "DEBUG"), logTag, message);
	}

	public static void INFO(String logTag, String format, Object... args)
	{
		if (LOG_ENABLED)
			log(ONCAM_LOGLEVEL_INFO, getStackTraceElement(Log.class.getName(), "INFO"), logTag, String.format(format, args));
	}

	public static void INFO(String logTag, String message)
	{
		if (LOG_ENABLED)
			log(ONCAM_LOGLEVEL_INFO, getStackTraceElement(Log.class.getName(), "INFO"), logTag, message);
	}

	public static void WARNING(String logTag, String format, Object... args)
	{
		if (LOG_ENABLED)
			log(ONCAM_LOGLEVEL_WARNING, getStackTraceElement(Log.class.getName(), "WARNING"), logTag, String.format(format, args));
	}

	public static void WARNING(String logTag, String message)
	{
		if (LOG_ENABLED)
			log(ONCAM_LOGLEVEL_WARNING, getStackTraceElement(Log.class.getName(), "WARNING"), logTag, message);
	}

	public static void ERROR(String logTag, String format, Object... args)
	{
		if (LOG_ENABLED)
			log(ONCAM_LOGLEVEL_ERROR, getStackTraceElement(Log.class.getName(), "ERROR"), logTag, String.format(format, args));
	}

	public static void ERROR(String logTag, String message)
	{
		if (LOG_ENABLED)
			log(ONCAM_LOGLEVEL_ERROR, getStackTraceElement(Log.class.getName(), "ERROR"), logTag, message);
	}

	public static void FATAL(String logTag, String format, Object... args)
	{
		if (LOG_ENABLED)
			log(ONCAM_LOGLEVEL_FATAL, getStackTraceElement(Log.class.getName(), "FATAL"), logTag, String.format(format, args));
	}

	public static void FATAL(String logTag, String message)
	{
		if (LOG_ENABLED)
			log(ONCAM_LOGLEVEL_FATAL, getStackTraceElement(Log.class.getName(), "FATAL"), logTag, message);
	}
	
	/**
	 * Writes the output of the logcat command to filename; any IOException while starting the
	 * process or copying is ignored, and the writer is closed in every case.
	 */
	private static void dumpLogcatToFile(String filename)
	{
		if (!LOG_ENABLED)
			return;

		BufferedWriter bufferedWriter = null;
		
		try {
			bufferedWriter = new BufferedWriter(new FileWriter(filename));
			
			// The command string is split on single spaces into the process argument list.
			ProcessBuilder processBuilder = new ProcessBuilder(LOGCAT_COMMAND.split(" "));			
			// Merges stderr into stdout so that logcat error text lands in the same file.
			processBuilder.redirectErrorStream(true);
			
			Process process = processBuilder.start();
			
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			char[] charBuffer = new char[8 * 1024];
			
			int readBytes;
			
			while ((readBytes = bufferedReader.read(charBuffer, 0, charBuffer.length)) != -1)
			{
				bufferedWriter.write(charBuffer, 0, readBytes);
			}
			
			bufferedWriter.flush();
		}
		catch (IOException e)
		{
			// Ignore
		}
		finally
		{
			if (bufferedWriter != null)
			{
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the zip's absolute path, an empty string while logging is disabled, or null when the
	 * logs directory does not exist. The zip is named with the current time in milliseconds, and
	 * the path is returned even if an exception was passed to exceptionTrap during zipping.
	 */
	public static final String archiveLogs() 
	{
		if (!LOG_ENABLED)
			return "";

		File logsDirectory = new File(LOGS_DIRECTORY);
		
		if (!logsDirectory.exists())
			return null;

		final File outputFile = new File(Environment.getExternalStorageDirectory() + "/oncam/oncam_logs_" + new Date().getTime() + ".zip");
		
		try {
			if (outputFile.createNewFile() || outputFile.exists())
			{
		        FileOutputStream dest = new FileOutputStream(outputFile);
		        
		        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

	    		byte[] data = new byte[4096];
		        
				// Suspend logging
				
	        	Log.suspend();
	          	// Suspending and flushing first makes the segment files complete and unchanging
	          	// while they are read into the zip.
	          	Log.flush();
	          	// Placed inside the logs directory so the enumeration below includes the logcat
	          	// dump in the archive.
	          	Log.dumpLogcatToFile(LOGS_DIRECTORY + "/logcat_dump");
		        
				// Enumerate log files
				
		        for (File f : logsDirectory.listFiles())
		        {	        		        		            
		            FileInputStream fi = new FileInputStream(f);
		            
		            BufferedInputStream origin = new BufferedInputStream(fi);
		            
		            // Entries use bare file names, so the zip holds a flat listing of the logs
		            // directory.
		            ZipEntry entry = new ZipEntry(f.getName());
		            
		            // putNextEntry closes the previous entry itself, which is why closeEntry is
		            // called once after the loop.
		            out.putNextEntry(entry);
		            
		            int count;
		            
		            while((count = origin.read(data, 0, data.length)) != -1)
		            {
		               out.write(data, 0, count);
		            }
		            
		            origin.close();
		            fi.close();
		        }        
		        
		        out.closeEntry();
		        out.close();
				dest.close();
				
				// Resume logging
				
	        	Log.resume();
			}
		}
		catch (Exception e)
		{
			OncamApplication.exceptionTrap(e);
		}
		
    	return outputFile.getAbsolutePath();
    }
	
	/**
	 * Opens a system chooser for an ACTION_SEND intent that carries the zip as a file URI stream,
	 * plus the given subject and body text.
	 */
	public static final void sendLogs(Context context, String dialogTitle, String subject, String messageBody, String zipFilePath) 
	{
		if (!LOG_ENABLED)
			return;

    	// Now send this file
    	
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		// NEW_TASK lets startActivity work when context is not an Activity, such as an application
		// context.
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.setType("application/x-compressed");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(zipFilePath)));
		
		context.startActivity(Intent.createChooser(emailIntent, dialogTitle));
    }
	
}
