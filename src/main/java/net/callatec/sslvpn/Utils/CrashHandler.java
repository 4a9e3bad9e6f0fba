package net.callatec.sslvpn.Utils;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.callatec.sslvpn.util.FileUtil;

/**
 * Appends the stack trace of an uncaught exception to the crash file, then hands the exception
 * on to the handler that was the default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;
	private String crashFileDir;
	private String crashFileName;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	public void setCrashFilePath(String dir, String name) {
		crashFileDir = dir;
		crashFileName = name;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (crashFileDir != null && crashFileName != null) {
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			String time = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			FileUtil.writeToFile(crashFileDir, crashFileName,
					"[" + time + "] " + thread.getName() + "\r\n" + writer + "\r\n", "UTF-8", true);
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
