/*
 * Downloads a URL to a file over HttpURLConnection and reports DOWNLOAD_SUCCESS or
 * DOWNLOAD_FAILED. doGet connects with 5-second connect and read timeouts and, only on HTTP 200,
 * picks a directory and file name, writes the body in 1024-byte chunks and sends percentage
 * progress to the listener. The saved file is kept in the public downloadFile field, so an
 * instance holds the file of its last download. Streams and the connection are closed in the
 * finally block on every path.
 */
package net.callatec.sslvpn.Utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.example.sslvpn_android_client.R;
import com.example.sslvpn_android_sdk.LogTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.callatec.sslvpn.util.FileUtil;

public class HttpUtils {
	private static String TAG = HttpUtils.class.getSimpleName();
	public File downloadFile = null;

	public static final int DOWNLOAD_SUCCESS = 20000;
	public static final int DOWNLOAD_FAILED = 20001;

	public interface HttpUtilListener {
		/** 耗时方法开始执行前被调用 */
		void onPreExecute();

		/** 进度更新时被调用 */
		void onProgressUpdate(int progress);

		/** 耗时方法结束时被调用 */
		void onPostExecute(int result);

	}

	private static final int BUFFER_SIZE = 1024;

	public int doGet(Context context, String u, String path, String filename, HttpUtilListener listener) {
		OutputStream output = null;
		InputStream input = null;
		HttpURLConnection connection = null;
		try {
			// A null listener is replaced by one whose methods do nothing, so the progress call
			// below needs no null check.
			if (listener == null) {
				listener = new HttpUtilListener() {

					@Override
					public void onProgressUpdate(int progress) {
					}

					@Override
					public void onPreExecute() {
					}

					@Override
					public void onPostExecute(int result) {
					}
				};
			}
			URL url = new URL(u);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);

			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// getContentLength gives -1 when the server sends no length.
				int bytetotal = connection.getContentLength();
				// 获取文件存放路径
				String savePath = path;
				// With no path given, the app's external Downloads directory is used when the card
				// is available and its free size is at least the length; a length of -1 always
				// passes that check.
				if (null == savePath) {
					// 如果有SD卡且存放空间足够将文件存放在SD卡
					if (FileUtil.isSDCardAvailable() && FileUtil.getSDCardAvalibleSize() >= bytetotal) {
						savePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "";
					} else {
						// 否则存放在App内部私有存储空间
						savePath = context.getFilesDir() + File.separator + context.getString(R.string.app_name);
					}
				}

				// 获取文件名
				if (null == filename) {
					String disposition = connection.getHeaderField("Content-Disposition");
					if (null != disposition) {
						String apkEndName = "filename";
						// For attachment; filename="app.apk", the text after "filename" is
						// ="app.apk" and the part between the first quotes is app.apk; an unquoted
						// name throws an index exception, which is caught and makes the download
						// fail.
						filename = disposition.split(apkEndName)[1].split("\"")[1];
						// 只保留文件名部分，去掉其中的目录
						filename = new File(filename).getName();
						if (filename.isEmpty() || ".".equals(filename) || "..".equals(filename)) {
							filename = null;
						}
					}
					// 未获取到文件名时使用默认文件名
					if (null == filename) {
						filename = "sslvpn_android_client.apk";
					}
				}

				input = connection.getInputStream();
				FileUtil.createDir(savePath);
				downloadFile = new File(savePath, filename);
				FileUtil.createFile(downloadFile.getPath());
				long bytesum = 0;
				int byteread = 0;
				// bytetotal is -1 when the length is unknown (chunked transfer): the body is still
				// read to its end, without progress.
				if (bytetotal != 0) {
					// A zero length skips the loop and leaves the empty file created above, still
					// returning success.
					output = new FileOutputStream(downloadFile);
					byte[] buffer = new byte[BUFFER_SIZE];

					while ((byteread = input.read(buffer)) != -1) {
						bytesum += byteread;

						if (bytetotal > 0) {
							// bytesum is a long, so bytesum * 100 cannot overflow; 512 of 2048
							// bytes reports 25.
							listener.onProgressUpdate((int) (bytesum * 100 / bytetotal));
						}

						output.write(buffer, 0, byteread);

					}
				}
				// Returning here still runs the finally block, which closes the streams and
				// disconnects.
				return DOWNLOAD_SUCCESS;
			}
			LogTool.Log(Log.INFO, TAG, "请求失败");
		} catch (Exception e) {
			LogTool.printStackTrace(e);
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
				LogTool.printStackTrace(e);
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return DOWNLOAD_FAILED;
	}
}
