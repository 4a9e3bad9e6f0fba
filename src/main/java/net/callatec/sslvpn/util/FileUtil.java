package net.callatec.sslvpn.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Files on the SD card (external storage) and in plain folders.
 */
public class FileUtil {

	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Free bytes on the SD card.
	 */
	public static long getSDCardAvalibleSize() {
		StatFs stat = new StatFs(getSDCardPath());
		return stat.getAvailableBytes();
	}

	public static boolean createDir(String dir) {
		File file = new File(dir);
		return file.isDirectory() || file.mkdirs();
	}

	public static boolean createFile(String path) {
		File file = new File(path);
		try {
			return file.exists() || file.createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes text to dir/name in the given charset, appending or replacing; false when it fails.
	 */
	public static boolean writeToFile(String dir, String name, String text, String charset, boolean append) {
		createDir(dir);
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(new File(dir, name), append), charset);
			writer.write(text);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
