/*
 * Exchanges a local screenshot with a server. It posts the shot's ScreenShotBean, and a parsed
 * reply starts two transfers at once. One downloads the reply's image_url through Universal Image
 * Loader into the shot's folder. The other uploads the local file as a multipart POST named after
 * the reply's current_id. setData must be called before execute, and the listener must be set
 * before any result arrives, because the callbacks call it without a null check. Results reach the
 * caller only through onExChangeSuccess with the downloaded bean, or through onFaile.
 */
package com.talrolio.android.nil.tv.lib.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.talrolio.android.nil.net.MoboNetUtil;
import com.talrolio.android.nil.net.SimpleNetAsyncTask;
import com.talrolio.android.nil.net.bean.ScreenShotBean;
import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.subtitle.HttpPost;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ScreenShotLoadThreadLib extends AsyncTask<String, Integer, String> {
	ScreenShotBean mScreenShotData;
	/**
	 * The server's reply, filled in by onFinish. addPictureToServer returns whatever this holds
	 * when postScreenShot returns, which is the reply only if the callback has already run by
	 * then.
	 */
	ScreenShotBean mExChangeScreenShotData;
	boolean isUpLoad = false;
	String savePath;
	ArrayList<ScreenShotBean> mScreenShotDataList = new ArrayList<ScreenShotBean>();
	Context mContext;
	Gson jsonPraser;
	ImageLoader imageLoader = null;

	/**
	 * ImageLoader is a process-wide singleton, and init is called with the default configuration
	 * each time an instance is built.
	 */
	public ScreenShotLoadThreadLib(Context con, boolean isUpLoad) {
		mContext = con;
		this.isUpLoad = isUpLoad;
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		}
	}

	public void setData(ScreenShotBean data) {
		mScreenShotData = data;
		// savePath is copied here so that downloads land in the folder of the local screenshot;
		// data must not be null.
		savePath = mScreenShotData.savePath;
	}

	@Override
	protected String doInBackground(String... params) {
		String result = null;
		try {
			HttpPost post = new HttpPost();
			// With isUpLoad false nothing is sent and the result stays null. Any exception from
			// the post is swallowed.
			if (isUpLoad) {
				addPictureToServer(mContext, mScreenShotData);
			}
		} catch (Exception e) {
		}
		return result;
	}


	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

	public ScreenShotBean addPictureToServer(Context context, ScreenShotBean bean) {
		MoboNetUtil.postScreenShot(context, Global.AddScreenShotInfoToServerUrl, bean,
				new SimpleNetAsyncTask.SimpleNetListener() {

					@Override
					public void onPre() {

					}

					@Override
					public void onFinish(String result) {
						Gson gs = new Gson();
						try {
							// A reply that fails to parse leaves mExChangeScreenShotData as it
							// was. It starts as null, so no transfers start then, and the
							// listener hears of the failure.
							mExChangeScreenShotData = gs.fromJson(result, ScreenShotBean.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The download and the upload run at the same time on separate threads,
						// and each of those threads starts one more thread.
						if (mExChangeScreenShotData != null) {
							new Thread() {
								public void run() {
								}
							}.start();

							DownRunnable downRunnable = new DownRunnable();
							Thread downloadFileThread = new Thread(downRunnable, ""); //$NON-NLS-1$
							downloadFileThread.start();
									SyncRunnable runnable = new SyncRunnable();
									Thread uploadFileThread = new Thread(runnable, ""); //$NON-NLS-1$
									uploadFileThread.start();
						} else {
							// No screenshot came back (the request failed or gave none).
							mScreenShotLoadThreadLibListener.onFaile();
						}
					}

					@Override
					public void onProgressUpdate(float progress) {

					}
				});
		return mExChangeScreenShotData;
	}

	class DownRunnable implements Runnable {
		@Override
		public void run() {
			// The lock is on the runnable itself and covers only starting the inner thread; the
			// download runs after the lock is released.
			synchronized (this) {
				new Thread() {
					public void run() {
								// An empty or missing image_url skips the download, and then no
								// listener call follows from this path.
								if (mExChangeScreenShotData.image_url != null && !mExChangeScreenShotData.image_url.equals("")) { //$NON-NLS-1$
									downLoadFiles1(
											mExChangeScreenShotData.image_url,
											savePath,
											mExChangeScreenShotData.file_name);
								}
					}
				}.start();
			}
		}
	}

	class SyncRunnable implements Runnable {
		@Override
		public void run() {
			synchronized (this) {
				new Thread() {
					public void run() {
						uploadFile(
								mContext,
								mExChangeScreenShotData,
								mScreenShotData.savePath);
					}
				}.start();
			}
		}
	}

	/**
	 * Sends a single-part multipart body: a boundary line, a Content-Disposition naming the file,
	 * a blank line, the file bytes in chunks of at most 1 MB, and the closing boundary. The reply
	 * is read byte by byte as chars. The return value is the empty string on every path.
	 */
	public String uploadFile(Context context, ScreenShotBean mReturnScreenShotData,
			String pathname) {
		String result = "";
		String sourcePath = pathname;
		File sourceFile = new File(sourcePath);
		// The file is uploaded under the name <current_id>.png in its own folder. It is deleted
		// after a "success" reply and renamed back otherwise, a failed request included.
		String fileName = mReturnScreenShotData.current_id + ".png";
		// The renamed file stays in the source folder: /a/b/shot.png with current_id 42 becomes
		// /a/b/42.png.
		String renamePath = sourcePath.substring(0, sourcePath.lastIndexOf("/") + 1) + fileName;
		File upFile = new File(renamePath);
		// A current_id that resolves outside the folder, such as one holding ../, stops the upload
		// before anything is renamed or sent.
		if (!isInsideFolder(new File(sourcePath.substring(0, sourcePath.lastIndexOf("/") + 1)), upFile)) {
			return result;
		}
		sourceFile.renameTo(upFile);
		String lineEnd = "\r\n"; //$NON-NLS-1$
		String twoHyphens = "--"; //$NON-NLS-1$
		String boundary = "*****"; //$NON-NLS-1$
		int bufferSize, maxBufferSize = 1024 * 1024;
		try {
			FileInputStream fileInputStream = new FileInputStream(upFile);
			URL url = new URL(Global.UploadScreenShotToServerUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST"); //$NON-NLS-1$
			conn.setRequestProperty("Connection", "Keep-Alive"); //$NON-NLS-1$ //$NON-NLS-2$
			conn.setRequestProperty("ENCTYPE", "multipart/form-data"); //$NON-NLS-1$ //$NON-NLS-2$
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary); //$NON-NLS-1$ //$NON-NLS-2$
			conn.setRequestProperty("uploaded_file", fileName); //$NON-NLS-1$
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";"
					+ "filename=" + fileName + lineEnd);

			dos.writeBytes(lineEnd);
			// Each read is sized by available(). The loop stops when a read returns 0 or -1, so a
			// zero-length file writes no bytes.
			bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
			byte[] buffer = new byte[bufferSize];
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			while (bytesRead > 0) {
				dos.write(buffer, 0, bytesRead);
				bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}
			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			fileInputStream.close();
			dos.flush();
			dos.close();
			DataInputStream in = new DataInputStream(conn.getInputStream());
			StringBuffer b = new StringBuffer();
			while (true) {
				int ch = in.read();
				if (ch == -1) break;
				b.append((char) ch);
			}
			in.close();
			// Only the exact reply text "success" deletes the file; any other reply, including one
			// with a trailing newline, renames it back.
			if (b.toString().equals("success")) {//$NON-NLS-1$
				if (upFile != null && upFile.exists()) {
					upFile.delete();
				}
			} else {
				upFile.renameTo(sourceFile);
			}
			return result;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// On any failure the file gets its original name back, so the local screenshot
			// survives.
			upFile.renameTo(sourceFile);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			upFile.renameTo(sourceFile);
			return result;
		}
	}

	/**
	 * 下载服务器图片
	 * 
	 * @param url
	 * @param savePath
	 */
	public void downLoadFiles1(String url, String savePath, final String filename) {
		// savePath is cut down to its folder: /a/b/shot.png becomes /a/b. A path without a slash
		// is used as the folder itself.
		if (savePath != null && savePath.contains("/")) {
			savePath = savePath.substring(0, savePath.lastIndexOf("/"));
		}
		File dirFile = new File(savePath);
		if (!dirFile.exists()) {
			// mkdir creates only the last level, so a missing parent folder leaves it uncreated.
			dirFile.mkdir();
		}
		final String path = savePath + "/" + filename; //$NON-NLS-1$
		// The server-supplied file_name must resolve inside the folder; otherwise onFaile is
		// called and nothing is downloaded.
		if (!isInsideFolder(dirFile, new File(path))) {
			mScreenShotLoadThreadLibListener.onFaile();
			return;
		}
		// loadImage is asynchronous, so this method returns at once and the outcome arrives in the
		// callbacks below.
		imageLoader.loadImage(url, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				mScreenShotLoadThreadLibListener.onFaile();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage != null) {
					// The image is re-encoded as JPEG at quality 80 under the server's file_name,
					// whatever that name's extension. The bean's savePath is updated before the
					// success call.
					saveFile(loadedImage, path);
					mExChangeScreenShotData.savePath = path;
					mScreenShotLoadThreadLibListener.onExChangeSuccess(mExChangeScreenShotData);
				} else {
					mScreenShotLoadThreadLibListener.onFaile();
				}

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				mScreenShotLoadThreadLibListener.onFaile();
			}
		});
	}

	/**
	 * Blocking version that streams the raw bytes with 5-second connect and read timeouts instead
	 * of re-encoding. Only HTTP 200 counts as success. It returns the written path, or an empty
	 * string when no file was written.
	 */
	public String downLoadFiles(String url, String savePath, String filename) {
		if (savePath != null && savePath.contains("/")) {
			savePath = savePath.substring(0, savePath.lastIndexOf("/"));
		}
		File dirFile = new File(savePath);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		String path = "";
		if (!isInsideFolder(dirFile, new File(savePath + "/" + filename))) { //$NON-NLS-1$
			mScreenShotLoadThreadLibListener.onFaile();
			return path;
		}

		InputStream inStream = null;
		FileOutputStream fos = null;
		try {
			URL newurl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) newurl.openConnection();
			conn.setRequestProperty("Connection", "Close");
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(5000);
			conn.connect();
			if (conn.getResponseCode() == 200) {
				inStream = conn.getInputStream();
				// path is set only here, so a non-200 response or an early exception leaves the
				// returned value empty.
				path = savePath + "/" + filename; //$NON-NLS-1$
				File myCaptureFile = new File(path);
				fos = new FileOutputStream(myCaptureFile);
				byte[] buffer = new byte[1024];
				int len = -1;
				while ((len = inStream.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				mExChangeScreenShotData.savePath = path;
				mScreenShotLoadThreadLibListener.onExChangeSuccess(mExChangeScreenShotData);
			} else {
				mScreenShotLoadThreadLibListener.onFaile();
			}
		} catch (MalformedURLException e) {
			mScreenShotLoadThreadLibListener.onFaile();
			e.printStackTrace();
		} catch (IOException e) {
			mScreenShotLoadThreadLibListener.onFaile();
			e.printStackTrace();
		} finally {
			try {
				if (inStream != null) inStream.close();
				if (fos != null) fos.close();
			} catch (Exception e) {
				mScreenShotLoadThreadLibListener.onFaile();
				e.printStackTrace();
			}
		}
		return path;
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The trailing
	 * separator keeps /a/bc from counting as inside /a/b. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Errors are only printed, so onLoadingComplete still reports success when writing the file
	 * fails.
	 */
	public void saveFile(Bitmap bm, String savePath) {
		try {
			File myCaptureFile = new File(savePath);
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both methods can be called from worker threads; the containment failure in downLoadFiles1,
	 * for example, calls onFaile on a thread this class started.
	 */
	public interface ScreenShotLoadThreadLibListener {
		public void onExChangeSuccess(ScreenShotBean bean);

		public void onFaile();
	}

	/**
	 * Null until set, and every call site invokes it directly.
	 */
	ScreenShotLoadThreadLibListener mScreenShotLoadThreadLibListener = null;

	public void setScreenShotLoadThreadLibListener(ScreenShotLoadThreadLibListener listener) {
		mScreenShotLoadThreadLibListener = listener;
	}
}
